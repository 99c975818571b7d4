/*
 * Pairs a node's data with a list of child groups, initially empty.
 */
package com.syvobex.express.control.expandablelistview;

import java.util.ArrayList;
import java.util.List;

public class TreeNode
{
	public Object data;
	public List<TreeGroup> children;

	public TreeNode() {
		children = new ArrayList<TreeGroup>();
	}
}
