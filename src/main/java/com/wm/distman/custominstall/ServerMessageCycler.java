/*
 * Animates a status label on its own thread by repeatedly setting it to one of three
 * resource-bundle messages built around a base string. run steps a counter through 0, 1, 2, 0 and
 * pushes each text to the JLabel or DMLabel, then sleeps. The loop stops once setDone(true) is
 * called or neither label is visible. Every label read and write made off the event dispatch
 * thread goes through invokeAndWait, so the cycler thread blocks until Swing has applied it.
 */
package com.wm.distman.custominstall;

import com.wm.distman.install.DMLabel;
import com.wm.distman.install.DistManUtils;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class ServerMessageCycler extends Thread {
  /**
   * With this delay each of the three texts shows for about half a second, so one full cycle takes
   * roughly 1.5 seconds.
   */
  public static final int DEFAULT_MSEC_DELAY = 500;
  private JLabel jLabel;
  private DMLabel dmLabel;
  private int msecDelay;
  private int cycle;
  private String baseString;
  private boolean done;
  private ResourceBundle rb;

  public ServerMessageCycler(ResourceBundle rb, JLabel jLabel, String baseString) {
    this(rb, jLabel, baseString, DEFAULT_MSEC_DELAY);
  }

  public ServerMessageCycler(ResourceBundle rb, JLabel jLabel, String baseString, int msecDelay) {
    ServerLog.println("SMC> create message cycler for JLabel with txt " + baseString);
    this.rb = rb;
    this.jLabel = jLabel;
    this.baseString = baseString;
    this.msecDelay = msecDelay;
    this.cycle = 0;
    done = false;
  }

  public ServerMessageCycler(ResourceBundle rb, DMLabel dmLabel, String baseString) {
    this(rb, dmLabel, baseString, DEFAULT_MSEC_DELAY);
  }

  public ServerMessageCycler(ResourceBundle rb, DMLabel dmLabel, String baseString, int msecDelay) {
    ServerLog.println("SMC> create message cycler for DMLabel with txt " + baseString);
    this.rb = rb;
    this.dmLabel = dmLabel;
    this.baseString = baseString;
    this.msecDelay = msecDelay;
    this.cycle = 0;
    done = false;
  }

  public void run() {
    // Visibility is rechecked before each step, so hiding the label ends the thread even without
    // setDone.
    while (compVisible() && !done) {
      cycleText(makeCycleText(baseString, cycle));
      cycle++;
      // Keeps cycle in 0..2, matching the three message keys chosen in makeCycleText.
      if (cycle > 2) {
        cycle = 0;
      }
      try {
        Thread.sleep(msecDelay);
      } catch (InterruptedException ie) {}
    }
  }

  public synchronized void setDone(boolean done) {
    this.done = done;
  }

  public void setBaseString(String baseString) {
    synchronized (this) {
      this.baseString = baseString;
    }
    // Updates the label at once at the current cycle position instead of waiting for the next
    // tick.
    cycleText(makeCycleText(baseString, cycle));
  }

  public synchronized String getBaseString() {
    return baseString;
  }

  private String makeCycleText(String baseString, int cycle) {
    if (baseString == null) {
      // A null base string yields no text, and cycleText then leaves the label unchanged.
      return baseString;
    }
    String msg = null;
    switch (cycle) {
      case 0: msg = DistManUtils.msg(rb, "ServerMessageCycler.msg1", baseString); break;
      case 1: msg = DistManUtils.msg(rb, "ServerMessageCycler.msg2", baseString); break;
      default: msg = DistManUtils.msg(rb, "ServerMessageCycler.msg3", baseString); break;
    }
    return msg;
  }

  private void cycleText(String msg) {
    if (msg == null) {
      return;
    }
    // On the dispatch thread the labels are set directly, because EventQueue.invokeAndWait cannot
    // be called from that thread.
    if (SwingUtilities.isEventDispatchThread()) {
      if (jLabel != null) {
        jLabel.setText(msg);
      }
      if (dmLabel != null) {
        dmLabel.setText(msg);
      }
      return;
    }
    final String finalMsg = msg;
    final JLabel finalJLabel = jLabel;
    final DMLabel finalDMLabel = dmLabel;
    Runnable r = new Runnable() {
      public void run() {
        if (finalJLabel != null) {
          finalJLabel.setText(finalMsg);
        }
        if (finalDMLabel != null) {
          finalDMLabel.setText(finalMsg);
        }
      }
    };
    invokeAndWait(r);
  }

  private boolean compVisible() {
    if (SwingUtilities.isEventDispatchThread()) {
      if (jLabel != null && jLabel.isVisible()) {
        return true;
      }
      if (dmLabel != null && dmLabel.isVisible()) {
        return true;
      }
      return false;
    }
    // The set carries the result out of the anonymous Runnable, which can only capture final
    // locals. It stays empty if neither label is visible or the call fails, giving false.
    final HashSet hashSet = new HashSet();
    final JLabel finalJLabel = jLabel;
    final DMLabel finalDMLabel = dmLabel;
    Runnable r = new Runnable() {
      public void run() {
        if (finalJLabel != null && finalJLabel.isVisible()) {
          hashSet.add("visible");
        }
        if (finalDMLabel != null && finalDMLabel.isVisible()) {
          hashSet.add("visible");
        }
      }
    };
    invokeAndWait(r);
    if (hashSet.contains("visible")) {
      return true;
    }
    return false;
  }

  /**
   * Interruption and exceptions thrown by the Runnable are swallowed, so callers cannot tell a
   * failed update from a successful one.
   */
  private void invokeAndWait(Runnable r) {
    try {
      EventQueue.invokeAndWait(r);
    } catch (InterruptedException e) {
    } catch (InvocationTargetException e) {
    }
  }
}
