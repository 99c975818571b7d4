package com.syvobex.express.control.wheel;

/**
 * 滚轮数据适配器
 */
public interface WheelAdapter {
	/**
	 * 选项个数
	 */
	int getItemsCount();

	/**
	 * 第index项的文字，index越界时为null
	 */
	String getItem(int index);

	/**
	 * 最长选项的字符数，用于计算宽度
	 */
	int getMaximumLength();
}
