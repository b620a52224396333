/*
 * Plain data holder for an update of one type, with an int step counter pair and a long counter
 * pair, where -1 marks a pair that was not set.
 */
package com.wm.distman.custominstall;

public class ServerGenericUpdateEvent {
  public Object   object     = null;
  public String   type       = null;
  public int      stepsValue = -1;
  public int      stepsMax   = -1;
  public long     largeValue = -1;
  public long     largeMax = -1;

  public ServerGenericUpdateEvent(String type, int stepsValue, int stepsMax) {
    this.type = type;
    this.stepsValue = stepsValue;
    this.stepsMax = stepsMax;
  }

  /**
   * Java picks this overload only for long arguments; int arguments match the other constructor
   * exactly, and the int pair here stays -1.
   */
  public ServerGenericUpdateEvent(String type, long largeValue, long largeMax) {
    this.type = type;
    this.largeValue = largeValue;
    this.largeMax = largeMax;
  }
}
