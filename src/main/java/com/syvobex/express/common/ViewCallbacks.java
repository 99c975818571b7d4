package com.syvobex.express.common;

import android.view.View;
import android.view.ViewGroup;

public class ViewCallbacks {
	public interface OnClosedListener {
		void onClosed();
	}

	public interface ViewUpdater {
		public View update(int function, int subFunction, boolean isFirst,
				View view, ViewGroup parent);

		public View update(int subFunction, View view);

		public View update(int function, boolean isFirst, View view,
				ViewGroup parent);
	}

}
