package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

//
// Tree mouse listener class. Responsible for rendering node
// in/out of highlight mode as they move the mouse in and out
// of them
//
public class CBTreeMouseListener
        implements MouseMotionListener, MouseListener {
    protected CBTreeNode   highlightNode = null;
    protected CBTreeBlink  blinkThread;
    
    public CBTreeMouseListener() {
    	blinkThread = null;
    }
    
    public CBTreeMouseListener(CBTreeBlink blinkThread) {
    	this.blinkThread = blinkThread;
    }

    // Path of the tree node under the mouse pointer, or null
    public TreePath getWhereInTree(MouseEvent e) {
    	JTree tree = (JTree)e.getSource();
    	return tree.getPathForLocation(e.getX(), e.getY());
    }
    
    // A mouse button has been pressed. See if it's on a node
    // we need to change the model for
    @Override
    public void mousePressed(MouseEvent e) {
    	TreePath selPath = getWhereInTree(e);
    	if (selPath == null)
    		return;
    	JTree tree = (JTree)e.getSource();
        DebugLog.println("X="+e.getX()+",Y="+e.getY());
        Rectangle r = tree.getPathBounds(selPath);
        DebugLog.println("r: X="+r.getX()+",Y="+r.getY()+",W=" +
        		r.getWidth()+",H="+ r.getHeight());
        CBTreeNode node = (CBTreeNode)selPath.getLastPathComponent();
    	if (node == null)
            return;
        // Right here we call our internal stuff with clicknode
        // If it returns true we keep going, otherwise we abort
        if (clickNode(node)) {
            CBTreeModel model = (CBTreeModel)tree.getModel();
            model.toggleNode(node);
            model.postProcess(node);
            tree.repaint();
        }
    }
    // Click node is intended to be used by subclasses (child) to override
    // mouse click handling.
    protected boolean clickNode(CBTreeNode node) {
        return true;
    }
    
    @Override
    public void mouseClicked(MouseEvent e) {
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
    }
    
    @Override
    public void mouseEntered(MouseEvent e) {
    }
    
    @Override
    public void mouseExited(MouseEvent e) {
    	JTree tree = (JTree)e.getSource();
    	if (highlightNode != null)
    		setHighlight(tree, false, null);
    }
    
    // The mouse has moved. See if it's entered a node we need to
    // do the highlighting over
    @Override
    public void mouseMoved(MouseEvent e) {
    	// Get the node under this hit point
    	JTree tree = (JTree)e.getSource();
    	TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
    	CBTreeNode node = null;
    	if (selPath != null)
    		node = (CBTreeNode)selPath.getLastPathComponent();
    	
    	if (selPath == null) {
            setHighlight(tree, false, node);
            return;
    	}

        setHighlight(tree, true, node);
    }

    // Required by the interface; not used
    @Override
    public void mouseDragged(MouseEvent e) {}
    
    // Change the highlight state of the node
    public void setHighlight(JTree tree, boolean highlight, CBTreeNode node) {
        if (highlight) {
            if (highlightNode != null && highlightNode.equals(node))
                return;
            // If the old one is still not blinking, decolor it
            if (highlightNode != null && !highlightNode.isBlinking())
                highlightNode.setHighlight(false);
            // Color the new one in if it isn't blink status
            if (!node.isBlinking())
                node.setHighlight(true);
            highlightNode = node;
            tree.repaint();
        }
        else {
            if (highlightNode != null) {
                // If it isn't still blinking, decolor it
                if (!highlightNode.isBlinking())
                    highlightNode.setHighlight(false);
                highlightNode = null;
                tree.repaint();
            }
        }
    }
}
