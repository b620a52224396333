/*
 * Shows a console list of personas built by PersonasModel, then passes every persona named by a
 * node the user left checked to pH.checkPersona with true. The constructor builds the model and
 * caches its persona count and node-to-persona map, and display() relies on both. When the count
 * is zero, display() returns true without showing anything. After applying choices, display()
 * compares the component tree's checkbox state with a snapshot taken beforehand.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

/*
PersonasConsole puts up the personas console and allows the user
to pick personas that they want to enable for this installation.
The components of every persona picked are then checked in the
component tree model.  The personas functionality relies on special
properties that can be set in any product.props.
*/

public class PersonasConsole {

	protected InstallerProductProps ipp;

	protected PersonasHelper pH;
	protected ComponentSelectTreeModel treeModel;
	protected int rowsPerPage;
	protected int startRow=0;
	protected Hashtable checkedItems;	

	protected PersonasModel personasModel;
	protected int numPersonas;
	protected Hashtable personasHash;

	protected IInstallerAccess installerAccess;

	public PersonasConsole(IInstallerAccess installerAccess,
				PersonasHelper pH,
				ComponentSelectTreeModel treeModel,
				int rowsPerPage) {
		DebugLog.println("PC> PC constructor");

		// Returning here leaves every field unset, so numPersonas stays 0 and display() returns
		// true before touching any null field.
		if(pH == null) {
			DebugLog.println("PC> PersonasHelper is null?");
			return;
		}

		this.installerAccess = installerAccess;
		this.treeModel=treeModel;
		this.rowsPerPage=rowsPerPage;
		this.pH=pH;

		checkedItems = new Hashtable();

		CBTreeNode defaultRootNode=new CBTreeNode(msg("ComponentSelectWizardPanel.selectAllButton"), "enabled,onlyContainer");
		personasModel=new PersonasModel(installerAccess, defaultRootNode, pH);
		// personasHash stays null on this path, but display() never reads it because numPersonas
		// is 0.
		if(personasModel.getNumPersonas() == 0) {
			DebugLog.println("PC> No personas to display");
			return;
		}

		numPersonas = personasModel.getNumPersonas();
		personasHash = personasModel.getPersonasHash();
	}

	/*
	Present the Console and check the components of the personas the user picked
	*/

	protected boolean display() {

		if(numPersonas==0) {
			DebugLog.println("PC> No personas to display");
			return true;	
		}

		ComponentSelectTreeConsole cons=new ComponentSelectTreeConsole(installerAccess, personasModel, 10);
		cons.setShowSize(false);
		cons.setAllowReconfigure(false);
		cons.setUnavailableString(msg("Console.enabled"));

		cons.setColumnText(msg("Console.personasHeader"));

		cons.setExtendedLegendString(msg("Console.installPersonasSelectMessageExtended"));
		cons.setLegendString(msg("Console.personasInstallLegend"));
		cons.setLegendString(msg("Console.personasInstallSelectMessage"));
		cons.setShowSearch(false);

		cons.setAllString(msg("ComponentSelectWizardPanel.selectAllButton"));
		cons.setRootNodeString();

		// Checked nodes are applied below whatever value this returns, and that value is passed
		// back unchanged.
		boolean retVal = cons.display();

		CBTreeNode root = (CBTreeNode)personasModel.getRoot();
		// The snapshot must be taken before any persona is applied, or the change test below could
		// not see the difference.
		HashSet oldState = treeModel.getCheckBoxState();

		Enumeration e=root.depthFirstEnumeration();
		while(e.hasMoreElements()) {
			CBTreeNode cNode=(CBTreeNode)e.nextElement();
			DebugLog.println("PC> check node " + cNode);
			// The root is the select-all container, not a persona, so it has no entry in
			// personasHash.
			if (cNode.equals(root)) {continue;}
			if(cNode.isChecked()) {
				// A node's value is one scalar string that scalarToArray splits, so a single node
				// can enable several personas.
				String personas[]=DistManUtils.scalarToArray((String)personasHash.get(cNode));

				for (int i=0; i<personas.length; i++) {
					String persona = personas[i];
					DebugLog.println("PC> node " + cNode + " is checked so activate persona " + persona);
					pH.checkPersona(persona , true);
				}
			}
		}
	
		// An undo entry is recorded only when applying personas actually changed some checkbox.
		if(treeModel.isCheckBoxStateChanged(oldState)){
			treeModel.addUndoState(treeModel.getCheckBoxState());
		}

		return retVal;
	}

	/** shortcut for DistManUtils.msg */
	String msg(String key) {
		return DistManUtils.msg(installerAccess.getResourceBundle(), key);
	}

}
