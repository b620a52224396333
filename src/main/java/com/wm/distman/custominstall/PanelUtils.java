/*
 * Reconciles the installer's panel list with the language-pack products. It loads the panel jars
 * of local language packs, then collects the panels of enabled language packs to insert and of
 * disabled ones to remove. It also collects the panel classes that non-language-pack products rely
 * on, and removes and inserts panels through the panel manager. insertCustomPanels drives the
 * whole sequence, while the other methods only fill the Hashtables and Set it creates and passes
 * in. Removals run before insertions, and panels from the shared obsolete-panel helper are added
 * last.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerClassLoader;
import com.wm.distman.install.InstallerPanelManager;
import com.wm.distman.install.InstallerPanelStore;
import com.wm.distman.install.InstallerProductProps;
import com.wm.distman.install.props.Stages;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class PanelUtils
{
    /**
     * Jars are loaded before any early return, so they are on the class loader even when the panel
     * manager can't be reached or this is an image-writer install, where no panels are changed.
     */
    protected static void insertCustomPanels(IInstallerAccess installerAccess)
    {
        DebugLog.println("LPSWP> insertCustomPanels");

        loadLocalJars(installerAccess);

        InstallerPanelManager iPM=null;
        
        try
        {
            iPM = installerAccess.getInstallerPanelManager();
        }
        catch (IllegalAccessException iae)
        {
            DebugLog.println("LPSWP> Cannot access installer panel manager, custom panels for langpacks will not be inserted");
            return;
        }

        if (installerAccess.getImageWriterInstall())
        {
            return;
        }

        // Both tables serve as sets keyed and valued by the canonical name "product/panels/panel".
        // A panel listed twice, for example by a remote and a local entry of the same product,
        // therefore collapses to one key.
        Hashtable onHash=new Hashtable();
        Hashtable offHash=new Hashtable();

        InstallerProductProps ipp = installerAccess.getInstallerProductProps();


        // list the custom panels that should be turned on
        // remote
        listLPCustomPanels(installerAccess, onHash, ipp.getRemoteProducts(), true);
        // list the custom panels that should be turned off
        // remote
        listLPCustomPanels(installerAccess, offHash, ipp.getRemoteProducts(), false);
        // local
        // list the custom panels that should be turned on
        listLPCustomPanels(installerAccess, onHash, ipp.getLocalProducts(), true);
        // list the custom panels that should be turned off
        listLPCustomPanels(installerAccess, offHash, ipp.getLocalProducts(), false);

        // Holds panel class names, not canonical names. A disabled language-pack panel whose class
        // is also used by an enabled non-language-pack product, or by an always-execute panel, is
        // therefore left in place.
        Set protectedSet = new HashSet();

        protectedPanels(installerAccess, protectedSet, ipp.getRemoteProducts());
        protectedPanels(installerAccess, protectedSet, ipp.getLocalProducts());

        // run thru the list of panels that should now be *removed* and skip over anything protected
        Enumeration e = offHash.keys();
        while (e.hasMoreElements())
        {
            // Keys come out in Hashtable order, so removals happen in no particular sequence.
            String panelCanon = (String)e.nextElement();
            String panelClass = ipp.getProp(panelCanon, "class");
            if (protectedSet.contains(panelClass))
            {
                DebugLog.println("LPSWP> do not touch class " + panelClass);
            }
            else
            {
                DebugLog.println("LPSWP> remove panel " + panelCanon + " class " + panelClass);
                // Removal is by class, so every panel entry backed by that class may be affected,
                // not just this canonical name.
                iPM.removeInstallerPanel(ipp.getProp(panelCanon, "class"));
            }
        }
        //  add all the installer panels of enabled products
        Enumeration e1 = onHash.keys();
        while (e1.hasMoreElements())
        {
            String panelCanon = (String)e1.nextElement();
            DebugLog.println("LPSWP> insert panel " + panelCanon);
            // With the feature on, each panel is inserted unsorted and one full sort follows the
            // loop. For three panels that means three plain inserts and one sort, instead of three
            // sorted inserts.
            if (installerAccess.isFeatureEnabled("installerPanelSort"))
            {
                // do not sort if we are going to sort the whole list at the end
                iPM.insertInstallerPanel(panelCanon, false);
            }
            else
            {
                // sort it here
                iPM.insertInstallerPanel(panelCanon);
            }
        }
        // The null panel name with true carries no panel and only triggers the deferred sort of
        // the whole list.
        if (installerAccess.isFeatureEnabled("installerPanelSort"))
        {
            // now sort the whole list
            iPM.insertInstallerPanel(null, true);
        }

        // Obsolete custom panels are inserted only after the language-pack panels have been
        // removed, inserted and sorted.
        ServerSideUtils ssu = new ServerSideUtils(installerAccess);

        ssu.insertObsoleteCustomPanels();

        // Called last so it reflects the panel store after every change above.
        iPM.installerStoreDump();
    }            

    /**
     * Only local products are handled, since their jars are expected under the install directory.
     * For an install dir "/opt/x" and jar node "lp1", the file is "/opt/x/install/jars/lp1.jar".
     */
    private static void loadLocalJars(IInstallerAccess installerAccess)
    {
        DebugLog.println("LPSWP> loadLocalJars");
        
        // load the installer panel class jars of the local langpack products
        // from <installDir>/install/jars

        InstallerClassLoader installerClassLoader = installerAccess.getInstallerClassLoader();

        InstallerProductProps ipp = installerAccess.getInstallerProductProps();

        // all the *local* products
        String[] products = ipp.getLocalProducts();

        if (products == null)
        {
            return;
        }

        // in <installDir>/install/jars dir
        String jarDir = installerAccess.getInstallDir() + File.separator + "install" + File.separator + "jars";

        // Deduplicates jar names across all local language packs, so a jar shared by two packs is
        // added to the class loader once. The name is recorded before the existence check, so a
        // missing jar is logged only once.
        HashSet jarSet = new HashSet();

        for (int i = 0; i < products.length; i++)
        {
            if (ipp.productIsLanguagePackType(products[i]))
            {
                DebugLog.println("LPSWP> loadLocalJars: " + products[i]);

                // The jar list depends on the installer's encryption level, so the same product
                // can yield different jars.
                String[] jars = ipp.productJars(products[i], installerAccess.getEncryptionLevel());
                               
                if (jars != null)
                {
                    for (int j = 0; j < jars.length; j++)
                    {
                        // The try sits inside the inner loop, so an exception on one jar skips
                        // only that jar and the remaining jars and products are still processed.
                        try
                        {
                            String jarName = ipp.getNodeName(jars[j]);
                            if (!jarSet.contains(jarName))
                            {
                                jarSet.add(jarName);
                                DebugLog.println("LPSWP> loadLocalJars: jar: " + jarName);
                                File jarFile = new File(jarDir + File.separator + jarName + ".jar");
                                if (!jarFile.exists())
                                {
                                    DebugLog.println("LPSWP> jarfile " + jarFile.getAbsolutePath() + " is missing, skip");
                                }
                                else
                                {
                                    installerClassLoader.addJar2(jarFile, jarName, 0, true);
                                }
                            }
            
                        }
                        catch (Exception e)
                        {
                            // ignore our problems for now
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills panelHash with canonical names of language-pack products whose enabled flag equals the
     * enabled argument. It runs twice per product list, once for the on table and once for the off
     * table, so each product's panels land in exactly one of them. For product "p1" with panel
     * "intro" the key is "p1/panels/intro".
     */
    protected static void listLPCustomPanels(IInstallerAccess installerAccess, Hashtable panelHash, String[] products, boolean enabled)
    {

        if (products == null)
        {
            return;
        }

        InstallerProductProps ipp = installerAccess.getInstallerProductProps();

        for (int i = 0; i < products.length; i++)
        {
            if (ipp.productIsLanguagePackType(products[i]) && ipp.productIsEnabled(products[i]) == enabled)
            {
                // only langpack products whose enabled state matches the requested one
                String[] installerPanels = ipp.getInstallerPanels(products[i]);
                if (installerPanels != null)
                {
                    DebugLog.println("LPSWP> " + products[i] + " contains LP installer panels");

                    // found some
                    // make a list of canonical installer panel names
                    for (int j = 0; j < installerPanels.length; j++)
                    {
                        // canonical panel name as passed on to the panel manager
                        String panelCanon = products[i] + "/panels/" + installerPanels[j];

                        // Disabled panels are always listed for removal, with no stage or
                        // install-mode check.
                        if (!enabled)
                        {
                            // we want to turn the panels off
                            DebugLog.println("LPSWP> add " + panelCanon + " as a LPpanel to be turned off");
                            panelHash.put(panelCanon, panelCanon);
                        }
                        else
                        {
                            // we want to turn the panels on
                        
                            int stage = InstallerPanelStore.stringToInstallerPanelStage(ipp.getProp(panelCanon, "stage"));
                            // The stage comes from the panel's "stage" property. Uninstall-type
                            // products are exempt from this filter, so their late-stage panels are
                            // still listed in editScript or dummy mode.
                            if (!ipp.productIsUninstallType(products[i]) && (installerAccess.isEditScriptInstall()||installerAccess.isDummyInstall()) && stage >= Stages.PREFILECOPY_STAGE_NUMBER)
                            {
                                // panels from stage 12 on are not inserted in editScript or dummyInstall mode
                                DebugLog.println("LPSWP> do not insert panel " + panelCanon + " because in editScript or dummyInstall mode");
                            }
                            else
                            {
                                DebugLog.println("LPSWP> add " + panelCanon + " as a LPPanel to be turned on");
                                panelHash.put(panelCanon, panelCanon);
                            }
                        }
                    }            
                }

            }
        }
    }

    /**
     * Scans only non-language-pack products, adding class names to protectedSet. Always-execute
     * panels are protected whether or not the product is enabled, while ordinary panels are
     * protected only for enabled products.
     */
    private static void protectedPanels(IInstallerAccess installerAccess, Set<String> protectedSet, String[] products)
    {

        if (products == null)
        {
            return;
        }

        ServerLog.println("LPSWP> protectedPanels");
        InstallerProductProps ipp = installerAccess.getInstallerProductProps();

        for (int i = 0; i < products.length; i++)
        {
            if (ipp.productIsLanguagePackType(products[i]) == false)
            {
               
                // check for always execute panels
                if (installerAccess.isFeatureEnabled("getAlwaysExecutePanels"))
                {
                    // Always-execute entries are used as property keys exactly as returned,
                    // without the "product/panels/" prefix that ordinary panels get below.
                    String [] alwaysExecuteArray = ipp.getAlwaysExecutePanels(products[i]);
                    if(alwaysExecuteArray != null)
                    {
                        for (int j = 0; j < alwaysExecuteArray.length; j++)
                        {
                            String className = ipp.getProp(alwaysExecuteArray[j], "class");
							ServerLog.println("LPSWP> Adding AlwaysExecutePanel ", className, " as a class not to be removed");
							// Unlike the ordinary-panel loop, there is no null check here, so the
							// class looked up is added as is.
							protectedSet.add(className);
						}
                    }
				}

				if (ipp.productIsEnabled(products[i]))
				{
					String[] installerPanels = ipp.getInstallerPanels(products[i]);
					
					// only bother checking if this is not LP type and it is enabled
					if (installerPanels != null)
					{
						ServerLog.println("LPSWP> adding panels for ", products[i]);
						
						// found some
						// protect the classes of these panels from removal
						for (int j = 0; j < installerPanels.length; j++)
						{
							String panelCanon = products[i] + "/panels/" + installerPanels[j];
							String panelClass = ipp.getProp(panelCanon, "class");
							// A panel without a "class" property is logged and skipped, so a null
							// is never added from this loop.
							if (panelClass == null)
							{
								ServerLog.println("LPSWP> product ", panelCanon, " has problems with panels, skipping");
							}
							else
							{
								ServerLog.println("LPSWP> Adding ", panelClass, " as a class not to be removed");
								protectedSet.add(panelClass);
							}
						}            
					}
                }
            }
        }
    }

}
