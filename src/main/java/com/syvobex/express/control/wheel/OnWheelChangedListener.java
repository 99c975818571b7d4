package com.syvobex.express.control.wheel;

/**
 * 滚轮当前项变化的监听器
 */
public interface OnWheelChangedListener {
	/**
	 * Called when the wheel's current item is set or scrolled to.
	 * @param wheel the wheel
	 * @param oldValue the index before
	 * @param newValue the index now current
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
