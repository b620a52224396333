package com.wm.distman.custominstall;

import com.wm.distman.install.DMButton;
import com.wm.distman.install.DebugLog;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class ServerSideUtilsEventHandler extends WindowAdapter implements ActionListener {
    protected boolean button1Pressed;
    protected DMButton button1, button2;
    protected JDialog dialog;
    protected JPanel dialogPanel;

    /**
     * Constructor
     *
     * @param button1     reference to first dialog button
     * @param button2     reference to second dialog button
     * @param dialog      reference to dialog window
     * @param dialogPanel reference to panel holding all the dialog components
     */
    public ServerSideUtilsEventHandler(DMButton button1, DMButton button2, JDialog dialog, JPanel dialogPanel) {
        this.button1 = button1;
        this.button2 = button2;
        this.dialog = dialog;
        this.dialogPanel = dialogPanel;
    }

    /**
     * Method to know whether button 1 was pressed in the dialog.
     *
     * @return whether button 1 was pressed in the dialog (true) vs. button 2 (false)
     */
    public boolean button1Pressed() {
        return button1Pressed;
    }

    /**
     * Derived from WindowAdapter; callback to handle when dialog is first opened.
     *
     * @param event the window event
     */
    @Override
    public void windowOpened(WindowEvent event) {
        button2.requestFocus();
        // debug
        DebugLog.println("SSUEH> min size, dialog: " + dialog.getMinimumSize());
        DebugLog.println("SSUEH> pref size, dialog: " + dialog.getPreferredSize());
        DebugLog.println("SSUEH> size, dialog: " + dialog.getSize());
        DebugLog.println("SSUEH> min size, dialogPanel: " + dialogPanel.getMinimumSize());
        DebugLog.println("SSUEH> pref size, dialogPanel: " + dialogPanel.getPreferredSize());
        DebugLog.println("SSUEH> size, dialogPanel: " + dialogPanel.getSize());
        // make sure the dialog is not too big
        Dimension d = dialogPanel.getSize();
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        boolean resize = false;
        if (d.getWidth() > screenSize.getWidth() - 200) {
            DebugLog.println("SSUEH> dialog too wide");
            d.setSize(screenSize.getWidth() - 200, d.getHeight());
            resize = true;
        }
        if (d.getHeight() > screenSize.getHeight() - 200) {
            DebugLog.println("SSUEH> dialog too tall");
            d.setSize(d.getWidth(), screenSize.getHeight() - 200);
            resize = true;
        }
        // actual resize
        if (resize) {
            DebugLog.println("SSUEH> resize dialog, too big");
            dialogPanel.setPreferredSize(d);
            dialogPanel.setMaximumSize(d);
            dialog.pack();
            dialog.validate();
        }
    }

    /**
     * Can be called to effectively close the dialog.
     *
     * @param button1Pressed whether or not button 1 was hit
     */
    public void closeDialog(boolean button1Pressed) {
        DebugLog.println("SSUEH> closeDialog (" + button1Pressed + ")");
        this.button1Pressed = button1Pressed;
        dialog.hide();
        dialog = null;
    }

    /**
     * Derived from WindowAdapter; callback to handle when dialog is closed via the X button.
     *
     * @param event the window event
     */
    @Override
    public void windowClosing(WindowEvent event) {
        closeDialog(false);
    }

    /**
     * Derived from ActionListener; callback to handle buttons.
     *
     * @param evt the action event
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        if (source == button2) closeDialog(false);
        if (source == button1) closeDialog(true);
    }
}
