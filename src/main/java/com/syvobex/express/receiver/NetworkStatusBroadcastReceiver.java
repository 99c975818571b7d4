/*
 * Receives a custom network-status broadcast and, for that action only, reads the boolean
 * "ISONLINE" extra, defaulting to false.
 */
package com.syvobex.express.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkStatusBroadcastReceiver extends BroadcastReceiver {
	
    public final static String TAG = "NetworkStatusBroadcastReceiver";
    public final static String ACTION_NETWORK_STATUS_CHANGED="com.founder.ics.NETWORK_STATUS_CHANGED";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Putting the constant first keeps a null action from throwing.
		if(ACTION_NETWORK_STATUS_CHANGED.equals(intent.getAction()))

		{
			intent.getBooleanExtra("ISONLINE", false);
		}
	}

}
