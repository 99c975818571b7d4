/*
 * Pairs a group's data with its child items, which start empty.
 */
package com.syvobex.express.control.expandablelistview;

import java.util.ArrayList;
import java.util.List;

public class TreeGroup
{
	public Object data;
	public List<Object> items;

	public TreeGroup() {
		items = new ArrayList<Object>();
	}
}
