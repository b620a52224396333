package com.wm.distman.custominstall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductProps;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Enumeration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The links of the check-box tree (dependency, exclusive, sync, alternate),
 * driven on the trees CBTest builds, through a CBTreeModel made as
 * CBTest.initTest makes it (no window), and toggled as CBTreeMouseListener
 * toggles a clicked node.
 */
class CBTreeLinksTest {

	@BeforeAll
	static void headless() {
		// This is set before any tree or model is built, so the Swing classes need no display.
		System.setProperty("java.awt.headless", "true");
	}

	// ------------------------------------------------------------------
	// dependency

	/**
	 * CBTest 2 and 4: ticking a source ticks its targets (through a chain);
	 * unticking a target unticks the source (up the chain), and a target alone
	 * does not tick its source.
	 */
	@Test
	void dependencyTicksTargetsAndUntickingATargetUnticksTheSource() {
		CBTreeNode root = new CBTest().initTest2Nodes();
		CBTreeModel model = new CBTreeModel(root);
		CBTreeNode source = find(root, "depend source");
		CBTreeNode target1 = find(root, "depend target 1");
		CBTreeNode target2 = find(root, "depend target 2");

		// The target is ticked alone first, to show that it does not pull its source in.
		click(model, target2);
		assertTrue(target2.isChecked());
		assertFalse(source.isChecked(), "a target does not tick its source");
		click(model, target2);
		assertFalse(target2.isChecked());

		click(model, source);
		assertTrue(source.isChecked());
		assertTrue(target1.isChecked(), "source ticks target 1");
		assertTrue(target2.isChecked(), "source ticks target 2");

		click(model, target1);
		assertFalse(target1.isChecked());
		assertFalse(source.isChecked(), "unticking a target unticks its source");
		assertTrue(target2.isChecked(), "the other target stays ticked");

		// multiple levels: 4 -> 5 -> 6
		root = new CBTest().initTest4Nodes();
		model = new CBTreeModel(root);
		CBTreeNode n4 = find(root, "node 4 depends on 5");
		CBTreeNode n5 = find(root, "node 5 depends on 6");
		CBTreeNode n6 = find(root, "node 6 depended on");

		click(model, n4);
		assertTrue(n4.isChecked());
		assertTrue(n5.isChecked(), "4 ticks 5");
		assertTrue(n6.isChecked(), "5 ticks 6");

		click(model, n6);
		assertFalse(n6.isChecked());
		assertFalse(n5.isChecked(), "unticking 6 unticks 5");
		assertFalse(n4.isChecked(), "unticking 5 unticks 4");
	}

	/**
	 * CBTest 2, node 6 depends on 7, 8 or 9 (one link group): ticking it ticks
	 * one target only (the first of the group); unticking a target unticks the
	 * source only when no other target of the group is left ticked.
	 */
	@Test
	void dependencyGroupNeedsOneTargetOfTheGroup() {
		CBTreeNode root = new CBTest().initTest2Nodes();
		CBTreeModel model = new CBTreeModel(root);
		CBTreeNode n6 = find(root, "node 6 depends on 7,8 or 9");
		CBTreeNode n7 = find(root, "node 7 #2");
		CBTreeNode n8 = find(root, "node 8");
		CBTreeNode n9 = find(root, "node 9");

		click(model, n6);
		assertTrue(n6.isChecked());
		assertTrue(n7.isChecked(), "the first target of the group is ticked");
		assertFalse(n8.isChecked());
		assertFalse(n9.isChecked());

		// Node 8 is ticked before node 7 is unticked, so the group still has a ticked target.
		click(model, n8);
		assertTrue(n8.isChecked());
		click(model, n7);
		assertFalse(n7.isChecked());
		assertTrue(n6.isChecked(), "node 8 still satisfies node 6");

		click(model, n8);
		assertFalse(n8.isChecked());
		assertFalse(n6.isChecked(), "no target of the group is left");
	}

	// ------------------------------------------------------------------
	// exclusive

	/**
	 * CBTest 1, 5: of an exclusive group only one node stays ticked; the one
	 * ticked last wins, ticking the group's parent ticks one of them, and a
	 * node that depends on the one unticked is unticked with it.
	 */
	@Test
	void exclusiveGroupKeepsOneNodeTicked() {
		CBTreeNode root = new CBTest().initTest1Nodes();
		CBTreeModel model = new CBTreeModel(root);
		CBTreeNode exl1 = find(root, "exl 1");
		CBTreeNode exl2 = find(root, "exl 2");
		CBTreeNode parent = find(root, "node 10");

		click(model, exl1);
		assertTrue(exl1.isChecked());
		assertFalse(exl2.isChecked());

		click(model, exl2);
		assertTrue(exl2.isChecked(), "the node ticked last is ticked");
		assertFalse(exl1.isChecked(), "ticking exl 2 unticks exl 1");

		click(model, exl1);
		assertTrue(exl1.isChecked());
		assertFalse(exl2.isChecked(), "ticking exl 1 unticks exl 2");

		// A fresh tree makes sure the parent is ticked from a state where nothing is ticked.
		root = new CBTest().initTest1Nodes();
		model = new CBTreeModel(root);
		exl1 = find(root, "exl 1");
		exl2 = find(root, "exl 2");
		parent = find(root, "node 10");
		click(model, parent);
		// XOR holds only when exactly one of the two is ticked.
		assertTrue(exl1.isChecked() ^ exl2.isChecked(), "ticking the parent ticks exactly one of the group");

		// mixed with dependencies: 1 -> 2.0, 1.1 -> 2.1, 2.0 | 2.1 | 2.2 exclusive
		root = new CBTest().initTest5Nodes();
		model = new CBTreeModel(root);
		CBTreeNode n1 = find(root, "node 1 depends on 2.0");
		CBTreeNode n11 = find(root, "node 1.1 depends on 2.1");
		CBTreeNode n20 = find(root, "node 2.0");
		CBTreeNode n21 = find(root, "node 2.1");
		CBTreeNode n22 = find(root, "node 2.2");

		click(model, n1);
		assertTrue(n1.isChecked());
		assertTrue(n20.isChecked());

		click(model, n11);
		assertTrue(n11.isChecked());
		assertTrue(n21.isChecked(), "1.1 ticks 2.1");
		assertFalse(n20.isChecked(), "2.1 excludes 2.0");
		assertFalse(n1.isChecked(), "node 1 loses 2.0 and is unticked");
		assertFalse(n22.isChecked());
	}

	// ------------------------------------------------------------------
	// sync

	/**
	 * CBTest 1, sync node 1 / sync link 2 / sync link 3 (in different
	 * subtrees): ticking one ticks all, unticking one unticks all.
	 */
	@Test
	void syncGroupIsTickedAndUntickedTogether() {
		CBTreeNode root = new CBTest().initTest1Nodes();
		CBTreeModel model = new CBTreeModel(root);
		CBTreeNode s1 = find(root, "sync node 1");
		CBTreeNode s2 = find(root, "sync link 2");
		CBTreeNode s3 = find(root, "sync link 3");

		click(model, s1);
		assertTrue(s1.isChecked());
		assertTrue(s2.isChecked(), "sync partner 2 ticked");
		assertTrue(s3.isChecked(), "sync partner 3 ticked");

		click(model, s3);
		assertFalse(s3.isChecked());
		assertFalse(s2.isChecked(), "sync partner 2 unticked");
		assertFalse(s1.isChecked(), "sync partner 1 unticked");

		click(model, s2);
		assertTrue(s1.isChecked() && s2.isChecked() && s3.isChecked(), "ticking the middle one ticks all");
	}

	// ------------------------------------------------------------------
	// alternate

	/**
	 * Alternate links as ComponentSelectTreeBuilder.createAlternateLinks makes
	 * them: a CBAlternateLink from the node to each target, and a reverse uncheck
	 * dependency link on each target. The node keeps them apart from its
	 * dependency/exclusive/sync links. Without installer access (CBTest's model)
	 * and in a silent install the model does not process them: ticking the
	 * node ticks no alternate.
	 */
	@Test
	void alternateLinksAreIgnoredWithoutInstallerAccessOrWhenSilent() {
		CBTreeNode root = alternateTree(2);
		CBTreeNode app = find(root, "app");
		CBTreeNode is = find(root, "IS runtime");
		CBTreeNode msr = find(root, "MSR runtime");

		assertEquals(2, app.getAlternateLinks().size());
		// getLinks counts the two alternate links, yet the dependency, exclusive and sync checks
		// below stay false.
		assertEquals(2, app.getLinks().size());
		assertFalse(app.isDependencyLinks());
		assertFalse(app.isInExclusiveGroup());
		assertFalse(app.isInSyncGroup());
		for (CBAlternateLink link : app.getAlternateLinks()) {
			assertTrue(link.getMyNode() == app);
			assertTrue(link.getTargetNode() == is || link.getTargetNode() == msr);
			assertTrue(app.isAlternateLink(link));
		}
		// The reverse uncheck link sits on the target, not on app.
		assertTrue(is.isDependencyLinks());

		CBTreeModel model = new CBTreeModel(root);
		click(model, app);
		assertTrue(app.isChecked());
		assertFalse(is.isChecked());
		assertFalse(msr.isChecked());

		root = alternateTree(1);
		app = find(root, "app");
		is = find(root, "IS runtime");
		// access(true) makes the install silent, so alternates are not processed.
		model = new CBTreeModel(root, access(true));
		click(model, app);
		assertTrue(app.isChecked());
		assertFalse(is.isChecked(), "no alternate processing in a silent install");
	}

	/**
	 * With installer access (not silent): ticking a node with one alternate
	 * ticks that alternate; with several, a scripted run with
	 * scriptAutoDependencies=true takes the first by tree path; none is added
	 * when an alternate is already ticked. Unticking the chosen alternate
	 * unticks the node (reverse dependency link), and ticking the node again
	 * chooses again.
	 */
	@Test
	void alternateLinkTicksOneAlternate() {
		CBTreeNode root = alternateTree(1);
		CBTreeNode app = find(root, "app");
		CBTreeNode is = find(root, "IS runtime");
		CBTreeModel model = new CBTreeModel(root, access(false));

		click(model, app);
		assertTrue(app.isChecked());
		assertTrue(is.isChecked(), "the only alternate is ticked");

		click(model, is);
		assertFalse(is.isChecked());
		assertFalse(app.isChecked(), "unticking the alternate unticks the node");

		click(model, app);
		assertTrue(app.isChecked());
		assertTrue(is.isChecked(), "ticking the node again ticks the alternate again");

		// two alternates, scripted: the first by path ("Integration Server" < "Microservices Runtime")
		root = alternateTree(2);
		app = find(root, "app");
		is = find(root, "IS runtime");
		CBTreeNode msr = find(root, "MSR runtime");
		model = new CBTreeModel(root, access(false));

		click(model, app);
		assertTrue(app.isChecked());
		assertTrue(is.isChecked(), "first alternate by path is ticked");
		assertFalse(msr.isChecked(), "only one alternate is ticked");

		click(model, is);
		assertFalse(app.isChecked(), "no alternate left, the node is unticked");

		// an alternate already ticked: nothing else is added
		root = alternateTree(2);
		app = find(root, "app");
		is = find(root, "IS runtime");
		msr = find(root, "MSR runtime");
		model = new CBTreeModel(root, access(false));
		// MSR is ticked before app, so an alternate already satisfies the node when app is ticked.
		click(model, msr);
		assertTrue(msr.isChecked());
		click(model, app);
		assertTrue(app.isChecked());
		assertTrue(msr.isChecked());
		assertFalse(is.isChecked(), "MSR already satisfies the node");
	}

	// ------------------------------------------------------------------
	// helpers

	/** Toggles node as CBTreeMouseListener.mousePressed does. */
	private static void click(CBTreeModel model, CBTreeNode node) {
		// Toggling comes first, then postProcess, as a mouse click does. Calling only toggleNode
		// would skip the link processing that follows a toggle.
		model.toggleNode(node);
		model.postProcess(node);
	}

	private static CBTreeNode find(CBTreeNode root, String display) {
		Enumeration e = root.depthFirstEnumeration();
		while (e.hasMoreElements()) {
			CBTreeNode node = (CBTreeNode) e.nextElement();
			if (display.equals(node.getDisplayString())) {
				return node;
			}
		}
		// The message names the display string that was not found.
		throw new AssertionError("no node " + display);
	}

	/**
	 * root / Microservices Runtime / MSR runtime, root / Integration Server / IS runtime,
	 * root / Applications / app, app has alternates IS runtime (and MSR runtime), linked as
	 * ComponentSelectTreeBuilder.createAlternateLinks and createDependencyLinks(node,
	 * targetVector, false, false, true) do it for an installer.
	 */
	private static CBTreeNode alternateTree(int alternates) {
		CBTreeNode root = new CBTreeNode("root", "enabled,onlyContainer");
		CBTreeNode msrGroup = new CBTreeNode("Microservices Runtime", "enabled,onlyContainer");
		CBTreeNode isGroup = new CBTreeNode("Integration Server", "enabled,onlyContainer");
		CBTreeNode appGroup = new CBTreeNode("Applications", "enabled,onlyContainer");
		CBTreeNode msr = new CBTreeNode("MSR runtime", "enabled");
		CBTreeNode is = new CBTreeNode("IS runtime", "enabled");
		CBTreeNode app = new CBTreeNode("app", "enabled");
		root.add(msrGroup);
		root.add(isGroup);
		root.add(appGroup);
		msrGroup.add(msr);
		isGroup.add(is);
		appGroup.add(app);

		// With two targets, MSR comes first both in the tree and in the links. The choice of IS
		// below therefore rests on the path names, not on tree or link order.
		CBTreeNode[] targets = alternates == 1 ? new CBTreeNode[] { is } : new CBTreeNode[] { msr, is };
		CBDependencyLink factory = new CBDependencyLink();
		factory.clearVectorHashes();
		// One target gets no group (-1). With two, both reverse links share a group number, so app
		// is unticked only when neither target is left ticked.
		int groupNo = targets.length > 1 ? new CBDependencyLink().nextGroupNo() : -1;
		for (int i = 0; i < targets.length; i++) {
			app.addAlternateLink(new CBAlternateLink(app, true, -1, targets[i]));
			targets[i].addDependencyLink(new CBDependencyLink(targets[i], false, groupNo, app));
		}
		return root;
	}

	/**
	 * The installer access CBTreeModel.toggleNode asks for alternate links:
	 * silent / edit-script mode, the local products, interactive mode and the
	 * scriptAutoDependencies switch. Anything else fails the test.
	 */
	private static IInstallerAccess access(final boolean silent) {
		// Only getLocalProducts is overridden, to return null. Everything else behaves as in the
		// base class.
		final InstallerProductProps ipp = new InstallerProductProps() {
			@Override
			public String[] getLocalProducts() {
				return null;
			}
		};
		InvocationHandler h = new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				// Only these calls are answered. Any other call throws, so the test fails if
				// toggleNode starts asking for more.
				if (name.equals("isSilentInstall")) {
					return silent;
				}
				if (name.equals("isEditScriptInstall") || name.equals("isInteractiveInstall")) {
					return false;
				}
				if (name.equals("getInstallerProductProps")) {
					return ipp;
				}
				// Any other switch name falls through to the exception.
				if (name.equals("getCommandLineSwitch") && "scriptAutoDependencies".equals(args[0])) {
					return "true";
				}
				// Object methods on a proxy also go through the handler. Answering them keeps the
				// stub usable in hash collections and in log messages.
				if (name.equals("hashCode")) {
					return System.identityHashCode(proxy);
				}
				if (name.equals("equals")) {
					return proxy == args[0];
				}
				if (name.equals("toString")) {
					return "stub IInstallerAccess";
				}
				throw new UnsupportedOperationException("stub IInstallerAccess: " + name);
			}
		};
		IInstallerAccess a = (IInstallerAccess) Proxy.newProxyInstance(CBTreeLinksTest.class.getClassLoader(),
				new Class[] { IInstallerAccess.class }, h);
		assertNotNull(a);
		return a;
	}
}
