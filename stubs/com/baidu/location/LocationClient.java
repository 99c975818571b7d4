// Stand-in for the Baidu location SDK (not served by any registry): the client Globel starts.
// It has no positioning of its own: a fix exists only when one is given through the static test hook
// setTestLocation(BDLocation). A started client delivers the given fix to its listeners, on the main
// thread, when it starts, when requestLocation() is called, and when a new fix is given.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	// 当前给定的定位结果（没有时为null）
	private static BDLocation testLocation;
	// 已启动的客户端
	private static final List<LocationClient> startedClients = new ArrayList<LocationClient>();

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option;
	private boolean started = false;

	public LocationClient(Context context) {
		this.context = context;
	}

	/**
	 * Test hook: gives the fix every started client reports from now on (null: no fix) and delivers it
	 * to the listeners of the clients already started.
	 */
	public static void setTestLocation(BDLocation location) {
		List<LocationClient> clients;
		synchronized (LocationClient.class) {
			testLocation = location;
			clients = new ArrayList<LocationClient>(startedClients);
		}
		for (LocationClient client : clients) {
			client.requestLocation();
		}
	}

	public void registerLocationListener(BDLocationListener listener) {
		synchronized (listeners) {
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * The option is kept but ignored: no repeated fixes every scanSpan, unlike the SDK.
	 */
	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		synchronized (LocationClient.class) {
			if (started) {
				return;
			}
			started = true;
			startedClients.add(this);
		}
		requestLocation();
	}

	public void stop() {
		synchronized (LocationClient.class) {
			started = false;
			startedClients.remove(this);
		}
	}

	/**
	 * Asks for a fix now. Returns 0 when the request is taken (a fix, if one is given, follows on the
	 * main thread) and 1 when the client is not started.
	 */
	public int requestLocation() {
		final BDLocation location;
		synchronized (LocationClient.class) {
			if (!started) {
				return 1;
			}
			location = testLocation;
		}
		// With no fix, no callback runs at all; the SDK instead reports a failed fix.
		if (location == null) {
			return 0;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<BDLocationListener> copy;
				synchronized (listeners) {
					copy = new ArrayList<BDLocationListener>(listeners);
				}
				for (BDLocationListener listener : copy) {
					listener.onReceiveLocation(location);
				}
			}
		});
		return 0;
	}
}
