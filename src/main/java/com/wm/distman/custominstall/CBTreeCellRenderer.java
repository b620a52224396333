package com.wm.distman.custominstall;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Class CBTreeCellRenderer is the cell renderer that sets the icon based on its
 * selection properties. This updates for filtering and for partially selected
 * nodes
 */
public class CBTreeCellRenderer extends DefaultTreeCellRenderer {

    /** the selected node */
    private ImageIcon check;

    /** the unselected node */
    private ImageIcon uncheck;

    /** the partially checked node */
    private ImageIcon partialCheck;

    /** unavailable selected node */
    private ImageIcon unavailCheck;

    /** radio check */
    private ImageIcon radioCheck;

    /** the radio unselected node */
    private ImageIcon radioUncheck;

    /** the partially disabled node */
    private ImageIcon partialDisable;

    /** the disable node */
    private ImageIcon disable;

    /** the node rendering the component */
    private CBTreeNode node;

    /** keep the icon hash for resuse for the blue filter */
    private Hashtable blueIconHash;

    /** keep the icon hash for resuse for the red filter */
    private Hashtable redIconHash;

    /**
     * <code>isIconDisplayed</code> the flag to determine if need to draw the
     * checkbox icons
     */
    private boolean isIconDisplayed;

    private Color defaultForegroundColor;

    private Color defaultBackgroundColor;

    /**
     * Creates a CBTreeCellRenderer instance for rendering the connections in
     * the tree model.
     */
    public CBTreeCellRenderer() {
        blueIconHash = new Hashtable();
        redIconHash = new Hashtable();

        // load all checkbox icons
        check = ServerSideUtils.fetchIcon("check.png");
        uncheck = ServerSideUtils.fetchIcon("uncheck.png");
        partialCheck = ServerSideUtils.fetchIcon("partialCheck.png");
        unavailCheck = ServerSideUtils.fetchIcon("unavailCheck.png");
        partialDisable = ServerSideUtils.fetchIcon("partialDisable.png");
        disable = ServerSideUtils.fetchIcon("disable.png");

        radioCheck = ServerSideUtils.fetchIcon("radioCheck.png");
        radioUncheck = ServerSideUtils.fetchIcon("radioUncheck.png");

        isIconDisplayed = true;
    }

    // ////////////////////////////////////////////////////////////////////
    // Local Objects for Rendering
    // ////////////////////////////////////////////////////////////////////

    /**
     * Returns the name of the node and find the right icon to display.
     *
     * @param tree
     *            the tree that is being painted
     * @param value
     *            the node to show in the tree
     * @param sel
     *            whether to show selected or not
     * @param expanded
     *            whether to show expanded or not
     * @param leaf
     *            whether it is a leaf node
     * @param row
     *            the row
     * @param hasFocus
     *            show if it has the focus or not
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                  boolean sel, boolean expanded,
                                                  boolean leaf, int row,
                                                  boolean hasFocus) {
        // set the node we are rendering
        node = (CBTreeNode)value;

        // save the text of the rendering node
        setText(node.getDisplayString());

        boolean enabled = node.isEnabled();

        // In windows platform, the Unsupported and PartiallyConfigured nodes
        // are displayed with the disabled icons.
        // it is not suitable for such label that we need to display
        // with the different icons and high light.
        // so we need to make the unsupported and PartiallyConfigured nodes
        // to be enabled.
        if (node.isUnsupported() || node.isPartiallyConfigured()) {
            setEnabled(true);
        } else {
            setEnabled(enabled);
        }

        // do not draw the icons if the flag is set to false
        if (!isIconDisplayed()) {
            return this;
        }

        // set the checked/parital icons for the node
        boolean checked = node.isChecked();
        boolean partial = node.isPartial();

        // determine if we are going to make it radio-button-looks. For now,
        // it is always false which makes the icon a checkbox vs radio button
        boolean radio = false;

        // determine the icon to display. For checked/unchecked set it to
        // disabled if the node is disabled. However, for partial, we only set
        // it to disable is it is not enabled. A node could be enabled and
        // partial at the same time so we don't care unless it is not enabled
        ImageIcon icon = null;

        // special processing if only some of the leaf nodes are enabled and
        // none of them is checked: such a node gets the partially disabled icon
        int numLeafNodes = node.getNumLeafNodes();
        final int numCheckedLeafNodes = node.getNumCheckedLeafNodes();
        final int numEnabledLeafNodes = node.getNumEnabledLeafNodes();
        boolean isPartialDisable = numLeafNodes > 0 && numCheckedLeafNodes == 0 &&
                numEnabledLeafNodes != 0 && numEnabledLeafNodes != numLeafNodes;

        if (isPartialDisable) {
            setNodeIcon(partialDisable);
            setNodeForeground();
            setNodeBackground();
            return this;
        }

        if (partial && enabled) {
            setNodeIcon(partialCheck);
            setNodeForeground();
            setNodeBackground();
            return this;
        }

        // set the "check/uncheck" icon
        if (checked) {
            icon = radio ? radioCheck :
                   check;
        } else {
            icon = radio ? radioUncheck :
                   uncheck;
        }

        // disabled unsupported or partially configured nodes get the
        // disable icon
        if (!enabled &&
            (node.isUnsupported() || node.isPartiallyConfigured())) {
            icon = disable;
        }


        setNodeIcon(icon);
        setNodeForeground();
        setNodeBackground();
        return this;
    }

    // ////////////////////////////////////////////////////////////////////
    // Internal Class Methods
    // ////////////////////////////////////////////////////////////////////

    /**
     * Converts the icon to blue or red depending on the highlight. Converted
     * icons are cached for reuse.
     *
     * @param icon
     *            the icon to convert
     * @param blue
     *            whether to make the icon blue
     * @param red
     *            whether to make the icon red; takes precedence over blue
     * @return the converted icon, or the given icon if neither color is asked
     */
    public ImageIcon makeColorIcon(ImageIcon icon, boolean blue, boolean red) {
        ImageIcon retIcon = null;

        // if the highlight isn't turned on, don't change the color
        if (!blue && !red) {
            return icon;
        }

        // check the hashes for the icon
        if (red) {
            retIcon = (ImageIcon)redIconHash.get(icon);
        } else {
            retIcon = (ImageIcon)blueIconHash.get(icon);
        }

        if (retIcon != null) {
            return retIcon;
        }

        // create the filter
        RGBImageFilter imageFilter = null;
        if (red) {
            imageFilter = new RedFilter();
        } else {
            imageFilter = new BlueFilter();
        }

        // create the image
        ImageProducer producer =
            new FilteredImageSource(icon.getImage().getSource(), imageFilter);
        retIcon = new ImageIcon(Toolkit.getDefaultToolkit().
                                createImage(producer));

        // store the icon in the hash for reuse
        if (red) {
            redIconHash.put(icon, retIcon);
        } else {
            blueIconHash.put(icon, retIcon);
        }

        return retIcon;
    }

    /**
     * Convenience method for setting the icon. The method calls
     * <code>makeColorIcon</code> according to the node highlight. Any
     * unsupported resources set the closed,leaf,open,regular icons to red.
     *
     * @param icon
     *            the icon to set
     */
    protected void setNodeIcon(ImageIcon icon) {
        // reset icon type if we want them blue
        final boolean unsupportedOrPartial = node.isUnsupported() ||
                                             node.isPartiallyConfigured();
        final ImageIcon iconProcess =
            makeColorIcon(icon, node.getHighlight() && !unsupportedOrPartial,
                          node.getHighlight() && unsupportedOrPartial);
        setLeafIcon(iconProcess);
        setOpenIcon(iconProcess);
        setIcon(iconProcess);
        setClosedIcon(iconProcess);
    }

    /**
     * Sets the foreground color for the node.
     */
    public void setNodeForeground() {
        // foreground color is white on highlighting, black otherwise,
        // unless a default foreground color is set
        Color c = null;
        if (node.getHighlight()) {
            c = (defaultForegroundColor == null) ? Color.white :
                defaultForegroundColor;
        } else {
            c = (defaultForegroundColor == null) ? Color.black :
                defaultForegroundColor;

            // foreground is red for unsupported nodes
            if (node.isUnsupported() || node.isPartiallyConfigured()) {
                c = Color.red;
            }
        }

        setForeground(c);
        setTextNonSelectionColor(c);
    }

    /**
     * Sets the background color for the node.
     */
    public void setNodeBackground() {
        Color c = null;
        if (node.getHighlight()) {
            if (!(node.isUnsupported() || node.isPartiallyConfigured())) {
                c = Color.blue;
            } else {
                c = Color.red;
            }
        } else {
            c = (defaultBackgroundColor == null) ? Color.white :
                defaultBackgroundColor;
        }

        setBackgroundNonSelectionColor(c);
        setBackgroundSelectionColor(c);
        setBackground(c);
    }

    // ////////////////////////////////////////////////////////////////////
    // Helper Inner Classes for Making Images Blue
    // ////////////////////////////////////////////////////////////////////

    /**
     * Image filter that adds blue to the icon coloring.
     */
    public class BlueFilter extends RGBImageFilter {

        /**
         * Creates a blue filter
         */
        public BlueFilter() {
            canFilterIndexColorModel = true;
        }

        /**
         * Sets the blue color
         *
         * @param x
         *            dimension 1
         * @param y
         *            dimension 2
         * @param rgb
         *            original color
         */
        public int filterRGB(int x, int y, int rgb) {
            return (rgb | 0x0000FF);
        }
    }

    /**
     * Image filter that adds red to the icon coloring.
     */
    public class RedFilter extends RGBImageFilter {

        /**
         * Make red filter
         */
        public RedFilter() {
            canFilterIndexColorModel = true;
        }

        /**
         * Adds red to the icon coloring.
         *
         * @param x
         *            dimension 1.
         * @param y
         *            dimension 2.
         * @param rgb
         *            original color
         */
        public int filterRGB(int x, int y, int rgb) {
            return (rgb | 0xFF0000);
        }
    }

    /**
     * Check if need to draw the checkbox icons or not.
     *
     * @return a flag wheather to draw the checkbox icon or not.
     */
    public boolean isIconDisplayed() {
        return isIconDisplayed;
    }

    public boolean getIconDisplayed() {
        return isIconDisplayed;
    }

    /**
     * Set the flag to draw the checkbox icons or not.
     *
     * @param isIconDisplayed
     *            whether to draw the checkbox icons
     */
    public void setIconDisplayed(boolean isIconDisplayed) {
        this.isIconDisplayed = isIconDisplayed;
    }

    /**
     * Sets the default foreground color used instead of black or white when
     * it is set.
     *
     * @param c
     *            the color we want to set it to
     */
    public void setDefaultForegroundColor(Color c) {
        defaultForegroundColor = c;
    }

    /**
     * Returns the default foreground color.
     *
     * @return the default foreground color, or null if none is set
     */
    public Color getDefaultForegroundColor() {
        return defaultForegroundColor;
    }

    /**
     * Sets the default background color used for nodes that are not
     * highlighted instead of white when it is set.
     *
     * @param c
     *            the color we want to set it to
     */
    public void setDefaultBackgroundColor(Color c) {
        defaultBackgroundColor = c;
    }

    /**
     * Returns the default background color.
     *
     * @return the default background color, or null if none is set
     */
    public Color getDefaultBackroundColor() {
        return defaultBackgroundColor;
    }
}
