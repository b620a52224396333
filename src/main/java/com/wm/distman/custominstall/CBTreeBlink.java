package com.wm.distman.custominstall;

import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DebugLog;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * Class CBTreeBlink is meant to run as a separate thread so that when you call
 * <code>addBlinkNode</code> it will start to blink. Blinking occurs by changing
 * the highlighting of the node to selected color and then turning it back off.
 */
public class CBTreeBlink extends Thread {

    /** the underlying tree */
    protected JTree tree;

    /** Hashtable used to store nodes and their blink count */
    protected Hashtable blinkHash;

    /** label whose text is cleared when blinking is done */
    private DMLabel infoText;

    /* blink time in msec */
    public static final int BLINK_MSEC = 500;

    /* Number of times we blink */
    public static final int NUM_BLINKS = 20;

    /**
     * Creates a CBTreeBlink instance to make nodes blink.
     *
     * @param tree
     *            the CBTree with which this listener is associated
     */
    public CBTreeBlink(JTree tree) {
        this.tree = tree;

        // maps from nodes (CBTreeNode) to the number of times we blink them
        blinkHash = new Hashtable();
    }

    /**
     * Creates a CBTreeBlink instance to make nodes blink.
     *
     * @param tree
     *            the CBTree with which this listener is associated
     * @param infoText
     *            the label cleared when blinking is done
     */
    public CBTreeBlink(JTree tree, DMLabel infoText) {
        this.tree = tree;
        this.infoText = infoText;

        // maps from nodes (CBTreeNode) to the number of times we blink them
        blinkHash = new Hashtable();
    }

    /**
     * Add a node to be blinking.
     *
     * @param node
     *            the node to be blinking
     */
    public void addBlinkNode(CBTreeNode node) {
        DebugLog.println("CBTB> add blink node: " + node);

        // add it to the blinking nodes
        synchronized (blinkHash) {
            // Adding a node that is already present resets its count. Each makeBlink call uses one
            // count and run makes two calls per cycle, so NUM_BLINKS 20 at BLINK_MSEC 500 gives 10
            // on/off cycles, about 10 seconds.
            blinkHash.put(node, new Integer(NUM_BLINKS));
        }
    }

    /**
     * Remove a node to be blinking
     *
     * @param node
     *            the node to be blinking
     */
    public void removeBlinkNode(CBTreeNode node) {

        DebugLog.println("CBTB> remove blink node: " + node);

        // remove it if it exists
        synchronized (blinkHash) {
            if (blinkHash.contains(node)) {
                blinkHash.remove(node);
            }
        }
    }

    /**
     * Returns the greatest number of blinks from the remaining blink nodes
     *
     * @return path the CBTreeNode of the greatest number of blinks remaining
     */
    public CBTreeNode greatestBlinkingNode() {
        CBTreeNode node;
        CBTreeNode greatestNode = null;
        Integer i = null;
        // Starting at -1 lets a node with a count of 0 still be returned. The method returns null
        // when no node is stored, and a tie keeps the first node enumerated.
        int greatestBlinkCount = -1;
        synchronized (blinkHash) {
            for (Enumeration e = blinkHash.keys(); e.hasMoreElements();) {
                node = (CBTreeNode)e.nextElement();
                i = (Integer)blinkHash.get(node);
                if (i.intValue() > greatestBlinkCount) {
                    greatestNode = node;
                    greatestBlinkCount = i;
                }
            }
        }

        return greatestNode;
    }

    /**
     * The main controlling method that causes a node to blink. It simply
     * toggles the highlight on and off with a short delay in between.
     */
    public void run() {
        DebugLog.println("CBTB> start Blink Thread");
        // start the permanent 'blinking' process that alternates between
        // highlight and no highlight. This go on forever since we don't know
        // what node will be getting blink until the user selects it. This way
        // we don't have to keep creating blink threads
        while (true) {
            // This loop never ends. The timed wait serves as the delay, and an interrupt only
            // shortens the current half cycle.
            makeBlink(true);
            synchronized (this) {
                try {
                    wait(BLINK_MSEC);
                } catch (InterruptedException e) {
                    // no exception handling needed
                }
            }
            makeBlink(false);
            synchronized (this) {
                try {
                    wait(BLINK_MSEC);
                } catch (InterruptedException e) {
                    // no exception handling needed
                }
            }
        }
    }

    /**
     * Iterates through the blink nodes and sets the highlight of each node
     * that still blinks to the given value; nodes done blinking are removed.
     *
     * @param on
     *            indicates whether to highlight or not
     */
    protected void makeBlink(boolean on) {

        // nothing to do if we have nothing to process blink links for
        synchronized (blinkHash) {
            // An empty table skips the log line and the repaint on every half cycle.
            if (blinkHash.isEmpty()) {
                return;
            }
        }

        DebugLog.println("CBTB> make something blink");

        // loop through each node and any nodes we have marked for blinking
        // turn on highlighting for blinking
        boolean repaint = false;
        Enumeration e = null;
        synchronized (blinkHash) {
            // The lock is held only while fetching the enumeration; the work on each node and the
            // repaint run outside it.
            e = blinkHash.keys();
        }
        while (e.hasMoreElements()) {
            CBTreeNode node = (CBTreeNode)e.nextElement();
            Integer i = (Integer)blinkHash.get(node);

            /*
             * if the node is blinking then we end blinking if it has passed the
             * total blink count or if the blinking flag of the node was turned
             * off in the meantime.
             */
            boolean blinking = node.isBlinking();

            // make it blink if we can blink more
            if (i.intValue() > 0 && blinking) {
                // decrement until we stop blinking
                synchronized (blinkHash) {
                    blinkHash.put(node, new Integer(i.intValue() - 1));
                }

                // set highlight on for a while
                node.setHighlight(on);

                repaint = true;
            }
            // no more blinking
            else {
                synchronized (blinkHash) {
                    blinkHash.remove(node);
                }

                // clear out a highlight that is still on
                if (node.getHighlight()) {
                    node.setHighlight(false);
                    repaint = true;
                }

                // reset blinking
                node.setBlinking(false);

                // reset blinking text
                node.setBlinkText(null);

                // indicate we are done with blink text
                clearInfoText();
            }
        }

        // update the tree if we need to
        if (repaint) {
            repaintAll();
        }
    }

    /**
     * Generic method called when you want to stop blinking every node.
     */
    public void stopAllBlinking() {
        CBTreeModel theModel = (CBTreeModel)tree.getModel();
        CBTreeNode rootNode = (CBTreeNode)theModel.getRoot();

        // turn off blinking on every node of the tree that is marked for
        // blinking
        boolean changedState = false;
        // The whole tree is walked and each node's blinking flag is checked. The table itself is
        // not consulted, so table entries whose flag is already off are left for makeBlink to
        // remove.
        Enumeration e = rootNode.depthFirstEnumeration();
        while (e.hasMoreElements()) {
            CBTreeNode eNode = (CBTreeNode)e.nextElement();
            if (eNode.isBlinking()) {
                DebugLog.println("CBTB> stop blinking on node " + eNode);

                // indicate we are done with blinking
                eNode.setBlinking(false);

                // we don't want to blink it anymore
                removeBlinkNode(eNode);

                // indicate we are done with blink text
                eNode.setBlinkText(null);

                // set the flag
                changedState = true;
            }
        }

        // update the tree if we need to
        if (changedState) {
            clearInfoText();

            // update the tree
            repaintAll();
        }
    }

    /**
     * Clear the info text field to show that we are done blinking. Runs on the
     * event dispatch thread.
     */
    private void clearInfoText() {
        if (infoText == null) {
            return;
        }

        // Swing components are changed on the event dispatch thread. invokeAndWait cannot be
        // called from that thread, hence the check, and off it the blink thread blocks until the
        // text is cleared.
        if (SwingUtilities.isEventDispatchThread()) {
            infoText.setText("");
        } else {
            Runnable r = new Runnable() {
                public void run() {
                    infoText.setText("");
                }
            };

            try {
                // Failures are ignored, so the text may stay set if the wait is interrupted.
                EventQueue.invokeAndWait(r);
            } catch (InterruptedException ex) {
            } catch (InvocationTargetException ex) {
            }
        }
    }
    
    /**
     * Repaint the tree and the info text on the event dispatch thread.
     */
    private void repaintAll() {
        // Same thread rule as clearInfoText: repaint directly on the event dispatch thread,
        // otherwise block until it has run there.
        if (SwingUtilities.isEventDispatchThread()) {
            tree.repaint();
            if (infoText != null) {
                infoText.repaint();
            }
        } else {
            Runnable r = new Runnable() {
                public void run() {
                    tree.repaint();
                    if (infoText != null) {
                        infoText.repaint();
                    }
                }
            };
            try {
                EventQueue.invokeAndWait(r);
            } catch (InterruptedException ex) {
            } catch (InvocationTargetException ex) {
            }
        }
    }
}
