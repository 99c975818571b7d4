/*
 * Offers the integers minValue to maxValue inclusive: 1 to 12 gives 12 items, with index 0 as "1"
 * and a widest width of 2 characters. A maxValue below minValue gives zero items.
 */
package com.syvobex.express.control.wheel;

/**
 * 数字滚轮适配器：从minValue到maxValue（含）的整数
 */
public class NumericWheelAdapter implements WheelAdapter {
	private int minValue; // 最小值
	private int maxValue; // 最大值

	public NumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		return Math.max(0, maxValue - minValue + 1);
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			return Integer.toString(minValue + index);
		}
		return null;
	}

	@Override
	public int getMaximumLength() {
		return Math.max(Integer.toString(minValue).length(), Integer.toString(maxValue).length());
	}
}
