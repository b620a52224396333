package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Build the Personas Tree model.
 */
public class PersonasModel extends CBTreeModel {

    protected Hashtable personasHash;
    protected Hashtable checkHash;
    protected int numPersonas;
    protected CBTreeNode root;
    
    /**
     * Constructor.
     */
    public PersonasModel(CBTreeNode root) {
        super(root);
        this.root = root;
    }

    /**
     * Constructor
     */
    public PersonasModel(
        IInstallerAccess installerAccess,
        CBTreeNode root,
        PersonasHelper pH) {

        super(root, installerAccess);
        this.root = root;

        Vector uncheckedPersonas = pH.uncheckedPersonas();
        Vector checkedPersonas = pH.checkedPersonas();

        // nodes are only built if there is at least one checked or
        // unchecked persona
        personasHash = new Hashtable();
        checkHash = new Hashtable();
        numPersonas = 0;
        if ((uncheckedPersonas != null && !uncheckedPersonas.isEmpty()) ||
            (checkedPersonas != null && !checkedPersonas.isEmpty())) {

            // need to preserve the order!
            int index = 0;
            Enumeration e = null;
            Vector personasVector = null;
            // we need to do both sets of personas at once, as we're actually
            // building a single set of nodes that will hold both
            // checked/unchecked personas

            // make sure that for each persona we do NOT create more nodes than
            // needed, need to cross check against the ones that we've created
            // already
            Hashtable nameToNodeHash = new Hashtable();

            // first, pass thru the unchecked personas,
            // then pass thru the checked personas
            for (int i=0; i<2; i++) {
                if (i == 0) {
                    personasVector = uncheckedPersonas;
                    DebugLog.println("PM> doing unchecked personas");
                }
                else {
                    personasVector = checkedPersonas;
                    DebugLog.println("PM> doing checked personas");
                }

                if (personasVector == null) {
                    continue;
                }

                // and loop thru
                e = personasVector.elements();

                while (e.hasMoreElements()) {
                    String persona = (String)e.nextElement();

                    // get the "friendly" name
                    String displayName = pH.personaDisplayName(persona);

                    // see if we already created this node
                    CBTreeNode node = (CBTreeNode)nameToNodeHash.get(displayName);

                    if (node == null) {

                        // haven't seen this one yet. create the new node
                        node = new CBTreeNode(pH.personaDisplayName(persona),
                                              "enabled");

                        // remember:
                        nameToNodeHash.put(displayName, node);

                        root.insert(node, index);
                        index++;
                    }

                    DebugLog.println("PM> link persona " + persona + " to node " + node);

                    // remember which persona will be linked to a single node
                    String existingLink = (String)personasHash.get(node);
                    if (existingLink == null) {
                        personasHash.put(node, persona);
                    }
                    else {
                        // if already exists, add to the existing
                        // linkage, so this is like List<persona> per node
                        personasHash.put(node,
                            DistManUtils.addToScalar(existingLink, persona));
                    }

                    // remember that we haven't checked it yet
                    checkHash.put(node, new Boolean(false));
                }	    
            }
            
            // keep track of the number added
            numPersonas = index;
            
            sortNodes();
        }
    }
    
    /**
     * return number of personas in this model
     */
    public int getNumPersonas() {
        DebugLog.println("PM> return " + numPersonas + " num personas");
        return numPersonas;
    }

    public Hashtable getPersonasHash() {
        return personasHash;
    }

    /**
     * compare personas by name
     */
    public java.util.Comparator nodeComparator() {
        
        DebugLog.println("CBTM> DEFAULT");
        
        return new ByNameComparator();
    }
    
    public class ByNameComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            // case-insensitive comparison of display names
            String s1 = ((CBTreeNode)o1).getDisplayString();
            String s2 = ((CBTreeNode)o2).getDisplayString();
            return s1.compareToIgnoreCase(s2);
        }
    }
    
}

// EOF
