/*
 * Two callback interfaces: a no-argument close notification, and a view builder whose three update
 * overloads match child, flat-list and group row signatures of list adapters.
 */
package com.syvobex.express.common;

import android.view.View;
import android.view.ViewGroup;

public class ViewCallbacks {
	public interface OnClosedListener {
		void onClosed();
	}

	public interface ViewUpdater {
		public View update(int groupPosition, int childPosition, boolean isLastChild,
				View view, ViewGroup parent);

		public View update(int position, View view);

		public View update(int groupPosition, boolean isExpanded, View view,
				ViewGroup parent);
	}

}
