/*
 * Receives a broadcast and only writes an info log line; it starts nothing else.
 */
package com.syvobex.express.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("StartupReceiver", "StartupReceiver");
	}
}
