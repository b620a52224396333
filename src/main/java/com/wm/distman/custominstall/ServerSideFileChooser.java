/*
 * Shows a Swing open dialog for picking a file, a folder or either, starting at a given path, and
 * keeps the chosen path for getText. The constructor fixes the selection mode from the files and
 * dirs flags and sets the resource keys for labels and the approve button. In folders-only mode,
 * displayFileChooser swaps global UIManager label texts before it builds the chooser, hides the
 * filter row, and puts the old values back once the dialog closes. That order matters, because a
 * JFileChooser reads those defaults when it is created.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManGUIUtils;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;

import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class ServerSideFileChooser extends ServerSideBase {
  private String filePath;
  private boolean files;
  private boolean dirs;
  private int mode;
  private String debugPrefix;
  private JFileChooser chooser;

  /**
   * Hold the UIManager values that changeUI replaces so restoreUI can put them back; a key that
   * was unset is saved as null, and putting null into UIDefaults removes the key again.
   */
  private Object oldFileNameLabel = null;
  private Object oldFileTypeLabel = null;
  private Object oldFileNameMnemonic = null;
  private Object oldFileTypeMnemonic = null;

  private String selectedFolderKey;
  private String selectedFolderMnemonicKey;
  private String directoryTypeKey;
  private String directoryTypeMnemonicKey;
  private String approveButtonKey;
  private String approveButtonMnemonicKey;
  private String approveButtonToolTipKey;

  public ServerSideFileChooser(IInstallerAccess installerAccess, String filePath, boolean files, boolean dirs) {
    super(installerAccess);
    this.debugPrefix = "SSFC> ";
    // With the "replaceTilde" feature on, the path goes through DistManUtils.replaceTilde before
    // being stored.
    if (installerAccess.isFeatureEnabled("replaceTilde")) {
      DebugLog.println(debugPrefix + "possible replaceTilde");
      filePath = DistManUtils.replaceTilde(filePath);
    }

    selectedFolderKey = "ServerSideFileChooser.selectedFolder";
    selectedFolderMnemonicKey = "ServerSideFileChooser.selectedFolderMnemonic";
    directoryTypeKey = "ServerSideFileChooser.directoryType";
    directoryTypeMnemonicKey = "ServerSideFileChooser.directoryTypeMnemonic";
    approveButtonKey = "ServerSideFileChooser.approveButton";
    approveButtonMnemonicKey = "ServerSideFileChooser.approveButtonMnemonic";
    approveButtonToolTipKey = "ServerSideFileChooser.approveButtonToolTip";

    this.filePath = filePath;
    this.files = files;
    this.dirs = dirs;

    // With files=false and dirs=false the else branch also gives DIRECTORIES_ONLY, but the label
    // swap and filter hiding in displayFileChooser run only for dirs && !files, so that case gets
    // the stock chooser UI.
    if (files && dirs) {
      mode = JFileChooser.FILES_AND_DIRECTORIES;
      DebugLog.println(9, debugPrefix + "FileChooser for files and directories.");
    } else if (files) {
      mode = JFileChooser.FILES_ONLY;
      DebugLog.println(9, debugPrefix + "FileChooser for files only.");
    } else {
      mode = JFileChooser.DIRECTORIES_ONLY;
      DebugLog.println(9, debugPrefix + "FileChooser for directories only.");
    }
  }

  private void changeUI() {
    oldFileNameLabel = UIManager.get("FileChooser.fileNameLabelText");
    UIManager.put("FileChooser.fileNameLabelText", msg(selectedFolderKey));
    oldFileNameMnemonic = UIManager.get("FileChooser.fileNameLabelMnemonic");
    // The mnemonic is stored as the int code of the localized text's first character, so this
    // resource must be non-empty.
    UIManager.put("FileChooser.fileNameLabelMnemonic", (int) msg(selectedFolderMnemonicKey).charAt(0));
    oldFileTypeLabel = UIManager.get("FileChooser.filesOfTypeLabelText");
    UIManager.put("FileChooser.filesOfTypeLabelText", msg(directoryTypeKey));
    oldFileTypeMnemonic = UIManager.get("FileChooser.filesOfTypeLabelMnemonic");
    UIManager.put("FileChooser.filesOfTypeLabelMnemonic", (int) msg(directoryTypeMnemonicKey).charAt(0));
  }

  /**
   * Meant to run only after changeUI in the same display, so the saved fields hold that call's old
   * values.
   */
  private void restoreUI() {
    UIManager.put("FileChooser.fileNameLabelText", oldFileNameLabel);
    UIManager.put("FileChooser.fileNameLabelMnemonic", oldFileNameMnemonic);
    UIManager.put("FileChooser.filesOfTypeLabelText", oldFileTypeLabel);
    UIManager.put("FileChooser.filesOfTypeLabelMnemonic", oldFileTypeMnemonic);
  }

  private void modifyChooser() {

    // Method 1: hide the panel hosting the "Filter" combo-box (which isn't used for dirs).
    JComponent panel;
    // grabChild looks up children of the chooser by path strings. If "3,2" is a JPanel and "3,2,1"
    // is a JComboBox, that whole panel is hidden; otherwise the second layout is tried.
    if (((panel = (JComponent)DistManGUIUtils.grabChild(chooser, "3,2")) instanceof JPanel) && (DistManGUIUtils.grabChild(chooser, "3,2,1") instanceof JComboBox)) {
      DebugLog.println(9, debugPrefix + "Setting FileChooser's FileFilter UI invisible (Unix way).");
      panel.setVisible(false);
    } else if ((DistManGUIUtils.grabChild(chooser, "2,2,0") instanceof JPanel) && (DistManGUIUtils.grabChild(chooser, "2,2,0,3") instanceof JLabel) && (DistManGUIUtils.grabChild(chooser, "2,2,2") instanceof JPanel) && (DistManGUIUtils.grabChild(chooser, "2,2,2,3") instanceof JComboBox)) {  // Method 2
      DebugLog.println(9, debugPrefix + "Setting FileChooser's FileFilter UI invisible (Windows way).");
      // Any failure here falls back to dropping the accept-all filter, but components hidden
      // before the failure stay hidden.
      try {
        ((JComponent)DistManGUIUtils.grabChild(chooser, "2,2,0,2")).setVisible(false);
        ((JComponent)DistManGUIUtils.grabChild(chooser, "2,2,0,3")).setVisible(false);
        ((JComponent)DistManGUIUtils.grabChild(chooser, "2,2,2,2")).setVisible(false);
        ((JComponent)DistManGUIUtils.grabChild(chooser, "2,2,2,3")).setVisible(false);
      } catch (Exception e) {
        // Method 3
        DebugLog.println(9, debugPrefix + "Failed: " + e.getMessage());
        chooser.setAcceptAllFileFilterUsed(false);
      }
    } else {  // Method 3
      // When neither layout matches, the component tree is written to the debug log and only the
      // accept-all filter is removed, leaving the filter combo box visible.
      DistManGUIUtils.debugComponentTree(chooser);
      DebugLog.println(9, debugPrefix + "FileChooser's FileFilter UI is not set to invisible.");
      chooser.setAcceptAllFileFilterUsed(false);
    }
  }

  public boolean displayFileChooser() {
    if (dirs && !files) {
      changeUI();
    }
    // Built after changeUI so it picks up the swapped labels; a new chooser is made on every call,
    // and modifyChooser works on this instance.
    chooser = new JFileChooser();

    if (dirs && !files) {
      modifyChooser();
    }
    // A null or empty path leaves the chooser at its default starting directory.
    if (filePath != null && !filePath.equals("")) {
      chooser.setCurrentDirectory(new File(filePath));
    }
    String title = DistManGUIUtils.defaultTitle();

    chooser.setFileSelectionMode(mode);
    chooser.setMultiSelectionEnabled(false);
    chooser.setDialogTitle(title);
    chooser.setApproveButtonToolTipText(msg(approveButtonToolTipKey));
    chooser.setApproveButtonText(msg(approveButtonKey));
    chooser.setApproveButtonMnemonic(msg(approveButtonMnemonicKey).charAt(0));

    boolean retBool;
    // showOpenDialog is modal and blocks until the user closes the dialog, which is centred on the
    // installer's panel.
    if (chooser.showOpenDialog(installerAccess.getPanel()) == JFileChooser.APPROVE_OPTION) {
      // filePath is overwritten only on approve; after a cancel, getText still returns the
      // starting path, or the path from an earlier approved pick.
      filePath = chooser.getSelectedFile().getPath();
      retBool = true;
    } else {
      retBool = false;
    }
    // Runs on both approve and cancel, so the global UIManager labels return to their earlier
    // values for later choosers.
    if (dirs && !files) {
      restoreUI();
    }
    return retBool;
  }

  public String getText() {
    return filePath;
  }
}
