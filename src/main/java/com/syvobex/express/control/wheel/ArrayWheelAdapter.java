/*
 * Offers an array's elements to a wheel as their toString() text. A null array counts as zero
 * items, and a null element or an out-of-range index gives null, which getMaximumLength skips.
 */
package com.syvobex.express.control.wheel;

/**
 * 数组滚轮适配器：选项的文字取各元素的toString()
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
	private T[] items; // 选项

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items != null ? items.length : 0;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount() && items[index] != null) {
			return items[index].toString();
		}
		return null;
	}

	@Override
	public int getMaximumLength() {
		int max = 0;
		for (int i = 0; i < getItemsCount(); i++) {
			String item = getItem(i);
			if (item != null && item.length() > max)
				max = item.length();
		}
		return max;
	}
}
