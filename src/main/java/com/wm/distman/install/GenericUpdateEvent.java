package com.wm.distman.install;

/**
 * A progress update of some type: steps (int) or large values (long); -1 = not set.
 */
public class GenericUpdateEvent {
	public Object object = null;
	public String type = null;
	public int stepsValue = -1;
	public int stepsMax = -1;
	public long largeValue = -1;
	public long largeMax = -1;

	public GenericUpdateEvent(String type, int stepsValue, int stepsMax) {
		this.type = type;
		this.stepsValue = stepsValue;
		this.stepsMax = stepsMax;
	}

	public GenericUpdateEvent(String type, long largeValue, long largeMax) {
		this.type = type;
		this.largeValue = largeValue;
		this.largeMax = largeMax;
	}
}
