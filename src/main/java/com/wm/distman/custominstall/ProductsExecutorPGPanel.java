/*
 * Works out which installed products must be stopped around an install or uninstall and which must
 * be started again afterwards, then runs those commands. The startup and shutdown commands are
 * kept as indexed product properties. init resets the static state shared by every instance and by
 * the comparators. loadCommandsFromProps then reads local scripts, fills the shutdown list and
 * records upgrades. storeCommandsToProps must follow, since it derives the startup list from that
 * shutdown list and the recorded upgrades, and it persists new scripts. startupProduct and
 * shutdownProduct act only on products in those lists.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.GenericInstallerProgressGroupPanel;
import com.wm.distman.install.InstallerProductFlags;
import com.wm.distman.install.InstallerProductProps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

/**
 * Implements the products executor step: runs the shutdown and startup
 * commands of products, ordered by their dependencies.
 */
public class ProductsExecutorPGPanel extends GenericInstallerProgressGroupPanel
{
  /**
   * Property store fetched in init; the inner comparators read it too, so it must be set before
   * either list is sorted.
   */
  protected static InstallerProductProps ipp = null;

  /**
   * Product id to ProductScript for each product with a startup command; filled from local
   * products, then extended or re-keyed with remote products in storeCommandsToProps, and read by
   * startupProduct.
   */
  protected static Hashtable startupCommands = null;
  /**
   * Same as startupCommands but for shutdown commands; its keys decide which local products
   * loadCommandsFromProps can consider for shutdown, and shutdownProduct reads it.
   */
  protected static Hashtable shutdownCommands = null;
  /**
   * Ordered product ids to stop; most additions are guarded by a contains check, and
   * loadCommandsFromProps sorts it at the end with ReverseDependencyComparator.
   */
  protected static ArrayList productsToShutdown = null;
  /**
   * Ordered product ids to start; storeCommandsToProps builds it from the reversed shutdown list,
   * adjusts it for upgrades, new and removed products, then sorts it with DependencyComparator.
   */
  protected static ArrayList productsToStartup = null;

  /**
   * Maps an enabled remote product id to the local product id with the same short name, recorded
   * only on install; storeCommandsToProps uses it to put the remote product in place of the local
   * one.
   */
  protected static Hashtable upgradesRemoteLocal = null;
  /**
   * Local products flagged ExecuteOnDependency=true that matched no enabled product directly;
   * recorded whenever enabled products exist, whether or not they end up on the shutdown list.
   */
  protected static ArrayList executeOnDepProducts = null;

  protected DMLabel informativeLabel = null;
  protected DMLabel progressLabel = null;

  public ProductsExecutorPGPanel()
  {
    super();
  }
  
  public int getInstallInitialWorkUnits()
  {
    return 1;
  }

  public int getUninstallInitialWorkUnits()
  {
    return 1;
  }

  public boolean isInstallPanelEnabled()
  {
    if(installerAccess.isImageWriterInstall() ||
       installerAccess.isEditScriptInstall())
      return false;
    else
      return true;
  }

  /**
   * Unlike the install panel, this one stays enabled for image-writer runs; only edit-script runs
   * disable it.
   */
  public boolean isUninstallPanelEnabled()
  {
    if(installerAccess.isEditScriptInstall())
      return false;
    else
      return true;
  }

  public boolean isSilentEnabled()
  {
    return true;
  }

  public boolean isConsoleEnabled()
  {
    return true;
  }

  /**
   * Returning false when the stopStartProducts feature is off leaves the static collections from
   * any earlier run in place; otherwise every collection is replaced so no state carries over from
   * a previous instance, and ipp is fetched again.
   */
  protected boolean init()
  {
    if(! installerAccess.isFeatureEnabled("stopStartProducts"))
      return false;

    startupCommands = new Hashtable();
    shutdownCommands = new Hashtable();
    productsToStartup = new ArrayList();
    productsToShutdown = new ArrayList();

    upgradesRemoteLocal = new Hashtable();
    executeOnDepProducts = new ArrayList();

    ipp = installerAccess.getInstallerProductProps();

    informativeLabel = null;
    progressLabel = null;

    return true;
  }

  /**
   * Builds the key of a count property; for example propName(false,false) gives
   * "commands/shutdown/envvars".
   */
  private String propName(boolean isStartup, boolean isArg)
  {
    return isStartup
      ? (isArg ? "commands/startup/args" : "commands/startup/envvars")
      : (isArg ? "commands/shutdown/args" : "commands/shutdown/envvars");
  }

  /**
   * Builds the key of one indexed value; for example propName(true,true,2) gives
   * "commands/startup/arg.2", so indexes run from 0 to the count minus one.
   */
  private String propName(boolean isStartup, boolean isArg, int index)
  {
    return isStartup
      ? (isArg ? "commands/startup/arg."+index : "commands/startup/envvar."+index)
      : (isArg ? "commands/shutdown/arg."+index : "commands/shutdown/envvar."+index);
  }

  /**
   * Returns a map from product id to ProductScript holding only products whose argument count is
   * set and above zero; a product with the count unset, zero or negative gets no entry. A
   * non-numeric count makes Integer.valueOf throw NumberFormatException out of this method.
   */
  private Hashtable loadScriptCommands(String[] products, boolean isStartup)
  {
    Hashtable scripts = new Hashtable();

    for(int i=0; i<products.length; i++)
    {
      String product = products[i];

      int args = 0;
      String argsStr = ipp.getProp(product,propName(isStartup,true));
      if(isSet(argsStr))
        args = Integer.valueOf(argsStr).intValue();

      if(args > 0)
      {
        String arg = null;
        String[] command = new String[args];
        for(int j=0; j<args; j++)
        {
          // A missing argument is logged but its slot stays null, so the array keeps its declared
          // length; for args="2" with only arg.0 set to "bin/stop.sh", the command becomes
          // {"bin/stop.sh", null}.
          arg = ipp.getProp(product,propName(isStartup,true,j));
          if(isSet(arg))
          {
            command[j] = arg;
          }
          else
          {
            DebugLog.debug(12,"PEPGP> Missing argument with index "+j+"="+arg);
          }
        }

        int envvars = 0;
        String envvarsStr = ipp.getProp(product,propName(isStartup,false));
        if(isSet(envvarsStr))
          envvars = Integer.valueOf(envvarsStr).intValue();

        String envvar = null;
        ArrayList env = new ArrayList();
        if(envvars>0)
        {
          // Unlike arguments, missing environment entries are dropped, so env can end up smaller
          // than the declared count; for envvars="3" with index 1 missing, env holds two entries.
          for(int j=0; j<envvars; j++)
          {
            envvar = ipp.getProp(product,propName(isStartup,false,j));
            if(isSet(envvar))
            {
              env.add(envvar);
            }
            else
            {
              DebugLog.debug(12,"PEPGP> Skip missing environment variable with index "+j+"="+envvar);
            }
          }
        }

        // An empty environment list becomes null rather than an empty array, and later code treats
        // null as no environment.
        ProductScript script = new ProductScript(command,(env.size()>0?(String[])env.toArray(new String[0]):null));
        scripts.put(product,script);

        // The joined command and environment strings are built only for the debug log.
        StringBuffer cmdBuf = new StringBuffer();
        for(int j=0; j<command.length; j++)
        {
          if(j>0)
            cmdBuf.append(" ");
          cmdBuf.append(command[j]);
        }
        StringBuffer envBuf = new StringBuffer();
        for(int j=0; j<env.size(); j++)
        {
          if(j>0)
            envBuf.append(", ");
          envBuf.append(env.get(j));
        }
        DebugLog.debug(16,"PEPGP> Loaded "+(isStartup?"startup":"shutdown")+" script of local product "+product+" with command=["+cmdBuf.toString()+"] and environment=["+envBuf.toString()+"]");
      }
    }

    return scripts;
  }

  /**
   * Returns how many products must be stopped, or 0 without touching the lists when there are no
   * local products. On install, local products are matched to enabled remote products by short
   * name (subPath with -1,-1), and a match counts as an upgrade. On uninstall, they are matched by
   * exact id to enabled local products.
   */
  protected int loadCommandsFromProps(boolean install)
  {
    String[] localProducts = ipp.getLocalProducts();
    if(localProducts == null)
    {
      return 0;
    }
    else
    {
      startupCommands = loadScriptCommands(localProducts,true);
      shutdownCommands = loadScriptCommands(localProducts,false);
    }

    String[] enabledProducts = null;

    if(install)
    {
      enabledProducts = ipp.getEnabledRemoteProducts();
    }
    else
    {
      enabledProducts = ipp.getEnabledLocalProducts();
    }

    String local = null;
    String enabled = null;

    // Only keys of shutdownCommands are examined, so every product this loop adds has a shutdown
    // command; Hashtable enumeration order is unspecified, and the list is sorted at the end.
    Enumeration keys = shutdownCommands.keys();
    while(keys.hasMoreElements())
    {
      boolean foundMatching = false;

      local = (String)keys.nextElement();
      String localName = ipp.subPath(local,-1,-1);

      ProductScript shutdownScript = (ProductScript)shutdownCommands.get(local);
      if(shutdownScript != null && shutdownScript.getArgs().length > 0)
      {
        if(enabledProducts != null)
        {
          // On uninstall, shut down the local product if it is one of the enabled products.
          // On install, shut it down if an enabled remote product has the same name (upgrade)
          // and remember the remote/local pair.
          for(int j=0; j<enabledProducts.length; j++)
          {
            enabled = enabledProducts[j];
  
            if(!install && enabled.equals(local))
            {
              foundMatching = true;
              if(!productsToShutdown.contains(local))
                addToShutdownList(local);
              break;
            }  

            if(install)
            {
              String remoteName = ipp.subPath(enabled,-1,-1);
              if(localName.equals(remoteName))
              {
                foundMatching = true;
                if(!productsToShutdown.contains(local))
                  addToShutdownList(local);
                // Recorded only on install, with local already on the shutdown list;
                // storeCommandsToProps relies on this when it looks up the local id's index in the
                // startup list.
                upgradesRemoteLocal.put(enabled,local);
                break;
              }
            }
          }
        }
      }
      else
      {
        DebugLog.debug(16,"PEPGP> Local product "+local+" has no correctly set shutdown command.");
      }

      // foundMatching also stays false when no enabled product matches, so such products fall
      // through to the ExecuteOnDependency checks.
      if(!foundMatching)
      {
        // For a product with ExecuteOnDependency=true, check whether an enabled
        // "sjp" product has the same name as an installed one, or whether the
        // product depends on one of the enabled products or on a product that
        // is already being shut down.
        String flags = ipp.getProp(local, "localFlags");
        if(flags!=null && !flags.equals(""))
        {
          String value = InstallerProductFlags.getVal(flags, "ExecuteOnDependency");
          if(value != null && "true".equals(value))
          {
            if(enabledProducts != null)
            {
              executeOnDepProducts.add(local);
              // getTargetDependProducts is asked about the whole enabled list against this local
              // product at once; any non-null result puts the product on the list and skips the
              // per-product loop below.
              if(ipp.getTargetDependProducts(enabledProducts, local) != null)
              {
                if(!productsToShutdown.contains(local))
                  addToShutdownList(local);
              }
              else
              {
                for(int j = 0; j < enabledProducts.length; j++)
                {
                  enabled = enabledProducts[j];
                  // product is put to shut down list only if it depends on
                  // the enabled product, or a local product with the same name
                  // as an enabled "sjp" product is installed.
                  String propName = ipp.subPath(enabled,-1,-1);
                  // For an enabled product whose short name starts with "sjp", the only test is
                  // whether some local product has that same short name. The name is not compared
                  // with local itself, so any such match adds local whatever its own name; for
                  // example, enabled ".../sjpX" with any local ".../sjpX" installed adds local.
                  if(propName != null && propName.startsWith("sjp"))
                  {
                    boolean found = false;
                    
                    // search in local products
                    for(int k=0; k < localProducts.length; k++)
                    {
                      String localPropName = ipp.subPath(localProducts[k],-1,-1);
                      if(propName.equals(localPropName))
                      {
                        // enabled product found between installed, add this product to shut down list
                        found = true;
                        break;
                      }
                    }

                    if(found && !productsToShutdown.contains(local))
                    {
                      addToShutdownList(local);
                    }
                  }
                  else if(ipp.getTargetDependProducts(new String[] {local}, enabled) != null &&
                     !productsToShutdown.contains(local))
                  {
                    // Enabled products without the "sjp" prefix add local only when
                    // getTargetDependProducts links local to that enabled product.
                    addToShutdownList(local);
                  }
                }
              }
              // check if local has any target dependency on a product that will be shut down
              if(!productsToShutdown.contains(local))
              {
                // Only products already on the list are checked here, so the outcome depends on
                // enumeration order; products reached later are picked up by the closure pass
                // after this loop.
                for(int j = 0; j < productsToShutdown.size(); j++)
                {
                  if(ipp.getTargetDependProducts(new String[] {local}, (String)productsToShutdown.get(j)) != null)
                  {
                    addToShutdownList(local);
                  }
                }
              }
            }
          }
        }
      }
    }
    
    // Go through productsToShutdown and check if there are some other products in shutdownCommands
    Set localProductsWithCommands = shutdownCommands.keySet();
    // The copy fixes the number of roots at the list's size before this pass. Because
    // checkLocalLeftForShutdown only appends, index j of productsToShutdown still names the same
    // product as in the copy. Products appended during the pass are reached through the recursion
    // instead.
    ArrayList productsToShutdownCopy = (ArrayList) productsToShutdown.clone();
    // Shared by every root, so a product reachable from two roots is expanded only once in the
    // whole pass.
    ArrayList checkedProducts = new ArrayList();
    for(int j = 0; j < productsToShutdownCopy.size(); j++)
    {
      checkLocalLeftForShutdown(localProducts, localProductsWithCommands, (String)productsToShutdown.get(j), checkedProducts);
    }

    // ReverseDependencyComparator follows links transitively among all local products, so the stop
    // order follows whole chains rather than direct links only.
    Collections.sort(productsToShutdown, new ReverseDependencyComparator(localProducts));

    return productsToShutdown.size();
  }
  
  /**
   * Depth-first walk from product over what getTargetDependProducts returns among products. Each
   * product reached that has a shutdown command is appended. The walk also continues through
   * products without a command, so a product two links away is still added when the middle one has
   * none.
   */
  private void checkLocalLeftForShutdown(String[] products, Set shutdownProducts, String product, ArrayList checkedProducts)
  {
    String[] dependProducts = ipp.getTargetDependProducts(products, product);
    if(dependProducts != null)
    {
      for(int i = 0; i < dependProducts.length; i++)
      {
        String dependLocalProduct = dependProducts[i];
        if(!checkedProducts.contains(dependLocalProduct))
        {
          if(shutdownProducts.contains(dependLocalProduct) && !productsToShutdown.contains(dependLocalProduct))
          {
            addToShutdownList(dependLocalProduct);
          }
          // Marking before recursing also stops the walk from looping when links form a cycle.
          checkedProducts.add(dependLocalProduct); // to skip further checks
          checkLocalLeftForShutdown(products, shutdownProducts, dependLocalProduct, checkedProducts);
        }
      }
    }
  }
  
  /**
   * Single point where the shutdown list grows, always by appending at the end, with a debug log
   * entry.
   */
  private void addToShutdownList(String product)
  {
    DebugLog.debug(15, "PEPGP> Adding product " + product + " to shutdown list.");
    productsToShutdown.add(product);
  }

  /**
   * Writes each script in scripts into ipp as a count plus indexed values and saves that product's
   * prop file with ServerSideUtils.writeProductPropFile. Arguments are saved first, and the
   * environment, if any, in a second write. An IOException from either write is ignored. On
   * uninstall, products being removed are skipped.
   */
  private void storeScriptCommands(Hashtable scripts, boolean isStartup)
  {
    Enumeration keys = scripts.keys();

    while(keys.hasMoreElements())
    {
      String product = (String)keys.nextElement();

      // In case of uninstall operation we skip any set-up of commands
      // for products that are being uninstalled (enabled local products).
      if(!installerAccess.isInstaller())
      {
        String[] productsToUninstall = ipp.getEnabledLocalProducts();

        if(productsToUninstall != null)
        {
          boolean found = false;
          for(int j=0; j<productsToUninstall.length; j++)
          {
            if(productsToUninstall[j].equals(product))
            {
              found = true;
              break;
            }
          }
          if(found)
          {
            DebugLog.debug("PEPGP> Skip to write prop file for product "+product+" because it is being uninstalled.");
            continue;
          }
        }
      }

      ProductScript script = (ProductScript)scripts.get(product);
      String[] command = script.getArgs();
      // The argument count is set before the values are checked, so a null argument leaves the
      // count in ipp while isCorrect turns false, and neither the file write nor the environment
      // step happens for this product.
      if(command != null && command.length > 0)
      {
        ipp.setProp(product,propName(isStartup,true),""+command.length);

        boolean isCorrect = true;

        for(int i=0; i<command.length; i++)
        {
          String arg = command[i];

          if(isSet(arg))
          {
            ipp.setProp(product,propName(isStartup,true,i),arg);
          }
          else
          {
            isCorrect = false;
            DebugLog.debug(12,"PEPGP> Product "+(isStartup?"startup":"shutdown")+" argument "+i+" for product "+product+" is incorrect.");
          }
        }

        // Write the properties to disk if script is correct so far
        if(isCorrect)
        {
          try
          {
            ServerSideUtils.writeProductPropFile(installerAccess,null,product);
          }
          catch(IOException e)
          {
          }

          String[] env = script.getEnv();

          if(env != null && env.length > 0)
          {
            // The count written is env.length even when an entry is skipped below, so the
            // remaining indexes keep their positions.
            ipp.setProp(product,propName(isStartup,false),""+env.length);
            for(int i=0; i<env.length; i++)
            {
              String envvar = env[i];
              if(isSet(envvar))
              {
                ipp.setProp(product,propName(isStartup,false,i),envvar);
              }
              else
              {
                DebugLog.debug(12,"PEPGP> Skip incorrect "+(isStartup?"startup":"shutdown")+" environment variable "+i+" for product "+product+".");
              }
            }

            try
            {
              ServerSideUtils.writeProductPropFile(installerAccess,null,product);
            }
            catch(IOException e)
            {
            }
          }
        }
      }
    }
  }

  /**
   * Moves the map entry from local's id to remote's id. The remote product's script is used when
   * it has one; otherwise local's own script is carried over, and when neither exists the map is
   * left unchanged. For example, a remote without a startup script and a local with one leaves the
   * local startup script keyed by remote. The ToStore maps hold no local entries, so only a remote
   * script can be moved into them.
   */
  private void replaceIfUpgrade(Hashtable remoteScripts, Hashtable scripts, String remote, String local)
  {
    ProductScript script = (ProductScript)remoteScripts.get(remote);
    String[] command = (script != null) ? script.getArgs() : null;

    if(command == null)
    {
      script = (ProductScript)scripts.get(local);
      if(script == null || script.getArgs() == null)
      {
        return;
      }
    }

    // When the remote script is used, any local entry is still removed, so the local id keeps no
    // command.
    scripts.remove(local);
    scripts.put(remote,script);
  }

  /**
   * Returns the number of products to start. Must run after loadCommandsFromProps, whose shutdown
   * list and upgrade map it reads: products that are stopped are started again, beginning in
   * reverse stop order before the final sort. Only the ToStore maps are written to prop files, and
   * they are filled only on install, so an uninstall persists no scripts here.
   */
  protected int storeCommandsToProps()
  {
    productsToStartup = (ArrayList)productsToShutdown.clone();
    Collections.reverse(productsToStartup);

    Hashtable startupCommandsToStore = new Hashtable(); // commands to write to the product prop files
    Hashtable shutdownCommandsToStore = new Hashtable();

    if(installerAccess.isInstaller())
    {
      String[] enabledRemoteProducts = ipp.getEnabledRemoteProducts();
      if(enabledRemoteProducts != null)
      {
        Hashtable startupRemote = loadScriptCommands(enabledRemoteProducts,true);
        Hashtable shutdownRemote = loadScriptCommands(enabledRemoteProducts,false);

        String remote = null;
        String local = null;

        ProductScript startupScript = null;
        ProductScript shutdownScript = null;

        for(int j=0; j<enabledRemoteProducts.length; j++)
        {
          remote = enabledRemoteProducts[j];
          local = (String)upgradesRemoteLocal.get(remote);

          if(local != null)
          {
            // The local id is on the startup list because it was put on the shutdown list when the
            // upgrade was recorded, so indexOf finds it here and the remote id takes its slot.
            productsToStartup.set(productsToStartup.indexOf(local),remote);
            replaceIfUpgrade(startupRemote,startupCommands,remote,local);
            replaceIfUpgrade(startupRemote,startupCommandsToStore,remote,local);
            replaceIfUpgrade(shutdownRemote,shutdownCommands,remote,local);
            replaceIfUpgrade(shutdownRemote,shutdownCommandsToStore,remote,local);
          }
          else
          {
            startupScript = null;
            shutdownScript = null;

            startupScript = (ProductScript)startupRemote.get(remote);
            if(startupScript != null)
            {
              // A new remote product's scripts go into the runtime maps, for running, and into the
              // ToStore maps, for writing to its prop file.
              startupCommands.put(remote,startupScript);
              startupCommandsToStore.put(remote,startupScript);
            }

            shutdownScript = (ProductScript)shutdownRemote.get(remote);
            if(shutdownScript != null)
            {
              shutdownCommands.put(remote,shutdownScript);
              shutdownCommandsToStore.put(remote,shutdownScript);
            }

            // Added only when it has a startup script and is not already listed; its position is
            // set by the sort at the end.
            if(!productsToStartup.contains(remote) && startupScript != null)
            {
              productsToStartup.add(remote);
            }
          }
        }
      }
    }
    else
    {
      // On uninstall, products being removed lose their commands and leave the startup list, so
      // only the remaining products are restarted.
      String[] enabledLocalProducts = ipp.getEnabledLocalProducts();
      if(enabledLocalProducts != null)
      {
        Hashtable startupLocal = loadScriptCommands(enabledLocalProducts,true);
        Hashtable shutdownLocal = loadScriptCommands(enabledLocalProducts,false);

        String local = null;

        ProductScript startupScript = null;
        ProductScript shutdownScript = null;

        for(int j=0; j<enabledLocalProducts.length; j++)
        {
          local = enabledLocalProducts[j];
          if(local != null)
          {
            startupScript = null;
            shutdownScript = null;

            startupScript = (ProductScript)startupLocal.get(local);
            if(startupScript != null && startupCommands.containsKey(local))
            {
              startupCommands.remove(local);
            }

            shutdownScript = (ProductScript)shutdownLocal.get(local);
            if(shutdownScript != null && shutdownCommands.containsKey(local))
            {
              shutdownCommands.remove(local);
            }

            if(productsToStartup.contains(local))
            {
              productsToStartup.remove(local);
            }
          }
        }
      }
    }

    storeScriptCommands(startupCommandsToStore,true);
    storeScriptCommands(shutdownCommandsToStore,false);

    // On uninstall this loop writes nothing, since removed products are skipped and the block
    // below requires an install. On install, an ExecuteOnDependency product that is also an
    // enabled remote product gets the flag set to true in its localFlags and its prop file saved.
    for(int i = 0; i < executeOnDepProducts.size(); i++)
    {
      String productId = (String)executeOnDepProducts.get(i);

      // In case of uninstall operation we skip products
      // that are being uninstalled (enabled local products).
      if(!installerAccess.isInstaller())
      {
        String[] productsToUninstall = ipp.getEnabledLocalProducts();

        if(productsToUninstall != null)
        {
          boolean found = false;
          for(int j=0; j<productsToUninstall.length; j++)
          {
            if(productsToUninstall[j].equals(productId))
            {
              found = true;
              break;
            }
          }
          if(found)
          {
            DebugLog.debug("PEPGP> Skip to write prop file for product "+productId+" because it is being uninstalled.");
            continue;
          }
        }
      }

      String[] enabledRemoteProducts = ipp.getEnabledRemoteProducts();
      // On install, make sure the ExecuteOnDependency flag is stored as true
      // for products that are also enabled remote products.
      if(installerAccess.isInstaller() && enabledRemoteProducts != null)
      {
        for(int j = 0; j < enabledRemoteProducts.length; j++)
        {
          if(enabledRemoteProducts[j].equals(productId))
          {
            String localFlags = ipp.getProp(productId, "localFlags");
            String value = InstallerProductFlags.getVal(localFlags,"ExecuteOnDependency");
            if(value == null || !value.equals("true"))
            {
              localFlags = InstallerProductFlags.setVal(localFlags,"ExecuteOnDependency", "true");
            }
            // The property is set and the file rewritten even when the flag was already true.
            ipp.setProp(productId, "localFlags", localFlags);
            try
            {
              ServerSideUtils.writeProductPropFile(installerAccess, null, productId);
            }
            catch(IOException e)
            {
            }
          }
        }
      }
    }

    // DependencyComparator looks only at direct links, unlike the transitive comparator used for
    // the shutdown list.
    Collections.sort(productsToStartup,new DependencyComparator());

    return productsToStartup.size();
  }

  /**
   * Does nothing unless product is on the startup list and has a startup script with at least one
   * argument. The command runs through DistManUtils.execCommand with its environment; result[1] is
   * logged as stderr and result[2] read as the exit code. A non-zero code, IOException or
   * InterruptedException is only logged, so the caller gets no failure signal.
   */
  protected void startupProduct(String product)
  {
    DebugLog.debug(15,"PEPGP> ENTER startupProduct("+product+")");

    if(! productsToStartup.contains(product))
    {
      return;
    }

    ProductScript script = (ProductScript)startupCommands.get(product);
    if(script == null)
    {
      DebugLog.debug(12,"PEPGP> Cannot start product "+product+". Startup command is missing in the prop file.");
      return;
    }

    String[] command = script.getArgs();
    // env may be null, and it is passed on to execCommand as is.
    String[] env = script.getEnv();

    if(command == null || command.length == 0)
    {
      return;
    }

    StringBuffer cmdBuf = new StringBuffer();
    for(int j=0; j<command.length; j++)
    {
      if(j>0)
        cmdBuf.append(" ");
      cmdBuf.append(command[j]);
    }

    StringBuffer envBuf = new StringBuffer();
    if(env != null)
    {
      for(int j=0; j<env.length; j++)
      {
        if(j>0)
          envBuf.append(", ");
        envBuf.append(env[j]);
      }
    }

    DebugLog.debug(15,"PEPGP> Starting up product "+product+" with command=["+cmdBuf.toString()+"] and environment=["+envBuf.toString()+"]");

    try
    {
      Object[] result = DistManUtils.execCommand(command,env,true);
      if(result != null)
      {
        int retCode = ((Integer)result[2]).intValue();
        if(retCode == 0)
        {
          DebugLog.debug(15,"PEPGP> Product "+product+" is started.");
          DebugLog.debug(16,"PEPGP> stderr=["+(String)result[1]+"]");
        }
        else
        {
          DebugLog.debug(15,"PEPGP> Product "+product+" startup failed with status "+retCode+". stderr=["+(String)result[1]+"]");
        }
      }
    }
    catch(IOException e)
    {
      DebugLog.debug(12,"PEPGP> Cannot start product "+product+". Exception: "+e.getMessage());
    }
    catch(InterruptedException e)
    {
      DebugLog.debug(12,"PEPGP> Cannot start product "+product+". Exception: "+e.getMessage());
    }
  }

  /**
   * Mirrors startupProduct, using shutdownCommands and the shutdown list; install appears only in
   * the entry log, and a failed run also logs result[0] as stdout.
   */
  protected void shutdownProduct(String product, boolean install)
  {
    DebugLog.debug(15,"PEPGP> ENTER shutdownProduct("+product+","+install+")");

    if(! productsToShutdown.contains(product))
    {
      return;
    }

    ProductScript script = (ProductScript)shutdownCommands.get(product);
    if(script == null)
    {
      DebugLog.debug(12,"PEPGP> Cannot shutdown product "+product+". Shutdown command is missing in the prop file.");
      return;
    }

    String[] command = script.getArgs();
    String[] env = script.getEnv();

    if(command == null || command.length == 0)
    {
      return;
    }

    StringBuffer cmdBuf = new StringBuffer();
    for(int j=0; j<command.length; j++)
    {
      if(j>0)
        cmdBuf.append(" ");
      cmdBuf.append(command[j]);
    }

    StringBuffer envBuf = new StringBuffer();
    if(env != null)
    {
      for(int j=0; j<env.length; j++)
      {
        if(j>0)
          envBuf.append(", ");
        envBuf.append(env[j]);
      }
    }

    DebugLog.debug(15,"PEPGP> Shutting down product "+product+" with command=["+cmdBuf.toString()+"] and environment=["+envBuf.toString()+"]");

    try
    {
      Object[] result = DistManUtils.execCommand(command,env,true);
      if(result != null)
      {
        int retCode = ((Integer)result[2]).intValue();
        if(retCode == 0)
        {
          DebugLog.debug(15,"PEPGP> Product "+product+" is stopped.");
          DebugLog.debug(16,"PEPGP> stderr=["+(String)result[1]+"]");
        }
        else
        {
          DebugLog.debug(15,"PEPGP> Product "+product+" shutdown failed with status "+retCode+". stdout=["+(String)result[0]+"], stderr=["+(String)result[1]+"]");
        }
      }
    }
    catch(IOException e)
    {
      DebugLog.debug(12,"PEPGP> Cannot shutdown product "+product+". Exception: "+e.getMessage());
    }
    catch(InterruptedException e)
    {
      DebugLog.debug(12,"PEPGP> Cannot shutdown product "+product+". Exception: "+e.getMessage());
    }
  }
  
  /**
   * The match against "Missing " is exact, including the trailing space; any other non-null text
   * counts as set.
   */
  private boolean isSet(String productString)
  {
    // check that getProp returned a value which is not null and not "Missing "
   return (productString != null && !productString.equals("Missing ")); 
  }
  
  /**
   * Pairs a command's argument array with its environment array. loadScriptCommands fills args
   * with the declared count, possibly including nulls, and sets env to null when there is none.
   * Both arrays are held by reference.
   */
  class ProductScript
  {
    String[] args = null;
    String[] env = null;
    
    public ProductScript(String[] args, String[] env)
    {
      this.args = args;
      this.env = env;
    }
    
    public String[] getArgs()
    {
      return args;
    }
    
    public void setArgs(String[] args)
    {
      this.args = args;
    }
    
    public String[] getEnv()
    {
      return env;
    }
    
    public void setEnv(String[] env)
    {
      this.env = env;
    }
  }

  /**
   * Orders o1 after o2 when getTargetDependProducts directly links o1 to o2, and before it when
   * the link runs the other way. Equal or unlinked pairs compare as equal, leaving their relative
   * order to the stable sort.
   */
  class DependencyComparator implements Comparator
  {
    public int compare(Object o1, Object o2)
    {
      if(o1.equals(o2))
        return 0;
      if(ipp.getTargetDependProducts(new String[]{(String)o2},(String)o1) != null)
        return 1;
      else if(ipp.getTargetDependProducts(new String[]{(String)o1},(String)o2) != null)
        return -1;
      else
        return 0;
    }
  }
  
  /**
   * Like DependencyComparator but following links transitively and with the roles swapped: o1
   * sorts after o2 when o1 is reached from o2 through any chain of getTargetDependProducts results
   * over productsList.
   */
  class ReverseDependencyComparator implements Comparator
  {
    /**
     * The local product list given at construction; only products in it are considered when links
     * are followed.
     */
    private String[] productsList;

    public ReverseDependencyComparator(String[] localProducts)
    {
      this.productsList = localProducts;
    }

    /**
     * Adds to list every product reachable from targetProduct and returns that same list; the
     * contains check both skips duplicates and stops cycles. For example, if A yields {B} and B
     * yields {C}, the call for A returns [B, C].
     */
    private ArrayList getTargetDependProducts(String targetProduct, ArrayList list)
    {
      String[] dependProducts = ipp.getTargetDependProducts(productsList, targetProduct);
      if(dependProducts != null)
      {
        for(int i = 0; i < dependProducts.length; i++)
        {
          String dependProduct = dependProducts[i];
          if(!list.contains(dependProduct))
          {
            list.add(dependProduct);
            list = getTargetDependProducts(dependProduct, list);
          }
        }
      }
      return list;
    }

    /**
     * Both closures are rebuilt on every comparison, so the sort's cost grows with the number of
     * links among local products.
     */
    public int compare(Object o1, Object o2)
    {
      // o1 sorts after o2 if it is among o2's direct or indirect dependents
      ArrayList depList = new ArrayList();
      ArrayList depProducts = getTargetDependProducts((String)o2, depList);
      if(depProducts.contains(o1))
        return 1;
      else if(getTargetDependProducts((String)o1, new ArrayList()).contains(o2))
        return -1;
      else
        return 0;
    }
  }          
}
