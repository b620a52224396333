package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/*
This class holds the information about the personas and does most of the work of determining if something is a real persona and what its relationship is to the checked items in the tree.

Here is a brief description of how the properties work:

There is a personas property in product.props.  It contains a list of all personas in this file (0 or more).

There are various properties that are subordinate to personas.  They are used by the personas code:

personas/<i>persona</i>/label - displayable name for this persona
personas/<i>persona</i>/level - level indicator for preference order if <i>persona</i> exists in more than one product
personas/<i>persona</i>/requiredRegexp - regular expressions matching the components that satisfy the required components of this persona
personas/<i>persona</i>/requiresVersionRegexp - regular expressions for the versions that correspond to requiredRegexp
personas/<i>persona</i>/optionalRegexp - regular expressions matching the components that satisfy the optional components of this persona
personas/<i>persona</i>/optionalVersionRegexp - regular expressions for the versions that correspond to optionalRegexp

Notes:

	- In the case of overlapping persona names between products we use the product with the numerically greater value for ${personas/<i>persona</i>/level}.
*/

public class PersonasHelper {
	
	protected InstallerProductProps ipp=null;
	protected String remoteProducts[], localProducts[];

	protected IInstallerAccess installerAccess;

	// persona name (string) - the node associated with the persona
	protected Hashtable personasHash;
	// canonname (string) - the node associated with the canonname
	protected Hashtable canonHash;
	// persona name (string) - persona level (Integer)
	protected Hashtable levelHash;
	// persona name (string) - (vector of [vector of node objects]) 
	protected Hashtable reqCompHash;
	// persona name (string) - (vector of [vector of node objects]) 
	protected Hashtable optCompHash;

	protected ComponentSelectTreeNode rootNode;
	protected ComponentSelectTreeModel model;

	public PersonasHelper(IInstallerAccess installerAccess, ComponentSelectTreeModel model) {

		DebugLog.println("PH> init PersonasHelper");

		this.installerAccess = installerAccess;
		this.model = model;

		ipp=installerAccess.getInstallerProductProps();
		remoteProducts=ipp.getRemoteProducts();
		localProducts=ipp.getLocalProducts();

		initPersonas();
	}

	// get the personas level property for a product
	public int personaLevel(String product, String persona) {
		String propName = "personas" + "/" + persona + "/" + "level"; 
		String prop = ipp.getProp(product, propName);
		// A missing or non-numeric level reads as 0, so it ties with an explicit level of 0.
		if (prop != null) {
			try {
				return Integer.parseInt(prop);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	// get a persona specific property (the node must be the right node for this persona)
	public String personaProp(ComponentSelectTreeNode node, String persona, String propName) {
		// Null is returned for a null node or a node without a canon name.
		if (node == null) {return null;}
		String canonName = node.getCanonName();
	
		if (canonName == null) {return null;}
		return personaProp(canonName, persona, propName);
	}

	// get a persona specific property of a product
	public String personaProp(String product, String persona, String propName) {
		propName="personas" + "/" + persona + "/" + propName; 
		return ipp.getProp(product, propName);
	}

	// pull out the personas property from a product and qualify that each of the personas in the list has the required properties
	public Vector extractPersonas(String product) {
		Vector retVector=new Vector();

		String personasProp = ipp.getProp(product, "personas");

		// Null means the product declares no personas. An empty Vector means the property was
		// present but listed none.
		if (personasProp == null) {return null;}

		DebugLog.println("PH> " + product + " has a personas property");

		// if there are standard properties like label and requiredRegexp for this persona then trust the entire persona
		String personas[]=DistManUtils.scalarToArray(personasProp);
		String reqStrings[] = {
			"label",
			"requiredRegexp"
		};

		for (int i=0; i<personas.length; i++) {
			String persona=personas[i];
			for (int j=0; j<reqStrings.length; j++) {
				String propName = "personas" + "/" + persona + "/" + reqStrings[j]; 
				String prop=ipp.getProp(product, propName);
				if (prop == null) {
					DebugLog.println("PH> Rejecting personas for component " + product + " because the required property " + propName + " is missing");
					// One persona lacking label or requiredRegexp rejects every persona of this
					// product, not just that one.
					return null;
				}
			}

			retVector.add(persona);
		}
		
		return retVector;
	}
	
	/**
	 * This reflects personasHash, so personas dropped by removeBogusPersonas are not listed.
	 */
	public Vector getPersonas() {
		Vector retVector = new Vector();

		Enumeration e = personasHash.keys();
		while(e.hasMoreElements()) {
			String persona = (String)e.nextElement();
			retVector.add(persona);
		}
		return retVector;
	}

	// persona is valid if there is no reason it should not be showed in the display
	public boolean personaValid(String persona) {

		// if persona is not a legitimate persona (in the tree) then don't show it
		Vector reqReqVector=(Vector) reqCompHash.get(persona);
		// An inner vector can be empty only when nothing in the tree matched the corresponding
		// regexp. Any empty required group hides the persona.
		if (reqReqVector == null) {
			// this persona isn't valid 
			DebugLog.println("PH> persona " + persona + " is bogus");
			return false;
		}

		// display this persona only if every required component matches at least one node and none of them is unsupported

		Enumeration e = reqReqVector.elements();
		while(e.hasMoreElements()) {
			//  this is a vector of nodes
			Vector reqVector = (Vector)e.nextElement();
			if(reqVector.isEmpty()) {
				DebugLog.println("PH> persona " + persona + " is missing one of its required components");
				return false;
			}

			// if any of these are unsupported we can't allow this persona
			Iterator iterator = reqVector.iterator();
			while(iterator.hasNext()) {
				ComponentSelectTreeNode node = (ComponentSelectTreeNode)iterator.next();
				// One unsupported match is enough to hide the persona, even if other matches for
				// the same requirement are supported.
				if (node.isUnsupported()) { return false; }
			}
		}

		return true;
	}
	
	// state of a persona: -3 unsupported, -2 reconfigured, -1 installed, 0 unchecked, 1 some checked, 2 all checked
	public int personaState(String persona) {

		// the states of the required components (which take precedence)
		boolean hasUnsupportedReqElement=false;
		boolean hasReconfiguredReqElement=false;
		boolean hasInstalledReqElement=false;

		int numChecked=0;
		int numUnchecked=0;
		int numReqItems=0;
		int numItems=0;

		// Throws if persona has no entry. Only personas that were in personasHash when
		// initPersonas ran have one.
		Vector reqReqVector=(Vector) reqCompHash.get(persona);
		Enumeration e = reqReqVector.elements();
		while(e.hasMoreElements()) {
			//  this is a vector of nodes
			Vector reqVector = (Vector)e.nextElement();
			// we only care if one of these is checked...
			boolean checkedItem=false;
			boolean uncheckedItem=false;
			boolean reconfigItem=false;
			boolean installedItem=false;
			boolean unsupportedItem=false;

			Enumeration e2 = reqVector.elements();
			while(e2.hasMoreElements()) {
				ComponentSelectTreeNode targetNode = (ComponentSelectTreeNode)e2.nextElement();

				// at least one of the components that we've matched to a required component is not supported on this OS
				if (targetNode.isUnsupported()) {
					unsupportedItem=true;
				} else if (targetNode.isEnabled()) {
					if (targetNode.isChecked()) {
						checkedItem=true;
					} else {
						uncheckedItem=true;
					}	
				} else {
					// not enabled...
					if (targetNode.isChecked()) {
						reconfigItem=true;
					} else {
						installedItem=true;
					}	
				}
			}

			// boolean check so if its checked it can't count as installed	
			if (checkedItem) {
				numChecked++;
			} else if (uncheckedItem) {
				numUnchecked++;
			} else if (!uncheckedItem) {
				// something has an installed, reconfigured or unsupported state
				if(reconfigItem) { hasReconfiguredReqElement=true; }
				if(installedItem) { hasInstalledReqElement=true; }
				if(unsupportedItem) { hasUnsupportedReqElement=true; }
			}

			// Every required group counts toward numItems, including fully installed ones. With
			// two required groups (one checked, one installed) and one checked optional group,
			// numChecked=2 and numItems=3, so the state is 1, not 2.
			numReqItems++;
			numItems++;
		}

		// Checked wins over everything. With nothing checked, reconfigured beats installed, which
		// beats unsupported. Installed groups give -1 even when other required groups are merely
		// unchecked.
		if (numChecked == 0) {
			if (hasReconfiguredReqElement) {
				return -2;
			} else if (hasInstalledReqElement) {
				return -1;
			} else if (hasUnsupportedReqElement) {
				return -3;
			}
		}

		Vector optOptVector=(Vector) optCompHash.get(persona);
		Enumeration e1 = optOptVector.elements();
		while(e1.hasMoreElements()) {
			Vector optVector=(Vector)e1.nextElement();
			// we only care if one of these is checked...
			boolean checkedItem=false;
			boolean uncheckedItem=false;

			Enumeration e2 = optVector.elements();
			while(e2.hasMoreElements()) {
				ComponentSelectTreeNode targetNode = (ComponentSelectTreeNode)e2.nextElement();
				// Disabled or unsupported optional nodes are neither checked nor unchecked. Their
				// group still counts toward numItems.
				if (targetNode.isEnabled()) {
					if (targetNode.isChecked()) {
						checkedItem=true;
					} else {
						uncheckedItem=true;
					}	
				}
			}

			if (checkedItem) {
				numChecked++;
			} else if (uncheckedItem) {
				numUnchecked++;
			}

			numItems++;
		}

		if (numChecked == 0) {
			// nothing is checked
			return 0;
		}

		if (numChecked == numItems) {
			return 2;
		}

		// some checked
		return 1;
	}

	// return the nodes that need to be clicked to give the persona its personality.
	public Vector nodesToClick(String persona) {
		return null;
	}
	
	protected void initPersonas() {

		// The instance is not kept. It is only constructed, before populateCompHash calls
		// ServerSideUtils.matchComponents.
		new ServerSideUtils(installerAccess);

		personasHash=new Hashtable();
		canonHash=new Hashtable();
		reqCompHash=new Hashtable();
		optCompHash=new Hashtable();
		levelHash=new Hashtable();

		rootNode=(ComponentSelectTreeNode)model.getRoot();

		// populatePersonas must run first. It fills personasHash, which picks the node each
		// persona's regexps are read from, and canonHash, which populateCompHash uses to turn
		// matched canon names into tree nodes.
		populatePersonas();
		populateCompHash(reqCompHash, "requiredRegexp", "requiresVersionRegexp");
		populateCompHash(optCompHash, "optionalRegexp", "optionalVersionRegexp");
		// This must run last: personaValid reads reqCompHash, which the two calls above fill. It
		// removes entries from personasHash only, so reqCompHash and optCompHash keep entries for
		// removed personas.
		removeBogusPersonas();
	}

	// collect the personas of all nodes in the tree
	protected void populatePersonas() {

		Enumeration e=rootNode.depthFirstEnumeration();
		while(e.hasMoreElements()) {

			ComponentSelectTreeNode cNode=(ComponentSelectTreeNode)e.nextElement();

			if (cNode.getCanonName() == null) { continue; }

			// populate the canonHash for later usage
			canonHash.put(cNode.getCanonName(), cNode);

			Vector personas =  extractPersonas(cNode.getCanonName());

			if (personas != null) {
				DebugLog.println("PH> node has " + Integer.toString(personas.size()) + " personas");
			}

			if((personas!=null) && !personas.isEmpty()) {
				Enumeration e2 = personas.elements();
				while(e2.hasMoreElements()) {
					String persona  = (String)e2.nextElement();
					DebugLog.println("PH> look at persona " + persona + " for component " + cNode.getCanonName());
					ComponentSelectTreeNode storedNode = (ComponentSelectTreeNode)personasHash.get(persona);
					int personaLevel=personaLevel(cNode.getCanonName(), persona);
					if (storedNode == null) {
						// first time a persona has been put in, just put it in
						ServerLog.println("PH> adding in persona " + persona + " it doesn't exist yet"); 
						personasHash.put(persona, cNode);
						levelHash.put(persona, personaLevel);
					}
					// This runs right after a first insert, so the persona is replaced only by a
					// strictly greater level. On ties the node seen first in depth-first order
					// keeps it: levels 2 then 5 give the second node; 5 then 5 keep the first.
					Integer storedLevel = (Integer)levelHash.get(persona);
					// if this persona has a level higher than the stored one then replace the current assignment
					if (storedLevel.intValue() < personaLevel) {
						ServerLog.println("PH> adding in persona " + persona + " it trumps an existing one"); 
						personasHash.put(persona, cNode);
						levelHash.put(persona, new Integer(personaLevel));
					}
				}
			}
		}
	}

	// remove personas that aren't personas
	protected void removeBogusPersonas() {

		Vector removePersonaVector = new Vector();

		Enumeration e = personasHash.keys();
		while(e.hasMoreElements()) {
			String persona = (String)e.nextElement();
			if (personaValid(persona) == false) { 
				DebugLog.println("PH> remove persona " + persona + " it is not valid"); 
				removePersonaVector.add(persona); 
			}
		}

		Enumeration e1 = removePersonaVector.elements();
		while(e1.hasMoreElements()) {
			String persona = (String)e1.nextElement();
			personasHash.remove(persona);
		}
	}

	// build the required and optional component property structures
	protected void populateCompHash(Hashtable compHash, String reqProp, String reqVersionProp) {
		
		Enumeration e = personasHash.keys();
		while(e.hasMoreElements()) {

			String persona = (String)e.nextElement();
			ComponentSelectTreeNode personaNode = (ComponentSelectTreeNode)personasHash.get(persona);
			String canonName = personaNode.getCanonName();

			Vector reqReqVector = (Vector) compHash.get(persona);
			if(reqReqVector == null) {
				reqReqVector = new Vector();
				// The entry is created before the continue below, so every persona gets a vector
				// even when the property is absent. That keeps the lookups in personaState
				// non-null when there are no optionalRegexp. A persona whose requiredRegexp yields
				// no entries gets an empty outer vector and passes personaValid.
				compHash.put(persona, reqReqVector);
			}

			// set up the prop names to be persona specific
			String reqPersonaProp = "personas" + "/" + persona + "/" + reqProp; 
			String reqVersionPersonaProp= "personas" + "/" + persona + "/" + reqVersionProp;

			// Properties come from the node that won the level comparison, not from every product
			// that declares the persona.
			String personaReq = personaProp(personaNode, persona, reqProp);
			String personasReqs[]=DistManUtils.scalarToArray(personaReq);

			if (personasReqs == null) { continue; }

			for (int i=0; i<personasReqs.length; i++) {
				// Index i tells matchComponents which entry of the regexp and version lists to
				// use. One inner vector is added per index, even when empty, so position i in
				// compHash always lines up with regexp i.
				Vector reqCanonVector = 
					ServerSideUtils.matchComponents(
					canonName, 
					localProducts, remoteProducts, 
					reqPersonaProp, reqVersionPersonaProp, i);
				Vector reqVector = new Vector();
				if (reqCanonVector!=null && !reqCanonVector.isEmpty()) {
					Enumeration e2 = reqCanonVector.elements();
					while(e2.hasMoreElements()) {
						// A canon name with no node in the tree is dropped. A group can therefore
						// end up empty even though matchComponents found names.
						ComponentSelectTreeNode targetNode = (ComponentSelectTreeNode)canonHash.get(e2.nextElement());
						// some of the matched components might not have a node in the tree
						if (targetNode != null) { reqVector.add(targetNode); }
					}
					reqReqVector.add(reqVector);
				} else {
					// nothing matches, so an empty vector is added
					reqReqVector.add(reqVector);
				}
			}
		}
	}

	// set the state of the node based on the personaState method
	public void setNodeState(CBTreeNode node, String persona) {
		int state = personaState(persona);

		DebugLog.println("PH> persona state for node " + node + " is " + state);

		boolean checked=true;
		boolean enabled=true;
		boolean partial=false;
		boolean unsupported=false;

		// State 2 keeps the defaults: checked and enabled. Unknown values are treated the same
		// way.
		switch(state) {
			case -3:
				// unsupported
				checked=false;
				unsupported=true;
				break;
			case -2:
				// reconfigured: don't uncheck the node but do gray it out
				enabled=false;
				checked=true;
				break;
			case -1:
				// installed
				enabled=false;
				checked=false;
				break;
			case 0:
				checked=false;
				break;
			case 1:
				partial=true;
				break;
			default:
				break;
		}

		node.setChecked(checked);
		node.setEnabled(enabled);
		node.setPartial(partial);
		node.setUnsupported(unsupported);
	}

	public Vector getReqVector(String persona) { 
		return (Vector) reqCompHash.get(persona);
	}

	public Vector getOptVector(String persona) { 
		return (Vector) optCompHash.get(persona);
	}

	// return the set of unchecked personas
	public Vector uncheckedPersonas() {
		// if any of the required components for a persona aren't checked then it is unchecked
	
		DebugLog.println("PH> uncheckedPersonas");

		return checkedUncheckedPersonas(false);
	}

	public Vector checkedPersonas() {
		DebugLog.println("PH> checkedPersonas");
		return checkedUncheckedPersonas(true);
	}

	public Vector checkedUncheckedPersonas(boolean checked) {
		Vector retVector = new Vector();
		HashSet notChecked = new HashSet();

		Vector personas = getPersonas();

		if ((personas == null) || personas.isEmpty()) {return retVector;}

		Enumeration e = personas.elements();
		while(e.hasMoreElements()) {
			String persona=(String)e.nextElement();	

			// Invalid personas end up in neither the checked nor the unchecked list.
			if (!personaValid(persona)) {
				DebugLog.println("PL> skipping persona " + persona + " missing required components"); 
				continue; 
			}

			Vector reqReqVector=getReqVector(persona);
			Enumeration e2=reqReqVector.elements();
			while(e2.hasMoreElements()) {
				Vector reqVector = (Vector)e2.nextElement();
				boolean reqMet=false;
				// check to ensure that the greatest versions of the node are checked

				Hashtable greatestVersionHash = new Hashtable(); // node name --> greatest version
				Hashtable canonHash = new Hashtable(); // node name --> canon name associated with greatest version
				HashSet enabledSet = new HashSet();
				Enumeration e3=reqVector.elements();
				while(e3.hasMoreElements()) {
					ComponentSelectTreeNode node = (ComponentSelectTreeNode)e3.nextElement();
					String canonName=node.getCanonName();
					String propName = ipp.getNodeName(canonName);	
					String version = ipp.productVersionString(canonName, installerAccess.getEncryptionLevel());
					String existingGreatestVersion = (String) greatestVersionHash.get(propName);
					if (existingGreatestVersion == null 
					|| DistManUtils.compareVersions(version, existingGreatestVersion) > 0) { 
						ServerLog.println("PH> greatest version for " + propName + " is now " + version);
						greatestVersionHash.put(propName, version);
						canonHash.put(propName, canonName);
					} 

					// Enabled, supported and unchecked nodes are not recorded. Every other node
					// (checked, disabled or unsupported) counts as meeting the requirement.
					if (node.isEnabled() && !node.isUnsupported() && !node.isEnabledChecked()) { 
						continue;
					} else {
						// put in the checked canonName (or not enabled node)
						DebugLog.println("PH> requirement met for " + persona + " because node " + node + " is already checked or installed");
						enabledSet.add(canonName);
						continue;
					}
				}

				// if the canonName of the greatest version isn't in the enabled set then the persona isn't installed/checked yet
				reqMet =true;
				// Only the greatest version per node name matters. With versions 1.0 checked and
				// 2.0 unchecked under one node name, the requirement is not met.
				Enumeration keysE = canonHash.keys();
				while(keysE.hasMoreElements()) {
					String propName = (String)keysE.nextElement();
					String greatestVersion = (String) greatestVersionHash.get(propName);
					if (!enabledSet.contains(canonHash.get(propName))) {
						DebugLog.println("PH> for propName " + propName + " the greatest version available is " + greatestVersion + " and that isn't checked");
						reqMet = false;
					}
				}

				if (!reqMet) {
					DebugLog.println("PH> a required component for " + persona + " is not installed or checked yet, add to list"); 
					notChecked.add(persona);
					break;
				}
			} 
	
		}

		if(checked) {
			// if state we want is checked then only include the personas whose requirements are met
			Enumeration e1 = personas.elements();
			while(e1.hasMoreElements()) {
				String persona=(String)e1.nextElement();
				if (!notChecked.contains(persona)) {
					DebugLog.println("PH> a required component for " + persona + " is checked yet, add to CHECKED list"); 
					retVector.add(persona);
				}
			}
		}

		// when we want unchecked then we precisely want the personas whose requirements are not met
		if(!checked) {
			// notChecked is a HashSet, so the unchecked list has no defined order. The checked
			// list follows getPersonas order.
			Iterator i = notChecked.iterator();
			while(i.hasNext()) {
				retVector.add((String)i.next());
			}
		}

		return retVector;
	}

	// iterate over the required and optional component structures and check the appropriate nodes
	public void checkPersona(String persona, boolean check) {
		DebugLog.println("PH> check? " + check + " required component personas for " + persona);
		checkPersona(persona, reqCompHash, check);
		DebugLog.println("PH> check? " + check + " optional component personas for " + persona);
		checkPersona(persona, optCompHash, check);
	}

	// toggle the greatest version node of each component that isn't checked or installed yet (or the checked nodes when check is false)
	protected void checkPersona(String persona, Hashtable compHash, boolean check){

		DebugLog.println("PH> checkPersona (" + check + ")");

		Vector vector = (Vector) compHash.get(persona);
		Enumeration e=vector.elements();
		while(e.hasMoreElements()) {
			Vector v=(Vector)e.nextElement();
			boolean alreadyChecked=!check;
			ComponentSelectTreeNode nodeToCheck=null;
			String nodeVersion=null;
			Hashtable greatestVersionHash = new Hashtable(); // node name --> greatest version
			Hashtable canonHash = new Hashtable(); // node name --> canon name associated with greatest version

			// collect the nodes that are already checked or not enabled
			HashSet enabledSet = new HashSet();
			Enumeration e2=v.elements();
			while(e2.hasMoreElements()) {
				ComponentSelectTreeNode node = (ComponentSelectTreeNode)e2.nextElement();
				String canonName = node.getCanonName();
				String propName = ipp.getNodeName(canonName);	
				String version = ipp.productVersionString(canonName, installerAccess.getEncryptionLevel());
				String existingGreatestVersion = (String) greatestVersionHash.get(propName);
				if (existingGreatestVersion == null 
				|| DistManUtils.compareVersions(version, existingGreatestVersion) > 0) { 
					ServerLog.println("PH> greatest version for " + propName + " is now " + version);
					greatestVersionHash.put(propName, version);
					canonHash.put(propName, canonName);
				} 

				// enabledSet holds the canon names that are disabled or already checked. The
				// greatest version is toggled only if it is not among them.
				if (!node.isEnabled() || node.isEnabledChecked()) {
					enabledSet.add(canonName);
				} else {
					continue;
				}
			}

			Enumeration e3=v.elements();
			while(e3.hasMoreElements()) {
				ComponentSelectTreeNode node = (ComponentSelectTreeNode)e3.nextElement();
				String canonName = node.getCanonName();
				String propName = ipp.getNodeName(canonName);	
				String greatestCanon = (String)canonHash.get(propName);
				// greatestCanon is never null here: the first loop recorded every node name found
				// in v. When checking, only the greatest-version node is toggled, and only if it
				// is enabled and unchecked. When unchecking, every enabled checked node in the
				// group is toggled, whatever its version.
				if (check ? (greatestCanon.equals(canonName) && !enabledSet.contains(canonName)) : (node.isEnabled() && node.isEnabledChecked())) {
					DebugLog.println("PH> toggle Node " + nodeToCheck + " for persona " + persona);
					model.toggleNode(node);
				} 
			}
		}
	}

	public String personaDisplayName(String persona) {
		ComponentSelectTreeNode node = (ComponentSelectTreeNode) personasHash.get(persona);
		// Removed personas are no longer in personasHash, so this returns null for them as well as
		// for unknown names.
		if (node == null) {return null;}
		return ipp.getProductString(node.getCanonName(), "personas" + "/" + persona + "/" + "label");
	}
}
