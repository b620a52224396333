/*
 * Builds a Swing demo window that shows one of several check-box trees made of CBTreeNode objects,
 * linked as exclusive chains, sync groups and dependency pairs, in a JTree. init creates and
 * centres the frame and then calls initTest with the first tree and removeAll true, which also
 * puts the combo box on the panel. Later combo box choices call initTest with removeAll false,
 * which swaps only the scroll pane. Each initTestNNodes method returns a fresh root, and every
 * link between nodes is built by hand on both sides. The fields topPanel, pane, testComboBox,
 * model and tree are the state these methods share.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DMPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Random;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;

/**
 * Class CBTest
 * Demonstrates the capabilities of the CheckBoxTree.
 */

public class CBTest {

    /**
     * Created in init; initTest calls validate on its content pane and adds to topPanel, so
     * initTest must not run before init has set both.
     */
    protected JFrame mainFrame = null;
    protected DMPanel topPanel;
    /**
     * Holds the scroll pane of the tree now shown, so that a later initTest call can remove it
     * before adding the new one.
     */
    protected JScrollPane pane;
    protected JComboBox testComboBox;
    protected CBTreeModel model;
    protected JTree tree;
    
    public void init() {
        // create mainFrame, which will be window
        this.mainFrame = new JFrame();
        
        // This will set the dimensions of this window
        mainFrame.setSize(640, 480);
        
        // Here we center the mainFrame on the screen
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        Dimension windowSize = mainFrame.getSize();
        // Centres the window, for example a 1024x768 screen and a 640x480 window give (192, 144);
        // on a screen narrower than the window, such as 600 wide, the x position would be -20 and
        // is clamped to 0 below.
        int winPosX = (screenSize.width - windowSize.width) / 2;
        int winPosY = (screenSize.height - windowSize.height) / 2;
        if(winPosX < 0) {
            winPosX = 0;
        }
        if(winPosY < 0) {
            winPosY = 0;
        }
        mainFrame.setLocation(winPosX, winPosY);
        
        // get the content pane that we can add stuff to
        Container contentPane = mainFrame.getContentPane();
        
        // create the top level panel that we will add JComboBox and scrollPane to
        topPanel = new DMPanel();
        
        // add the top level panel to the contentPane
        contentPane.add(topPanel, BorderLayout.CENTER);
        
        // set layout for top level panel
        topPanel.setLayout(new BorderLayout());
        
        // Passing true makes initTest create the combo box and clear the panel first, so the first
        // test tree is on screen at start-up.
        initTest(initTest1Nodes(), true);
       
        mainFrame.show(); 
    }
    
    public JComboBox createComboBox() {
        // The order of these labels must match the switch in ComboListener: indexes 0 to 5 build
        // tests 1 to 6 and index 6 exits.
        String[] tests = {
            "1) Simple Test",
            "2) Simple Dependency Test",
            "3) Simple Exclusive Test",
            "4) Multiple Level Dependency Test",
            "5) Mixed Dependency/Exclusive Test",
            "6) Big randomly generated tree",
            "Exit"
        };
        
        this.testComboBox = new JComboBox(tests);
        this.testComboBox.addActionListener(new ComboListener());
        return this.testComboBox;
    }
    
    public class ComboListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Ignores events that arrive before the combo box field has been set.
            if(CBTest.this.testComboBox == null) {
                return;
            }
            // An index of -1 means nothing is selected, so there is nothing to build.
            int i = CBTest.this.testComboBox.getSelectedIndex();
            if(i < 0) {
                return;
            }
            switch(i) {
                case 0: {
                    // False keeps the combo box on the panel and replaces only the old scroll pane
                    // with a new tree.
                    CBTest.this.initTest(CBTest.this.initTest1Nodes(), false);
                    break;
                }
                case 1: {
                    CBTest.this.initTest(CBTest.this.initTest2Nodes(), false);
                    break;
                }
                case 2: {
                    CBTest.this.initTest(CBTest.this.initTest3Nodes(), false);
                    break;
                }
                case 3: {
                    CBTest.this.initTest(CBTest.this.initTest4Nodes(), false);
                    break;
                }
                case 4: {
                    CBTest.this.initTest(CBTest.this.initTest5Nodes(), false);
                    break;
                }
                case 5: {
                    CBTest.this.initTest(CBTest.this.initTest6Nodes(), false);
                    break;
                }
                case 6: {
                    // System.exit does not return normally, so the break is not reached when the
                    // exit succeeds.
                    System.exit(0);
                    break;
                }
            }
        }
    }            
    
    public CBTreeNode initTest1Nodes() {
        CBTreeNode defaultRootNode = new CBTreeNode("node 1", "enabled,onlyContainer");
        CBTreeNode node2 = new CBTreeNode("node 2", "enabled,onlyContainer");
        CBTreeNode node3 = new CBTreeNode("node 3", "enabled");
        CBTreeNode node4 = new CBTreeNode("node 4", "enabled,onlyContainer");
        CBTreeNode node5 = new CBTreeNode("node 5", "enabled,onlyContainer");
        CBTreeNode node6 = new CBTreeNode("node 6", "enabled");
        CBTreeNode node7 = new CBTreeNode("node 7 #1", "enabled");
        CBTreeNode node8 = new CBTreeNode("component node", "enabled,onlyContainer");
        CBTreeNode node10 = new CBTreeNode("node 10", "enabled,onlyContainer");
        CBTreeNode node11 = new CBTreeNode("exl 1", "enabled");
        CBTreeNode node12 = new CBTreeNode("exl 2", "enabled");
		CBTreeNode node13 = new CBTreeNode("unsupported node 1", "enabled,unsupported");
		CBTreeNode node14 = new CBTreeNode("unsupported node 2", "enabled,unsupported");
		CBTreeNode node15 = new CBTreeNode("sync node 1", "enabled");
		CBTreeNode node16 = new CBTreeNode("sync link 2", "enabled");
		CBTreeNode node17 = new CBTreeNode("sync link 3", "enabled");
		
        // Exclusive pair: each node holds its own link pointing at the other, with a null prev on
        // the first and a null next on the last; fellowLinksNodes walks prev until it is null and
        // then next until it is null, so these ends bound the chain.
        CBExclusiveLink link1 = new CBExclusiveLink(node11, null, node12);
        node11.addExclusiveLink(link1);
        CBExclusiveLink link2 = new CBExclusiveLink(node12, node11, null);
        node12.addExclusiveLink(link2);

        node10.insert(node11, 0);
        node10.insert(node12, 1);

        // Three-node sync chain 15, 16, 17: CBSyncLink.toggleNode walks fellowSyncNodes(true) from
        // any member, so toggling one of these nodes reaches all three.
        CBSyncLink link3 = new CBSyncLink(node15, null, node16);
        CBSyncLink link4 = new CBSyncLink(node16, node15, node17);
        CBSyncLink link5 = new CBSyncLink(node17, node16, null);
        node15.addSyncLink(link3);
        node16.addSyncLink(link4);
        node17.addSyncLink(link5);
        
        defaultRootNode.insert(node2, 0);
        defaultRootNode.insert(node4, 1);
        node2.insert(node3, 0);
        node2.insert(node10, 1);
        node4.insert(node5, 0);
        node5.insert(node6, 0);
        node5.insert(node7, 1);
        node5.insert(node8, 2);

		// Unlike insert with an index, add appends as the last child; node15 sits under node2
		// while node16 and node17 sit under the root, so one sync group spans two branches.
		defaultRootNode.add(node13);
		defaultRootNode.add(node14);
		node2.add(node15);
		defaultRootNode.add(node16);
		defaultRootNode.add(node17);
        return defaultRootNode;
    }
    
    public CBTreeNode initTest2Nodes() {
        CBTreeNode defaultRootNode = new CBTreeNode("root node", false, true, false, true);
        CBTreeNode node1 = new CBTreeNode("node 1", false, true, false, true);
        CBTreeNode node2 = new CBTreeNode("node 2", false, true, false, true);
        defaultRootNode.insert(node1, 0);
        defaultRootNode.insert(node2, 1);
        CBTreeNode node3 = new CBTreeNode("depend source", false, true, false, false);
        CBTreeNode node4 = new CBTreeNode("depend target 1", false, true, false, false);
        CBTreeNode node5 = new CBTreeNode("depend target 2", false, true, false, false);
        node1.insert(node3, 0);
        node2.insert(node4, 0);
        node2.insert(node5, 1);
        // l1 is used only for the clearVectorHashes call before the links below are built; it is
        // never attached to a node.
        CBDependencyLink l1 = new CBDependencyLink();
        l1.clearVectorHashes();
        // Each link takes the previous link's nextGroupNo, so the links to node4 and node5 get
        // different group numbers; n6_8 and n6_9 below instead reuse n6_7.getGroupNo(), so node6's
        // three links share one group.
        CBDependencyLink l1_0 = new CBDependencyLink(node3, true, 0, node4);
        CBDependencyLink l1_1 = new CBDependencyLink(node3, true, l1_0.nextGroupNo(), node5);
    
        // Links built with true run from the depending node to its target, and each has a matching
        // false link on the target pointing back to the source.
        CBDependencyLink l3_0 = new CBDependencyLink(node4, false, l1_1.nextGroupNo(), node3);
        CBDependencyLink l3_1 = new CBDependencyLink(node5, false, l3_0.nextGroupNo(), node3);
    
        node3.addDependencyLink(l1_0);
        node3.addDependencyLink(l1_1);
    
        node4.addDependencyLink(l3_0);
        node5.addDependencyLink(l3_1);
        
        CBTreeNode node6 = new CBTreeNode("node 6 depends on 7,8 or 9", "onlyContainer,enabled");
        CBTreeNode node7 = new CBTreeNode("node 7 #2", "enabled");
        CBTreeNode node8 = new CBTreeNode("node 8", "enabled");
        CBTreeNode node9 = new CBTreeNode("node 9", "enabled");
          
        CBDependencyLink n6_7 = new CBDependencyLink(node6, true, l3_1.nextGroupNo(), node7);
        CBDependencyLink n6_8 = new CBDependencyLink(node6, true, n6_7.getGroupNo(), node8);
        CBDependencyLink n6_9 = new CBDependencyLink(node6, true, n6_7.getGroupNo(), node9);
    
        CBDependencyLink n7_6 = new CBDependencyLink(node7, false, n6_7.nextGroupNo(), node6);
        CBDependencyLink n8_6 = new CBDependencyLink(node8, false, n7_6.getGroupNo(), node6);
        CBDependencyLink n9_6 = new CBDependencyLink(node9, false, n7_6.getGroupNo(), node6);
    
        node6.addDependencyLink(n6_7);
        node6.addDependencyLink(n6_8);
        node6.addDependencyLink(n6_9);
    
        node7.addDependencyLink(n7_6);
        node8.addDependencyLink(n8_6);
        node9.addDependencyLink(n9_6);
    
        defaultRootNode.add(node6);
        defaultRootNode.add(node7);
        defaultRootNode.add(node8);
        defaultRootNode.add(node9);
        return defaultRootNode;
    }
    
    public CBTreeNode initTest3Nodes() {
        CBTreeNode defaultRootNode = new CBTreeNode("root Node", false, true, false, true);
        CBTreeNode node1 = new CBTreeNode("enabled 1", false, true, false, true);
        CBTreeNode node2 = new CBTreeNode("disabled 2", false, false, false, true);
        defaultRootNode.insert(node1, 0);
        defaultRootNode.insert(node2, 1);
        CBTreeNode node3 = new CBTreeNode("disabled exclusive 3", false, false, false, false);
        CBTreeNode node4 = new CBTreeNode("enabled GREATEST exclusive 4", false, true, false, false);
        CBTreeNode node5 = new CBTreeNode("enabled exclusive SYNC 5", false, true, false, false);
        node1.insert(node3, 0);
        node1.insert(node4, 1);
        node1.insert(node5, 2);
        // Three-member exclusive chain 3, 4, 5; node5 is also put in a sync group with node11
        // below, so one node belongs to both kinds of chain.
        CBExclusiveLink link1 = new CBExclusiveLink(node3, null, node4);
        node3.addExclusiveLink(link1);
        CBExclusiveLink link2 = new CBExclusiveLink(node4, node3, node5);
        node4.addExclusiveLink(link2);
        CBExclusiveLink link3 = new CBExclusiveLink(node5, node4, null);
        node5.addExclusiveLink(link3);
        CBTreeNode node6 = new CBTreeNode("disabled 6", false, false, false, false);
        node2.insert(node6, 0);
                
        CBTreeNode node7 = new CBTreeNode("node 7 #3", "enabled,onlyContainer");
        CBTreeNode node8 = new CBTreeNode("node 8", "enabled,onlyContainer");
        CBTreeNode node9 = new CBTreeNode("exclusive 9 greatest -> 10", "enabled");
        CBTreeNode node10 = new CBTreeNode("exclusive 10 -> 9", "enabled");
        defaultRootNode.insert(node7, 2);
        defaultRootNode.insert(node8, 3);
        node7.insert(node9, 0);
        node8.insert(node10, 0);
        
        // Exclusive pair whose members sit under different container parents, node7 and node8.
        CBExclusiveLink link4 = new CBExclusiveLink(node9, null, node10);
        node9.addExclusiveLink(link4);
        CBExclusiveLink link5 = new CBExclusiveLink(node10, node9, null);
        node10.addExclusiveLink(link5);
        CBTreeNode node11 = new CBTreeNode("SYNC with node 5", "enabled");
        CBSyncLink link6 = new CBSyncLink(node5, null, node11);
        CBSyncLink link7 = new CBSyncLink(node11, node5, null);
        node5.addSyncLink(link6);
        node11.addSyncLink(link7);
        defaultRootNode.add(node11);
        return defaultRootNode;
    }
    
    /**
     * Multiple level dependency test: node 4 depends on 5, which depends on 6.
     */
    public CBTreeNode initTest4Nodes() {
        CBTreeNode defaultRootNode = new CBTreeNode("root node", "enabled,onlyContainer");
        CBTreeNode node1 = new CBTreeNode("node 1", "enabled,onlyContainer");
        CBTreeNode node2 = new CBTreeNode("node 2", "enabled,onlyContainer");
        CBTreeNode node3 = new CBTreeNode("node 3", "enabled,onlyContainer");
        CBTreeNode node4 = new CBTreeNode("node 4 depends on 5", "enabled");
        CBTreeNode node5 = new CBTreeNode("node 5 depends on 6", "enabled");
        CBTreeNode node6 = new CBTreeNode("node 6 depended on", "enabled");

        CBDependencyLink factory = new CBDependencyLink();
        factory.clearVectorHashes();

        // A two-level chain node4 to node5 to node6, where every link passes -1 as its group
        // number; node5 holds both a forward link to node6 and a reverse link back to node4.
        CBDependencyLink l1 = new CBDependencyLink(node4, true, -1, node5);
        CBDependencyLink l2 = new CBDependencyLink(node5, true, -1, node6);
        CBDependencyLink l3 = new CBDependencyLink(node6, false, -1, node5);
        CBDependencyLink l4 = new CBDependencyLink(node5, false, -1, node4);
        
        node4.addDependencyLink(l1);
        node5.addDependencyLink(l2);
        node6.addDependencyLink(l3);
        node5.addDependencyLink(l4);

        defaultRootNode.insert(node1, 0);
        defaultRootNode.insert(node2, 1);
        defaultRootNode.insert(node3, 2);
        node1.insert(node4, 0);
        node2.insert(node5, 0);
        node3.insert(node6, 0);
        return defaultRootNode;
    }
    
    /**
     * Mixed exclusive and depend test
     */
    public CBTreeNode initTest5Nodes() {
        CBTreeNode defaultRootNode = new CBTreeNode("root node", "enabled,onlyContainer");
        CBTreeNode node1 = new CBTreeNode("node 1 depends on 2.0", "enabled");
        CBTreeNode node11 = new CBTreeNode("node 1.1 depends on 2.1", "enabled");
        CBTreeNode node2 = new CBTreeNode("node 2.0", "enabled");
        CBTreeNode node3 = new CBTreeNode("node 2.1", "enabled");
        CBTreeNode node4 = new CBTreeNode("node 2.2", "enabled");
        
        // dependency links
        CBDependencyLink factory = new CBDependencyLink();
        // Called before the links below are created, as in initTest2Nodes and initTest4Nodes.
        factory.clearVectorHashes();

        CBDependencyLink l1 = new CBDependencyLink(node1, true, -1, node2);
        CBDependencyLink l3 = new CBDependencyLink(node11, true, -1, node3);
        node1.addDependencyLink(l1);
        node11.addDependencyLink(l3);

        CBDependencyLink l2 = new CBDependencyLink(node2, false, -1, node1);
        CBDependencyLink l4 = new CBDependencyLink(node3, false, -1, node11);
        node2.addDependencyLink(l2);
        node3.addDependencyLink(l4);

        // exclusive links
        CBExclusiveLink exl1 = new CBExclusiveLink(node2, null, node3);
        // node2 and node3 are dependency targets of node1 and node11 and are also members of one
        // exclusive chain 2.0, 2.1, 2.2.
        CBExclusiveLink exl2 = new CBExclusiveLink(node3, node2, node4);
        CBExclusiveLink exl3 = new CBExclusiveLink(node4, node3, null);
        node2.addExclusiveLink(exl1);
        node3.addExclusiveLink(exl2);
        node4.addExclusiveLink(exl3);

        // tree
        defaultRootNode.insert(node1, 0);
        defaultRootNode.insert(node11, 1);
        defaultRootNode.insert(node2, 2);
        defaultRootNode.insert(node3, 3);
        defaultRootNode.insert(node4, 4);
        return defaultRootNode;
    }
    
    /**
     * bigger, randomized tree
     */
    public CBTreeNode initTest6Nodes() {
        CBTreeNode defaultRootNode = new CBTreeNode("root node", "enabled,onlyContainer");
		Vector containerNodes = new Vector();
		Vector componentNodes = new Vector();
		containerNodes.add(defaultRootNode);
		CBTreeNode lastNode = null;
		CBTreeNode node = null;
		int exclusiveCount = 0;
		int exclusiveNodeCount = 0;
		boolean exclusiveMode = false;
		boolean containerNode = false;
		Random r = new Random();
		// Creates 999 nodes, named node 1 to node 999, under a root that starts as the only entry
		// in containerNodes.
		for(int i=1; i<1000; i++) {
			// get a random number
			float f = r.nextFloat();
			node = null;
			// A container node has a 10% chance, but only when no exclusive chain is open or the
			// open one already has more than two members; a container closes any open chain.
			if(f < .1 && (exclusiveCount == 0 || exclusiveCount > 2)) {
				containerNode = true;
				exclusiveMode = false;
				exclusiveCount = 0;
				node = new CBTreeNode("node "+i, "enabled,onlyContainer");
			}
			else {
				containerNode = false;
				node = new CBTreeNode("node "+i, "enabled");
			}
			// An open chain with more than two members has a 20% chance of closing at each
			// component node. Together with the rule above, a chain is never closed with fewer
			// than three members, though one may stay shorter when the loop ends.
			if(!containerNode && exclusiveMode) {
				f = r.nextFloat();
				if(f < .2 && exclusiveCount > 2) {
					exclusiveCount = 0;
					exclusiveMode = false;
				}
			}
			// A component node outside a chain opens a new chain with a 25% chance;
			// exclusiveNodeCount numbers the chains for the labels. This can run just after a
			// chain closed above, starting the next chain at once with exclusiveCount 0.
			if(!containerNode && !exclusiveMode) {
				f = r.nextFloat();
				if(f < .25) {
					exclusiveNodeCount++;
					exclusiveMode = true;
				}
			}
			if(exclusiveMode) {
				// When exclusiveCount is above 0, lastNode is the previous chain member, because
				// containers and closings both reset the count. So its link gets this node as
				// next, and its label gets an arrow, for example "node 5 (EXC #2)" becomes "node 5
				// (EXC #2)->node 6". This node's own suffix is added only afterwards.
				CBExclusiveLink l = new CBExclusiveLink(node, exclusiveCount == 0 ? null : lastNode, null);
				if(exclusiveCount > 0) {
					CBExclusiveLink l2 = lastNode.getExclusiveLink(0);
					lastNode.setDisplayString(lastNode.getDisplayString()+"->"+node.getDisplayString());
					l2.setNextNode(node);
				}
				node.addExclusiveLink(l);
				node.setDisplayString(node.getDisplayString()+" (EXC #"+exclusiveNodeCount+")");
				exclusiveCount++;
			}
			CBTreeNode parent = null;
			// Nodes outside a chain get a random container as parent. Chain members go under the
			// newest container 95% of the time, so a chain mostly stays under one parent.
			if((exclusiveMode && r.nextFloat() < .05)
				|| !exclusiveMode) {
				// get random parent node
				parent = (CBTreeNode)containerNodes.elementAt(r.nextInt(containerNodes.size()));
			}
			else { // use the last container node as parent in exclusive mode
				parent = (CBTreeNode)containerNodes.elementAt(containerNodes.size()-1);// last container node
			}
			// Inserting at getChildCount() appends the node as the last child.
			parent.insert(node, parent.getChildCount());
			if(containerNode) {
				containerNodes.add(node);
			}
			else {
				componentNodes.add(node);
			}
			lastNode = node;
		}
		return defaultRootNode;
	}
    
    /**
     * Creates a tree model from rootNode, and also creates the JTree
     * component. The tree will then be added to our top panel.
     *
     * @param rootNode the root of the tree to create
     * @param removeAll if true the tree panel will be cleared and the combobox will be added. Use true if called from init()
     */
    public void initTest(CBTreeNode rootNode, boolean removeAll) {
        // The first branch rebuilds the whole panel with a new combo box. The second removes only
        // the previous scroll pane, which is null before any tree has been shown.
        if(removeAll) {
            testComboBox = createComboBox();
            testComboBox.addActionListener(new ComboListener());
            topPanel.removeAll();
            topPanel.add(testComboBox, BorderLayout.NORTH);
        }
        else if(pane != null) {
            topPanel.remove(pane);
        }
        // A new model and JTree are built for each call. The old ones are dropped with the scroll
        // pane removed above.
        model = new CBTreeModel(rootNode);

        // use our new model
        tree = new JTree(model);

        // this disables folder open/close on node click
        // so we can safely use single clicks for selection
        tree.setToggleClickCount(0);

        // Add mouse listener
        CBTreeMouseListener mL = new CBTreeMouseListener();
        // One listener object receives both click and motion events from the tree.
        tree.addMouseListener(mL);
        tree.addMouseMotionListener(mL);

        // this is the renderer which displays the nodes with check boxes
        tree.setCellRenderer(new CBTreeCellRenderer());

        pane = new JScrollPane(tree);
        // The new scroll pane takes the centre of topPanel, and pane keeps it for removal on the
        // next call.
        topPanel.add(pane, BorderLayout.CENTER);
        
        // Without validate, the swapped components would not be laid out in a window that is
        // already showing.
        mainFrame.getContentPane().validate();
    }

    /**
     * Entry point for the viewer.
     * @param argv command line arguments (ignored)
     */
    public static void main(String[] argv) {
        // Builds the window and shows the first test tree. The window stays open until Exit is
        // chosen.
        CBTest tester = new CBTest();
        tester.init();
    }
}
