/*
 * Works out which language packs can be installed, must be upgraded, become obsolete or are left
 * without a replacement when products are installed, and which are removed with their products
 * when not running as the installer. The constructor loads the local product canon names, and for
 * the installer the remote ones too. checkLangPacks then rebuilds two Locale-keyed maps, one for
 * local and one for remote language packs, through matchLP and addToHashMap, and trims the remote
 * map with chooseLatestVersions. forceUpgrades, obsoleteLP, orphanLP and, outside the installer,
 * forceUninstall then read those maps to fill the forced, obsolete and orphan lists that the
 * getters return. listDenySP must fill the service pack tables before the maps are built, because
 * addToHashMap reads them.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * State persists between calls: the product arrays and lookup hashes are built lazily once and
 * reused, while the language pack maps and product hashes are recreated on every checkLangPacks
 * call.
 */
public class LPSelectUtils {

	protected IInstallerAccess  installerAccess;
	protected InstallerProductProps ipp;

	/**
	 * Canon names of locally registered products, including language packs and service packs.
	 */
	protected String[] localProducts = null;
	/**
	 * Stays null unless running as the installer, so remote-only logic must check isInstaller or
	 * null first.
	 */
	protected String[] remoteProducts = null;
	/**
	 * Locale -> (component node name -> ArrayList of language pack canon names), filled with local
	 * packs by addToHashMap.
	 */
	protected HashMap languagePackLocalHash;
	/**
	 * Same shape as the local map but for packs that may be installed; processLocalLP and
	 * chooseLatestVersions remove entries from these lists in place.
	 */
	protected HashMap languagePackRemoteHash;
	/**
	 * Locale -> ArrayList of product canon names whose language packs are forced: remote canons
	 * from processLocalLP, local canons from forceUninstall.
	 */
	protected HashMap forceLanguagePackHash;
	/**
	 * Component node name -> highest-version component canon seen for that node in the local
	 * language pack map; productsRemoteHash does the same for the remote map.
	 */
	protected Hashtable productsLocalHash;
	protected Hashtable productsRemoteHash;
	/**
	 * Created only when the first obsolete pack is found, so null means none; checkObsoleteLPs
	 * relies on this.
	 */
	protected ArrayList obsoleteLP=null;
	protected ArrayList orphanLP=null;

	private Vector  lpTriggerNodesVector; //the nodes that trigger displaying of the language pack panel
	/**
	 * The String[] variant of listDenySP keys this by component canon name with service pack canon
	 * values; the HashSet variant keys it by component tree node with service pack node values.
	 */
	private Hashtable denySPHash; // a hash of Vectors. For component keys the values are a list of SP that are denied
	/**
	 * Service pack canon -> first component canon it was found to target; lets packs matched to a
	 * service pack be filed under its component.
	 */
	private Hashtable spProdHash; // for a Service Pack, what component does it target?
	private Hashtable canonToNodeHash; // what tree node is associated with the supplied canon name
	private Hashtable localHash;   // products that are registered locally
	private Hashtable localLPHash; // language packs that are registered locally

	/**
	 * Non-language-pack remote products built once by buildEnabledRemoteProductsList; null outside
	 * the installer.
	 */
	private String[] enabledRemoteProducts = null;
	/**
	 * Node name -> canon of enabled remote non-language-pack products; lpFilterSet uses it to
	 * prefer packs for enabled products.
	 */
	private Map enabledRemoteMap = null;
	/**
	 * Stays true unless forceUninstall finds a local component whose product is not enabled.
	 */
	private boolean allLPuninstall = true;

	/**
	 * localHash is built here so productIsLocal works before checkLangPacks has run.
	 */
	public LPSelectUtils(IInstallerAccess installerAccess) {
		this.installerAccess = installerAccess;
		ipp = installerAccess.getInstallerProductProps();
		localProducts = ipp.getLocalProducts();
		if(installerAccess.isInstaller()) {
			remoteProducts = ipp.getRemoteProducts();
		}
		buildLocalHash();
	}

	/**
	 * obsoleteLP is never reset here, so once set this stays true for later calls.
	 */
	protected boolean checkObsoleteLPs() {
		if (obsoleteLP!=null) return true;
		return false;
	}
	protected ArrayList getObsoleteLP() {
		return obsoleteLP;
	}
	protected ArrayList getOrphanLP() {
		return orphanLP;
	}
	protected HashMap getLanguagePackLocalHash() {
		 return languagePackLocalHash;
	}
	protected HashMap getLanguagePackRemoteHash() {
	    return languagePackRemoteHash;
	}

	/**
	 * Needs checkLangPacks to have run first, because that call creates forceLanguagePackHash.
	 */
	protected boolean checkForceLPs() {
		if (forceLanguagePackHash.isEmpty()) return false;
		return true;
	}

	protected HashMap getForceLanguagePackHash() {
	    return forceLanguagePackHash;
	}

	/**
	 * Matches on node name, so any locally registered version of the same product counts as local.
	 */
	protected boolean productIsLocal(String ProdName){
	    String localCanon = (String) localHash.get(ipp.getNodeName(ProdName));
	    if (localCanon != null)return true;
	    else return false;
	} 

	/**
	 * Main entry point: rebuilds all language pack state and returns whether the language pack
	 * panel should be shown.
	 */
	protected boolean checkLangPacks() {
		DebugLog.println("LPSU> checkLangPacks() ");
		// Fresh maps on each call keep earlier runs from adding to the counts.
		languagePackLocalHash = new HashMap();
		languagePackRemoteHash = new HashMap();
		forceLanguagePackHash = new HashMap();
		productsLocalHash = new Hashtable();
		productsRemoteHash = new Hashtable();

		if(localProducts == null) localProducts = ipp.getLocalProducts();
		buildLocalHash();
		if(installerAccess.isInstaller()) {
			if(remoteProducts == null) remoteProducts = ipp.getRemoteProducts();
			// listDenySP(String[]) scans enabledRemoteProducts, so the list must exist before
			// those calls.
			buildEnabledRemoteProductsList();
			// must build this up completely
			listDenySP(enabledRemoteProducts);
			listDenySP(localProducts);

			// first REMOTES
			checkLangPacks(remoteProducts, false);
		} else {
			// must build this up completely
			listDenySP(localProducts);
		}

		// next LOCALS
		checkLangPacks(localProducts, true);


		// choose the latest versions of the language packs to be installed from the list
		// there can be only one LP package for a product per locale
		chooseLatestVersions(languagePackRemoteHash);

		// build force upgrades
		forceUpgrades();
		// build obsoletes lp
		obsoleteLP();
		// Must run after obsoleteLP, since orphanLP keeps only orphans that are also in
		// obsoleteLP.
		orphanLP();
		if (!installerAccess.isInstaller()){
		    // Marks the attached packs of enabled local products as enabled and may clear
		    // allLPuninstall, which the return below reads.
		    forceUninstall();
		}

		debugLP(false);
		debugLP(true);
		// addToHashMap creates a locale entry in both maps whenever it files a pack, so this map
		// is empty only when no pack with a readable locale matched any product.
		if (installerAccess.isInstaller() && languagePackRemoteHash.isEmpty()){
		    ServerLog.println("LPSU> no new language packs available to be installed so do not bother showing LP panel");	    
		    return false;
		}
		if (!installerAccess.isInstaller() && allLPuninstall) return false;
		return true;
	} 

	/**
	 * In the local pass packs are matched only against local products and filed as local. In the
	 * remote pass they are matched against enabled remote products and also against local
	 * products, so a remote pack for an installed product that is not being upgraded is still
	 * offered.
	 */
	private void checkLangPacks(String[] productsToScan, boolean local) {
		if(productsToScan == null) {
			return;
		}
		for(int i = 0; i < productsToScan.length; i++) {
			String canonName = productsToScan[i];
			if(ipp.productIsLanguagePackType(canonName)) {
				if(local) {
					ServerLog.println("LPSU> check LOCAL LP " + canonName);
					listInstallableLP(localProducts, canonName, true);
				} else {
					ServerLog.println("LPSU> check REMOTE LP " + canonName);
					listInstallableLP(enabledRemoteProducts, canonName, false);
					listInstallableLP(localProducts, canonName, false);
				}
			}
		}
	}
	
	/**
	 * Finds candidates with getTargetDependProducts using the pack's attachedToRegexp and
	 * attachedToVersionRegexp properties. When the pack has no version regexp, a candidate is kept
	 * only if versionMatch accepts the pack's three-part version against the component's. Returns
	 * null rather than an empty array when nothing attaches.
	 */
	public String[] matchLP(String[] products, String lp) {
	    if(products == null) return null;
	    List retList = new ArrayList();
    	String[] comps = ipp.getTargetDependProducts(products, lp, "attachedToRegexp", "attachedToVersionRegexp");
    	if(comps == null) {
    	    ServerLog.println("LPSU> matchLP (1): lp ", lp, " does not attach to any of the products in the list given");
    	    return null;
    	}
    	// The pack's three-part version is computed once and reused for every candidate.
    	String lp3Version = build3Version(lp);
    	for(int i = 0; i < comps.length; i++) {
    	    // compute derived version for component
    	    String comp3Version = build3Version(comps[i]);
    	    String versionProp = ipp.getProp(lp, "attachedToVersionRegexp");
    	    if(versionProp == null || versionProp.equals("")) {
    		// this language pack has no version prop
        		if(DistManUtils.versionMatch(lp3Version, comp3Version)) {
        		    ServerLog.println("LPSU> matchLP: lp ", lp, " attaches (1) to ", comps[i], 
        			    	" due to the lp version ", lp3Version, " matching the comp version ", comp3Version);
        		    retList.add(comps[i]);
        		}
    	    } else {
    	    	// just match on attachment
    	    	ServerLog.println("LPSU> matchLP: lp ", lp, " attaches (2) to ", comps[i]);
    	        retList.add(comps[i]);
    	    }
    	}
    	if(retList.size() == 0) {
    		ServerLog.println("LPSU> matchLP (2): lp ", lp, " does not attach to any products in the list given");
    		return null;
    	}
    	return (String[]) retList.toArray(new String[retList.size()]);
	}

	/**
	 * Each component the pack attaches to is recorded as a trigger for it in the local or remote
	 * map.
	 */
	private void listInstallableLP(String[] products, String lp, boolean local) {
	    String[] comps = matchLP(products, lp);
	    if(comps == null) {
			ServerLog.println("LPSU> no remote or local comps trigger lp ", lp);
			return;
	    }
    	for(int i = 0; i < comps.length; i++) {
    		ServerLog.println("LPSU> ADD ", comps[i], " as a trigger for this lp ", lp);
    		addToHashMap(comps[i], lp, local);
    	}
	}

	// The language pack maps are keyed on Locale. Each value is another map,
	// keyed on the component node name, that holds the list of language packs
	// attached to that component.
	private void addToHashMap(String bcomp, String lpcomp, boolean local) {
	    String comp = bcomp;

	    // Remote packs are never filed under a component that is a key in denySPHash, meaning a
	    // service pack among the enabled remote or local products targets it.
	    if ((!local)&&(installerAccess.isInstaller())) {
	    	// components with denied service packs get no remote LPs
			Vector v = (Vector) denySPHash.get(comp);
			if (v != null) {
			    return;
			}
	    }
	    // If the matched product is a service pack, the pack is filed under the component it
	    // targets.
	    String comp2 = (String) spProdHash.get(comp);
	    if (comp2 != null) comp=comp2;

	    Locale loc = getLanguagePackLocale(lpcomp);
	    ServerLog.println("LPSU> Adding LOCALE " + loc + (local?"local LP: ":"remote LP: ") + bcomp + " comp:" +
	    		 lpcomp);
	    // Packs without a locale flag are dropped, after the log line above.
	    if (loc == null ) return;
	    // Both maps get a locale entry whichever side is being filled, keeping the two maps'
	    // locale sets aligned.
	    if (!languagePackLocalHash.containsKey(loc)) {
	    		languagePackLocalHash.put(loc, new HashMap());
	    }
	    HashMap currentLocalMap = (HashMap) languagePackLocalHash.get(loc);
	    if (!languagePackRemoteHash.containsKey(loc)) {
	    		languagePackRemoteHash.put(loc, new HashMap());
	    }
	    HashMap currentRemoteMap = (HashMap) languagePackRemoteHash.get(loc);
	    // Keying on node name merges all versions of a component into one list.
	    String compNodeName = ipp.getNodeName(comp);
	    if (local) {
		    if (!currentLocalMap.containsKey(compNodeName)) {
		    	ServerLog.println("ADD1 TO LOCAL MAP FOR: "+compNodeName+" .. comp: "+comp); 
		    	currentLocalMap.put(compNodeName, new ArrayList());
		    	productsLocalHash.put(compNodeName, comp);
		    } else {
		    	// A return of 1 means comp is newer. Only the recorded canon is replaced and the
		    	// list is kept. Example: filing component A 7.1 and then A 8.0 leaves
		    	// productsLocalHash pointing at the 8.0 canon, with packs from both in the list.
		    	if (compareProductsVersions(comp, (String)productsLocalHash.get(compNodeName)) == 1) {
		    		ServerLog.println("ADD2 TO LOCAL MAP FOR: "+compNodeName+" .. comp: "+comp);
		    		productsLocalHash.remove(compNodeName);
		    		productsLocalHash.put(compNodeName, comp);
		    	}
		    }
	    }
	    else {
    		ServerLog.println("ADD1 TO REMOTE MAP FOR: "+compNodeName+" .. comp: "+comp);
		    if (!currentRemoteMap.containsKey(compNodeName)) {
		    	currentRemoteMap.put(compNodeName,new ArrayList());	    	
		    	productsRemoteHash.put(compNodeName, comp);
		    } else {
			    if(compareProductsVersions(comp,(String) productsRemoteHash.get(compNodeName))== 1) {
		    		ServerLog.println("ADD2 TO REMOTE MAP FOR: "+compNodeName+" .. comp: "+comp);
		    		productsRemoteHash.remove(compNodeName);
		    		productsRemoteHash.put(compNodeName,comp);
			    }
		    }
	    }
	    if (local) {
		// The pack is appended without a duplicate check.
		ArrayList lpLocal = (ArrayList) currentLocalMap.get(compNodeName);
		lpLocal.add(lpcomp);
		ServerLog.println("LPSU> lpLocal: add "+lpcomp+" to "+compNodeName+" size now is "+lpLocal.size());
	    }
	    else {
		ArrayList lpRemote = (ArrayList) currentRemoteMap.get(compNodeName);
		lpRemote.add(lpcomp);
		ServerLog.println("LPSU> lpRemote: add "+lpcomp+" to "+compNodeName+" size now is "+lpRemote.size());
	    }
	}

	/**
	 * Visits every locale and component that has local packs and compares them with the remote
	 * packs for the same pair.
	 */
	private void forceUpgrades() {
		Iterator it1 = languagePackLocalHash.keySet().iterator();
		while (it1.hasNext()) {
			Locale loc = (Locale) it1.next();
			HashMap locHash = (HashMap) languagePackLocalHash.get(loc);
			ServerLog.println("LPSU> forceUpgrades: looking at locale " + loc);
			Iterator it2 = locHash.keySet().iterator();
			while (it2.hasNext()) {
				String compNodeName = (String) it2.next();
				ArrayList lp = (ArrayList) locHash.get(compNodeName);
				processLocalLP(lp, loc, compNodeName);
			}
		}
	}

	/**
	 * Each remote pack is compared with each local pack of the same node name. If the remote one
	 * is not newer it is removed from the live remote list so it is not offered again. If it is
	 * newer, the highest remote component canon for this node is recorded as forced for the
	 * locale. Example: local fr pack 7.1.0 against remote 7.1.2 gives cmp 1, so it is forced;
	 * remote 7.1.0 gives 0, so it is removed.
	 */
	private void processLocalLP(ArrayList lp, Locale loc, String compNodeName) {
		if (lp == null) return;
		HashMap remoteLocHash = (HashMap) languagePackRemoteHash.get(loc);
		if (remoteLocHash == null) return;
		HashMap localLocHash = (HashMap) languagePackLocalHash.get(loc);
		if (localLocHash == null) return;
		ArrayList remoteLP = (ArrayList) remoteLocHash.get(compNodeName);
		if (remoteLP == null) return;
		ArrayList localLP = (ArrayList) localLocHash.get(compNodeName);
		if (localLP == null) return;

		// Array snapshots let remoteLP.remove run inside the loop without disturbing the
		// iteration.
		Object[] remoteProducts = remoteLP.toArray();
		Object[] localProducts = localLP.toArray();

		if (localProducts == null) return;
		if (remoteProducts == null) return;

		for (int i=0; i<remoteProducts.length; i++){
			String remoteProduct = (String) remoteProducts[i];
			for (int j=0;j<localProducts.length; j++) {
				String localProduct = (String) localProducts[j];
				if (!(ipp.getNodeName(localProduct)).equals(ipp.getNodeName(remoteProduct))) continue;
				int cmp = compareProductsVersions(remoteProduct, localProduct);
				ServerLog.println("LPSU> compare remote LP: "+remoteProduct+" to local LP: "+localProduct);
				if (cmp <= 0) {
					ServerLog.println("LPSU> processLocalLP: locally installed LP "+localProduct+" is equal to or greater than the remote LP "+remoteProduct+
									" so do not allow the remote LP to be installed");
					remoteLP.remove(remoteProduct);
					// Once this remote pack is removed, it is not compared with further local
					// packs.
					break;
				}
				if (!forceLanguagePackHash.containsKey(loc)) forceLanguagePackHash.put(loc, new ArrayList());

				ArrayList ForceLanguagePacks = (ArrayList) forceLanguagePackHash.get(loc);
				ServerLog.println("LPSU> processLocalLP: add LP for comp "+compNodeName+" to ForceLanguagePack");
				// Avoids listing the same product twice for a locale when several pack pairs are
				// newer.
				if (!ForceLanguagePacks.contains(productsRemoteHash.get(compNodeName))){
				    ForceLanguagePacks.add(productsRemoteHash.get(compNodeName));
				}
			}
		}
	}

	/**
	 * For each local component whose registered product is being upgraded by an enabled remote
	 * product, every attached local pack that matchLP says will not attach to the new product is
	 * added to obsoleteLP.
	 */
	private void obsoleteLP() {
		Iterator it1 = languagePackLocalHash.keySet().iterator();
		while (it1.hasNext()) {
			Locale loc = (Locale) it1.next();
			HashMap locHash = (HashMap) languagePackLocalHash.get(loc);
			ServerLog.println("LPSU> obsoleteLP: looking at locale " + loc);
			Iterator it2 = locHash.keySet().iterator();
			while (it2.hasNext()) {
				String compNodeName = (String) it2.next();
				ArrayList lp = (ArrayList) locHash.get(compNodeName);

				// localHash holds every registered local product by node name, not only the
				// triggering components.
				String localProduct = (String) localHash.get(compNodeName);
				ServerLog.println("LPSU> obsoleteLP: examine local product " + localProduct);
				if(localProduct == null) continue;
				String remoteEnabledProduct = newerEnabledProduct(localProduct);
				if (remoteEnabledProduct == null) continue; //we are not currently upgrading the product

				ServerLog.println("LPSU> obsoleteLP: product ", localProduct, " is being upgraded with ",
												remoteEnabledProduct);
				// examine the language packs attached to the local product to see if they will be obsoleted
				String[] lps = (String[]) lp.toArray(new String[lp.size()]);
				for(int i = 0; i < lps.length; i++) {
					// A one-element array limits matchLP to the upgrade target alone.
					String[] lpProd = matchLP(new String[] { remoteEnabledProduct }, lps[i]);
					if(lpProd == null) {
						// this language pack does not attach to the upgraded product
						ServerLog.println("LPSU> obsoleteLP: lp ", lps[i],
								" needs to be removed due to upgraded product");
						if(obsoleteLP == null) obsoleteLP = new ArrayList();
						// check to see if we've already added it
						if(!obsoleteLP.contains(lps[i])) {
							obsoleteLP.add(lps[i]);
						}
					} else {
						ServerLog.println("LPSU> obsoleteLP: lp ", lps[i], " also attaches to upgraded product ",
								remoteEnabledProduct, " so it does not need to be removed");
					}
				}
			}
		}
	}

	/**
	 * For each upgraded local product, collects attached local packs that have no pack with the
	 * same node name among the remote packs filed for the enabled upgraded product in the same
	 * locale. The list is then reduced to those also in obsoleteLP.
	 */
	private void orphanLP() {
		ServerLog.println("LPSU> orphanLP ()");
		if (orphanLP == null) orphanLP = new ArrayList();

		Iterator it1 = languagePackLocalHash.keySet().iterator();
		while (it1.hasNext()) {
			Locale loc = (Locale) it1.next();
			HashMap locHash = (HashMap) languagePackLocalHash.get(loc);
			ServerLog.println("LPSU> orphanLP: looking at local locale " + loc);
			Iterator it2 = locHash.keySet().iterator();
			while (it2.hasNext()) {
				String compNodeName = (String) it2.next();
				ServerLog.println("LPSU> orphanLP: looking at language packs attached to " + compNodeName);
				ArrayList lp = (ArrayList) locHash.get(compNodeName);

				String localProduct = (String) localHash.get(compNodeName);
				ServerLog.println("LPSU> orphanLP: local product " + compNodeName + " canon is " + localProduct);
				if(localProduct == null) continue; // no product registered here
				String remoteEnabledProduct = newerEnabledProduct(localProduct);
				if (remoteEnabledProduct == null) continue; //product is not being upgraded at all
				ServerLog.println("LPSU> orphanLP: this product is being upgraded, check the LPs for the upgraded product");
				HashMap remoteLocHash = (HashMap) languagePackRemoteHash.get(loc);
				// No remote packs for this locale at all, so every attached local pack is a
				// candidate orphan.
				if (remoteLocHash == null) {
					//if there are no remote language packs at all for this locale then all language packs
					//for this product become orphans
					ServerLog.println("LPSU> orphanLP: NO languagepacks at all, add in orphans");
					mergeIntoArrayList(orphanLP, lp);
					continue;
				}
				// see if there are any language packs for the upgraded product for this locale
				ArrayList remoteLP = null;
				// Remote map keys are node names; productsRemoteHash turns each key into its
				// highest canon so it can be checked for being enabled.
				Iterator it3 = remoteLocHash.keySet().iterator();
				while(it3.hasNext()) {
					String remoteProductProp = (String) it3.next();
					String remoteProduct = (String) productsRemoteHash.get(remoteProductProp);
					ServerLog.println("LPSU> take a look at remote loc hash product " + remoteProduct);
					if(!ipp.productIsEnabled(remoteProduct)) continue;
					if(ipp.getNodeName(remoteProduct).equals(ipp.getNodeName(localProduct))) {
						remoteLP = (ArrayList) remoteLocHash.get(remoteProductProp);
						break;
					}
				}
				if(remoteLP == null) {
					ServerLog.println("LPSU> orphanLP: NO languagepacks for the upgraded product for this locale");
					mergeIntoArrayList(orphanLP, lp);
					continue;
				}
				// at this point remoteLP has a list of language packs for this locale that will attach to
				// the remote product.
				Object[] localLPArray = lp.toArray();
				Object[] remoteLPArray = remoteLP.toArray();
				// examine each language pack attached to our local product
				// if there is no equivalent package in remoteLPArray
				// then this language pack is listed as an orphan
				for(int i = 0; i < localLPArray.length; i++) {
					String lpCanon = (String) localLPArray[i];
					boolean match = false;
					for(int j = 0; j < remoteLPArray.length; j++) {
						String lpRemoteCanon = (String) remoteLPArray[j];
						// Comparing node names means any version of the same pack counts as a
						// replacement.
						if(ipp.getNodeName(lpCanon).equals(ipp.getNodeName(lpRemoteCanon))) {
							match = true;
							break;
						}
					}
					if(!match) {
						ServerLog.println("LPSU> orphanLP: NO languagepack equiv for " + lpCanon + " add it as an orphan");
						if(!orphanLP.contains(lpCanon)) orphanLP.add(lpCanon);
					}
				}
			}
		}
		// only orphans that are also obsoleted are kept
		ArrayList newOrphanLP = new ArrayList();
		// When obsoleteLP is null or empty the orphan list ends up empty.
		if(obsoleteLP != null && obsoleteLP.size() > 0) {
			Iterator iter = orphanLP.iterator();
			while(iter.hasNext()) {
				String nextLP = (String) iter.next();
				ServerLog.println("LPSU> check to make sure " + nextLP + " is obsoleted");
				if(obsoleteLP.contains(nextLP)) {
					ServerLog.println("LPSU> " + nextLP + " is obsoleted");
					newOrphanLP.add(nextLP);
				}
			}
		}
		orphanLP = newOrphanLP;
	}
	
	/**
	 * For each locale and component, the highest local product canon for that node is checked. If
	 * it is enabled, which the code treats as being removed, it is recorded as forced and its
	 * attached packs are marked enabled so they go with it. Otherwise allLPuninstall is cleared so
	 * checkLangPacks returns true.
	 */
	private void forceUninstall(){
		// Reset on each call so an earlier run's false does not stick.
		allLPuninstall = true;
		Iterator it1 = languagePackLocalHash.keySet().iterator(); //list of locals
		while (it1.hasNext()) { //look at every locale
			Locale loc = (Locale) it1.next();
			HashMap locHash = (HashMap) languagePackLocalHash.get(loc);
			ServerLog.println("LPSU> obsoleteLP: looking at locale " + loc);
			Iterator it2=locHash.keySet().iterator();  //look at every component
			while (it2.hasNext()) {
				String compNodeName = (String) it2.next();
				ArrayList lp = (ArrayList) locHash.get(compNodeName);
				String localProduct = (String) productsLocalHash.get(compNodeName);
				if (ipp.productIsEnabled(localProduct)) {
						//look at products that are being uninstalled
					    if (!forceLanguagePackHash.containsKey(loc)) forceLanguagePackHash.put(loc, new ArrayList());
						ArrayList ForceLanguagePacks = (ArrayList) forceLanguagePackHash.get(loc);
						// The guard stops the packs of one product from being marked twice for the
						// same locale.
						if (!ForceLanguagePacks.contains(localProduct)){
						    ForceLanguagePacks.add(localProduct);
						    DebugLog.println("LPSU> ForceUninstall local LP for product "+localProduct);
						    Object[] lps = lp.toArray();
						    for (int i=0; i<lps.length; i++){
						    	// mark the attached language packs as enabled
						    	ipp.setProductIsEnabled((String)lps[i], true);
						    	DebugLog.println("LPSU> ForceUninstall local LP "+lps[i]);
						    }
						}
				} else {
					// this product is not being uninstalled, I should show the panel
					ServerLog.println("LPSU> product "+localProduct+" is NOT being uninstalled, therefore show the language pack panel");
					allLPuninstall = false;
				} 
			}	
		}
	}

	// DEBUG ROUTINE
	private void debugLP(boolean local) {
		// Logs each locale, each component node with the canon it maps to, and the packs filed
		// under it.
		HashMap lpHash = null;
		if(local) {
			lpHash = languagePackLocalHash;
		} else {
			lpHash = languagePackRemoteHash;
		}
		ServerLog.println("LPSU> debugLP local? " + local);
		int locCount = 0;
		Iterator it1 = lpHash.keySet().iterator();
		while (it1.hasNext()) {
			Locale loc = (Locale) it1.next();
			HashMap locHash = (HashMap) lpHash.get(loc);
			ServerLog.println("LPSU> " + locCount + ") loc: " + loc);
			locCount++;
			int compCount = 0;
			Iterator it2 = locHash.keySet().iterator();
			while (it2.hasNext()) {
				String compNodeName = (String) it2.next();
				ArrayList lp = (ArrayList) locHash.get(compNodeName);
				ServerLog.println("LPSU> " + compCount + ") comp: " + compNodeName);
				compCount++;
				ServerLog.println("LPSU> maps to canon: " +
					(local ? productsLocalHash.get(compNodeName) : productsRemoteHash.get(compNodeName)));
				Object [] lps = lp.toArray();
				for (int i=0;i<lps.length;i++) {
					ServerLog.println("LPSU> "+i+") lp: "+(String)lps[i]);
				}
			}
		}
	}

	/**
	 * Compares the version strings of both canon names at the current encryption level. Callers
	 * treat 1 as prod1 newer and values of 0 or less as not newer.
	 */
	private int compareProductsVersions(String prod1, String prod2) {
		String p1 = ipp.productVersionString(prod1, installerAccess.getEncryptionLevel());
		String p2 = ipp.productVersionString(prod2, installerAccess.getEncryptionLevel());
		return DistManUtils.compareVersions(p1, p2);
	}

	/**
	 * Returns the first enabled remote product with the same node name as localProduct and a newer
	 * version. A service pack is matched by its target component's node name, but its own version
	 * is compared. Example: local A 7.1 and an enabled remote service pack for A at 7.1.1 returns
	 * the service pack canon.
	 */
	private String newerEnabledProduct(String localProduct){
		// is there a newer product that we are about to install
		if(enabledRemoteProducts == null) return null;
		String prop = ipp.getNodeName(localProduct);
		for(int i=0; i<enabledRemoteProducts.length; i++){
			String product = enabledRemoteProducts[i];
			String compProduct = product;
			String product2 = (String) spProdHash.get(product);
			if (product2 != null) compProduct = product2;
			if (ipp.getNodeName(compProduct).equals(prop)){
				DebugLog.println("LPSU> Checking older product "+localProduct + " "+product);
				if (compareProductsVersions(product, localProduct) == 1){
					DebugLog.println("LPSU> product "+localProduct+" is being upgraded by "+product);
					return product;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the index of the first entry in lp with the same node name as prod, or -1.
	 */
	private int findVersion(ArrayList lp, String prod){
		String tn1 = ipp.getNodeName(prod);
		for(int i=0; i<lp.size(); i++){
			String tn2 = (String) lp.get(i);
			if (tn1.equals(ipp.getNodeName(tn2))){
				DebugLog.println("LPSU> findVersion: "+tn2+" "+prod);
				return i;
			}
		}
		return -1;
	}

	  // take in the product string and return the locale built from the
	  // language and country parts of its locale flag
	  // Assumptions: we're only LOOKING FOR ONE locale flag so we'll take the FIRST one
	  protected Locale getLanguagePackLocale(String product) {
	      // Accepts either a single flag "locale=xx_YY" or a flag "locale" followed by its value
	      // as the next flag; the first one found wins.
	      final String locPrefix = "locale=";
	      String localeString = null;
	      if (product==null || product.length()==0) return null;
	
	      String[] flags = DistManUtils.scalarToArray(ipp.getProductFlags(product));
	
	      if (flags==null) return null;
	
	      for(int i=0;i<flags.length;i++) {
	          // try [flag]=[value] first
	          if (flags[i].startsWith(locPrefix)) {
	              localeString = flags[i].substring(flags[i].indexOf("=")+1);
	              // Setting i past the end stops the loop after the first match.
	              i = flags.length;
	          } else if (flags[i].compareTo("locale")==0) {
	              // next, try [flag] [value]
	              // but watch array bounds..
	              if(i+1<flags.length)   {
	                  localeString = flags[i+1];
	                  i = flags.length;
	              }
	          }
	      }
	
	      if (localeString!=null) {
	          String language = "";
	          String country = "";
	
	          // The language is taken from characters 0-1 and the country from characters 3-4,
	          // skipping the separator at index 2. Example: "fr_FR" gives fr/FR, "de" gives de
	          // with no country, and a one-character value gives an empty language.
	          if (localeString.length()>=2) {
	              language = localeString.substring(0,2);
	          }
	          if (localeString.length()>=5) {
	              country = localeString.substring(3,5);
	          }
	          if (language!=null) return new Locale(language,country);
	      }
	      return null;
	  } // getLanguagePackLocale
	  
	  /**
	   * Free space in the directory used for the disk space check, formatted for display; the
	   * feature flag selects the four-argument formatting overload.
	   */
	  protected String getFreeSpace() {
		  File spaceFile = ServerSideUtils.diskSpaceCheckDir(installerAccess);
		  // Calculate destination directory disk free so there is something
		  // to display on the space required panel in addition to the space required.
		  long diskSpaceFree = ServerSideUtils.diskSpaceFree(installerAccess, spaceFile);
	      if(installerAccess.isFeatureEnabled("byteDisplayString")) {
	          return DistManUtils.byteDisplayString(diskSpaceFree, false, true, false);
	      }
	      return DistManUtils.byteDisplayString(diskSpaceFree);
	  }
	
	  /**
	   * Sums the expanded sizes of the component's supported build modules at the current
	   * encryption level; returns 0 for a null component or when no modules are listed.
	   */
	  protected long calculateComponentSize(String comp) {
	      if(comp == null) return 0L;
	      long totalSize = 0;
	      // sum the expanded sizes of the supported build modules of the component
	      String[] buildModules = ipp.supportedBuildModules(comp, installerAccess.getEncryptionLevel());
	      if(buildModules == null) return 0L;
	      for(int i = 0; i < buildModules.length; i++) {
	          long size=0;
	          size = ipp.buildModuleExpandedSize(buildModules[i]);
	          totalSize += size;
	      }
	      return totalSize;
	  }
	  
	  /**
	   * Built only once, because later calls return early. Non-language-pack remote products are
	   * listed if enabled, or all of them for an image writer install, but only enabled ones go
	   * into enabledRemoteMap.
	   */
	  private void buildEnabledRemoteProductsList(){
		  if (!installerAccess.isInstaller()) return; // only applies for the installer
		  if (enabledRemoteProducts != null) return; // we are good
		  if (remoteProducts == null) remoteProducts = ipp.getRemoteProducts();
		  Vector v = new Vector();
		  enabledRemoteMap = new HashMap();
		  for(int i = 0; i < remoteProducts.length; i++) {
			  String canonName = remoteProducts[i];
			  // only add non-language pack products if they are enabled or if this
			  // is an image writer install
			  if(!ipp.productIsLanguagePackType(canonName)&&(installerAccess.isImageWriterInstall() || ipp.productIsEnabled(canonName))){
			      if (ipp.productIsEnabled(canonName)) {
				      DebugLog.debug(19, "LPSU> enabling1 LPs for "+canonName);
				      enabledRemoteMap.put(ipp.getNodeName(canonName), canonName);
			      }
			      DebugLog.debug(19, "LPSU> enabling2 LPs for "+canonName);
			      v.add(canonName);
			  }
		  }
		  enabledRemoteProducts = DistManUtils.vectorToArray(v);
	  }

	  /**
	   * Fills lpTriggerNodesVector with the tree nodes whose canon names are components that some
	   * installable remote pack attaches to. A remote pack is skipped when that exact canon is
	   * already installed or a newer local pack with the same node name exists.
	   */
	  private Vector buildLPTriggerNodesVector(ComponentSelectTreeNode root) {
		lpTriggerNodesVector = new Vector();
		// canonToNodeHash must be filled before listDenySP(HashSet), which looks up nodes in it.
		buildCanonToNodeHash(root);
		DebugLog.println("LPSU> buildLPTriggerNodesVector");
		Vector retVector = new Vector();
		buildLocalHash();
		buildLocalLPHash();
		if(remoteProducts == null) remoteProducts = ipp.getRemoteProducts();
		// do not want duplicates
		HashSet lpCanonSet = new HashSet();
		ComponentSelectTreeNode rootNode = root;
		for(int i = 0; i < remoteProducts.length; i++) {
			String canonName = remoteProducts[i];
			DebugLog.println("LPSU> Examine " + canonName);
			if(ipp.productIsLanguagePackType(canonName)) {
				Locale loc = getLanguagePackLocale(canonName);
				if (loc == null) continue;
				DebugLog.println("LPSU> Examine " + canonName + " is language pack");
				// if this local product is already current then skip it
				String localCanon = (String) localHash.get(ipp.getNodeName(canonName));
				if ((localCanon != null) && (localCanon.equals(canonName))) {
					continue;
				}
				localCanon = (String) localLPHash.get(ipp.getNodeName(canonName));
				if ((localCanon != null) &&
					// skip it if the locally installed language pack is a later version
					(compareProductsVersions(localCanon, canonName) == 1)) {
					DebugLog.println("LPSU> Skip " + canonName + " " + localCanon);
					continue;
				}
				DebugLog.println("LPSU> Found lp " + canonName + " that could be installed");
				// Both remote and local products can trigger a pack.
				listInstallableLP(lpCanonSet, remoteProducts, canonName);
				listInstallableLP(lpCanonSet, localProducts, canonName);
			}
		}
		// record the service packs that target the trigger components
		listDenySP(lpCanonSet);
		// now go through the full tree. ONLY select those nodes whose products
		// will be triggering the language pack panel.
		Enumeration e = rootNode.depthFirstEnumeration();
		while (e.hasMoreElements()){
		    ComponentSelectTreeNode cNode = (ComponentSelectTreeNode) e.nextElement();
		    // Unsupported nodes never trigger the panel even if their canon is in the set.
		    if(cNode.isUnsupported()) continue;
		    String canonName = cNode.getCanonName();


		    if ((canonName!=null)&&lpCanonSet.contains(canonName)) {
				DebugLog.println("LPSU> Add node "+cNode+" to the vector of nodes that trigger lp panel");
				lpTriggerNodesVector.add(cNode);
		    }		    
		}
		return retVector;
	}

	/**
	 * Depth-first order decides duplicates: a later node with the same canon replaces an earlier
	 * one.
	 */
	private void buildCanonToNodeHash(ComponentSelectTreeNode root) {
		canonToNodeHash = new Hashtable();
		ComponentSelectTreeNode node = root;
		Enumeration e = node.depthFirstEnumeration();
		while(e.hasMoreElements()) {
			ComponentSelectTreeNode cNode = (ComponentSelectTreeNode) e.nextElement();
			String canonName = cNode.getCanonName();
			if (canonName == null) continue;
			canonToNodeHash.put(canonName, cNode);
		}
	}

	// make sure that the version number matches as well as the component name
	// there may be two product with the same name but different targets
	private void listInstallableLP(HashSet lpCanonSet, String[] products, String lp) {
		String lpVersion = build3Version(lp);
		if(products == null) return;
		String[] comps = ipp.getTargetDependProducts(products, lp, "attachedToRegexp", "attachedToVersionRegexp");
		if(comps == null) {
			DebugLog.println("LPSU> no remote or local comps trigger this language pack");
			return;
		}
		for(int j = 0; j < comps.length; j++) {
			DebugLog.println("LPSU> maybe add " + comps[j] + " as a trigger for this lp");
			// compute derived version for component
			String compVersion = build3Version(comps[j]);
			String versionProp = ipp.getProp(lp, "attachedToVersionRegexp");
			// this language pack has no version prop
			// the only way that it can attach is if the version numbers of the lp and the component match
			if((versionProp == null) || (versionProp.equals(""))) {
				if(lpVersion.equals(compVersion)) {
					DebugLog.println("LPSU> attachedToVersionRegexp is not set");
					DebugLog.println("LPSU> ADD " + comps[j] + " as a trigger for this lp " + lpVersion + " vs " + compVersion);
					lpCanonSet.add(comps[j]);
				} else {
					DebugLog.println("LPSU> #1 DO NOT ADD " + comps[j] + " as a trigger for this lp " + lpVersion + " vs " + compVersion);
				}
			} else {
				DebugLog.println("LPSU> ADD " + comps[j] + " as a trigger for this lp " + lpVersion + " vs " + compVersion + " with compVersion rule " + compVersion);
				lpCanonSet.add(comps[j]);
			}
		}
	}

	/**
	 * For each component, records which service packs target it: packs from enabledRemoteProducts
	 * are checked against remote products and local ones against local products. The hashes are
	 * created lazily and never cleared, so entries accumulate across calls.
	 */
	private void listDenySP(String[] scanProducts){

	    if (scanProducts == null) return;
	    if (denySPHash == null){
		    denySPHash = new Hashtable();
	    }
	    if (spProdHash == null){
		    spProdHash = new Hashtable();
	    }
	    for (int i=0;i<scanProducts.length; i++){
			String comp = scanProducts[i];
			DebugLog.println("LPSU> listDenySP on " + comp);
			// enabledRemoteProducts is null outside the installer, so only local service packs are
			// considered there.
			listDenySP(enabledRemoteProducts, comp, true);
			listDenySP(localProducts, comp, false);
		}
	}

	private void listDenySP(String[] products, String comp,boolean remoteScan){
	    if (products == null) return;

	    for (int i=0;i<products.length;i++){
			String sp = products[i];

			if (ipp.productIsServicePack(sp)) {
			    String[] scanProducts;
			    if (remoteScan){
					scanProducts=remoteProducts;
			    }
			    else {
					scanProducts=localProducts;
			    }
			    // Service pack targets use the attachRegexp and attachVersionRegexp properties,
			    // not the language pack ones.
			    String[] deps = ipp.getTargetDependProducts(scanProducts,sp, "attachRegexp", "attachVersionRegexp");

			    if (deps == null) continue;
				for(int j = 0; j<deps.length; j++){
	    			if (deps[j].equals(comp)){
						Vector compVector = (Vector) denySPHash.get(comp);
						if (compVector == null){
				    		compVector = new Vector();
				    		denySPHash.put(comp, compVector);
						}
						compVector.add(sp);
						// The first component found for a service pack stays in spProdHash.
						if( spProdHash.get(sp)== null){
				    		spProdHash.put(sp, comp);
						}
	    			}
				}
			}
	    }
	}

	/**
	 * Tree-node form of the deny table: each trigger component is checked against every remote
	 * service pack.
	 */
	private void listDenySP(HashSet lpHashSet) {
		if(denySPHash == null) denySPHash = new Hashtable();

		Iterator i = lpHashSet.iterator();
		while(i.hasNext()) {
			String comp = (String) i.next();
			DebugLog.println("LPSU> listDenySP on " + comp);
			listDenySP(comp);
		}
	}

	/**
	 * Compares by node name and records node objects, so canonToNodeHash must already be built. A
	 * service pack or component without a node is skipped.
	 */
	private void listDenySP(String comp) {
		for(int i = 0; i < remoteProducts.length; i++) {
			String sp = remoteProducts[i];

			if (ipp.productIsServicePack(sp)) {
				String[] deps = ipp.getTargetDependProducts(remoteProducts,sp, "attachRegexp", "attachVersionRegexp");
				if (deps == null) {
				    return;
				}
				for (int j=0;j<deps.length;j++){
		    		if (ipp.getNodeName(deps[j]).equals(ipp.getNodeName(comp))){
						DebugLog.println("LPSU> deny Service pack "+sp);
						ComponentSelectTreeNode spNode = (ComponentSelectTreeNode) canonToNodeHash.get(sp);
						if(spNode == null) {
							DebugLog.println("LPSU> Cannot find spNode for sp " + sp);
							continue;
						}
						ComponentSelectTreeNode cNode = (ComponentSelectTreeNode) canonToNodeHash.get(comp);
						if(cNode == null) {
							DebugLog.println("LPSU> Cannot find node for comp " + comp);
							continue;
						}
						Vector compVector = (Vector) denySPHash.get(cNode);
						if (compVector == null){
						    DebugLog.println("LPSU> create new Vector for " + cNode);
						    compVector = new Vector();
						    denySPHash.put(cNode, compVector);
						}
						DebugLog.println("LPSU> add " + spNode + " to deny SP hash");
						compVector.add(spNode);
		    		}
				}
	    	}
		}
	}

	/**
	 * Joins the first three numeric parts of the version, e.g. parts 7, 1, 2, 5 give "7.1.2".
	 * extractVersionInfo must return at least three entries.
	 */
	private String build3Version(String prod) {
	    String version = ipp.productVersionString(prod, installerAccess.getEncryptionLevel());
	    int [] versionArray = DistManUtils.extractVersionInfo(version);
	    String retString =  Integer.toString(versionArray[0]) + 
		                "." + Integer.toString(versionArray[1]) + 
		                "." + Integer.toString(versionArray[2]);
	    return retString;
	}

	/**
	 * Built once: node name -> local canon, with later products of the same node name replacing
	 * earlier ones; language packs are included.
	 */
	private void buildLocalHash() {
		if(localHash != null) return;
		if(localProducts == null) localProducts = ipp.getLocalProducts();
		localHash = new Hashtable();
		if(localProducts != null) {
			for(int i = 0; i < localProducts.length; i++) {
				String productName = ipp.getNodeName(localProducts[i]);
				ServerLog.println("LPSU> add to localHash: " + productName + "-->" + localProducts[i]);
				localHash.put(productName, localProducts[i]);
			}
		}
	}

	/**
	 * Like localHash but limited to language packs, so buildLPTriggerNodesVector can compare
	 * remote packs with installed packs of the same name.
	 */
	private void buildLocalLPHash() {
		if(localLPHash != null) return; // already built
		if(localProducts == null) localProducts = ipp.getLocalProducts();
		localLPHash = new Hashtable();
		if(localProducts != null) {
			for(int i = 0; i < localProducts.length; i++) {
				if(ipp.productIsLanguagePackType(localProducts[i])) {
					StringBuffer sb = new StringBuffer();
					sb.append("LPSU> add to localHash: ");
					sb.append(ipp.getNodeName(localProducts[i]));
					sb.append(" ==> ");
					sb.append(localProducts[i]);
					ServerLog.println(sb.toString());
					localLPHash.put(ipp.getNodeName(localProducts[i]), localProducts[i]);
				}
			}
		}
	}

  /**
   * Adds in order the entries of addList not already in masterList; does nothing if either list is
   * null.
   */
  private void mergeIntoArrayList(ArrayList masterList, ArrayList addList) {
	if(masterList == null || addList == null) return;
	// just cycle through all array elements in addList and add each to the
	// masterList if it does not already exist in the master list.
	Object[] objects = addList.toArray();
	for(int i = 0; i < objects.length; i++) {
	    if(!masterList.contains(objects[i])) {
			ServerLog.println("LPSU> mergeIntoArrayList: " + objects[i]);
			masterList.add(objects[i]);
	    }
	}
  }

  // find the product that the given language pack attaches to
  public String lpToProduct(String lpCanon) {
	// Local lists are searched first, so an installed product is preferred over a remote one.
	if(lpCanon == null) return null;
	// first check local, then remote product lists
	String prodCanon = lpToProduct(lpCanon, true);
	if(prodCanon != null) return prodCanon;
	return lpToProduct(lpCanon, false);
  }

  /**
   * Returns a product for the first list found that contains the pack; map iteration order decides
   * which list is first. In the local case the localHash canon for that node is returned at once,
   * even if null. In the remote case the first enabled remote product with the node name is
   * returned, otherwise the search goes on.
   */
  private String lpToProduct(String lpCanon, boolean local) {
    HashMap lpHash = languagePackRemoteHash;
    if(local) { lpHash = languagePackLocalHash; }	
    Iterator it1 = lpHash.keySet().iterator();
    while (it1.hasNext()) {
		Locale loc = (Locale) it1.next();
		HashMap locHash = (HashMap) lpHash.get(loc);
		Iterator it2 = locHash.keySet().iterator();
		while (it2.hasNext()) {
			String compNodeName = (String) it2.next();
			ArrayList lp = (ArrayList) locHash.get(compNodeName);
			Object [] lps = lp.toArray();
			for (int i=0;i<lps.length;i++) {
		    	if (lps[i]!=null && lps[i].equals(lpCanon)) {
	    			// return the first product we can find that matches this language pack
	    			String retVal = null;
	    			if (local) {
	    				retVal=(String) localHash.get(compNodeName);
	    				ServerLog.println("LPSU> lpToProduct: local " + lpCanon + 
	    										" matches to product " + retVal);
	    				return retVal;
	    			} else {
	    				if (enabledRemoteProducts != null) {
	    					for(int j = 0; j < enabledRemoteProducts.length; j++) {
	    						String remoteProduct = enabledRemoteProducts[j]; 
	    						if(ipp.getNodeName(remoteProduct).equals(compNodeName)) {
	    							ServerLog.println("LPSU> lpToProduct: remote " + lpCanon + 
    											" matches to product " + remoteProduct);
	    							return remoteProduct;
	    						}
	    					}
	    				}
	    			}
		    	}
			}
		}
    }
    // no product matches this language pack
    return null;
  }

  /**
   * For one locale, keeps the highest-version canon for each pack node name, tracked separately
   * for components in enabledRemoteMap and for all others. Winners from enabled components are
   * always kept, and others only when their pack name has no enabled winner. Example: pack X at
   * 7.1 via an enabled component and 8.0 via a disabled one keeps only 7.1.
   */
  private Set lpFilterSet(Map map, Locale loc) {
	ServerLog.println("LPSU> lpFilterSet called on locale ", loc.toString());
  	HashSet retSet = new HashSet();
  	Map greatestLP1Map = new HashMap();
  	Map greatestVLP1Map = new HashMap();
  	Map greatestLP2Map = new HashMap();
  	Map greatestVLP2Map = new HashMap();
  	Map locMap = new HashMap();

  	locMap = (Map) map.get(loc);
  	// A locale missing from the map gives an empty set.
  	if(locMap == null) return retSet;
  	Iterator i1 = locMap.keySet().iterator();
	while (i1.hasNext()){
		String compName = (String) i1.next();
		List lpList = (List) locMap.get(compName);
		if(lpList == null) continue;
		ServerLog.println("LPSU> lpFilterSet: component " + compName + " has " + lpList.size() + " language packs");
		Iterator i2 = lpList.iterator();
		while (i2.hasNext()) {
			String lpCanon = (String) i2.next();
			String lpName = ipp.getNodeName(lpCanon);
			String lpVersion = ipp.productVersionString(lpCanon, installerAccess.getEncryptionLevel());
			ServerLog.println("LPSU> lpFilterSet: for locale ", loc.toString(),
									" and product ", compName, " look at LP ", lpCanon);
			String enabledProduct = (String) enabledRemoteMap.get(compName);
			Map greatestLPMap = null;
			Map greatestVLPMap = null;
			if(enabledProduct != null) {
				ServerLog.println("LPSU> lpFilterSet: product ", compName, " is enabled");
				greatestLPMap = greatestLP1Map;
				greatestVLPMap = greatestVLP1Map;
			} else {
				ServerLog.println("LPSU> lpFilterSet: product ", compName, " is not enabled");
				greatestLPMap = greatestLP2Map;
				greatestVLPMap = greatestVLP2Map;
			}
			// check to see if this is the greatest version we've seen so far based on the lp name
			String existLP = (String) greatestLPMap.get(lpName);
			if(existLP != null) {
				String existLPVersion = (String) greatestVLPMap.get(lpName);
				ServerLog.println("LPSU> lpFilterSet, existing LP version ", existLPVersion,
										" current LP version ", lpVersion);
				// On equal versions the first canon seen is kept.
				if(DistManUtils.compareVersions(existLPVersion, lpVersion) >= 0) {
					ServerLog.println("LPSU> lpFilterSet do NOT add");
					continue;
				}
			}
			ServerLog.println("LPSU> lpFilterSet: store for LP ", lpName, " (", lpCanon,
							 ") version ", lpVersion);
			greatestLPMap.put(lpName, lpCanon);
			greatestVLPMap.put(lpName, lpVersion);
		}
    }
    Iterator i = greatestLP1Map.keySet().iterator();
    while(i.hasNext()) {
    	String lpName = (String) i.next();
    	String lpCanon = (String) greatestLP1Map.get(lpName);
    	ServerLog.println("LPSU> lpFilterSet1: add LP ", lpCanon);
    	retSet.add(lpCanon);
    }
    Iterator i2 = greatestLP2Map.keySet().iterator();
    while(i2.hasNext()) {
    	String lpName = (String) i2.next();
    	String lpCanon = (String) greatestLP2Map.get(lpName);
    	if(greatestLP1Map.get(lpName) != null) {
    		// there is already an entry triggered by an enabled product so do not
    		// add the lp triggered by a product that is not enabled
    		ServerLog.println("LPSU> lpFilterSet2: do NOT add LP ", lpCanon);
    		continue;
    	}
    	ServerLog.println("LPSU> lpFilterSet2: add LP ", lpCanon);
    	retSet.add(lpCanon);
    }
    return retSet;
  }

  /**
   * For each locale, replaces every component's list with a new list holding only the canons that
   * lpFilterSet kept. An older version of a pack is therefore dropped even from a component list
   * where it was the only version.
   */
  private void chooseLatestVersions(HashMap map) {
  	if (map == null){
	    	return; 
	}	
	ServerLog.println("LPSU> chooseLatestVersions");
	Iterator i1 = map.keySet().iterator();
	while(i1.hasNext()) {
		Locale loc = (Locale) i1.next();
		Set lpSet = lpFilterSet(map, loc);
		Map prodMap = (Map) map.get(loc);
		Iterator i2 = prodMap.keySet().iterator();
		while(i2.hasNext()) {
			String prodName = (String) i2.next();
			ArrayList replaceList = new ArrayList();
			List currentList = (List) prodMap.get(prodName);
			Iterator i3 = currentList.iterator();
			while(i3.hasNext()) {
				String lpCanon = (String) i3.next();
				if(!lpSet.contains(lpCanon)) {
					ServerLog.println("LSU> chooseLatestVersions remove LP ", lpCanon);
					continue;
				}
				ServerLog.println("LSU> chooseLatestVersions preserve LP ", lpCanon);
				replaceList.add(lpCanon);
			}
			// Putting a new value under an existing key does not change the key set, so the
			// running keySet iteration stays valid.
			prodMap.put(prodName, replaceList);
		}
	}
  }
}
