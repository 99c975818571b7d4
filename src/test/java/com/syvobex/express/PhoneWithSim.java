package com.syvobex.express;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import android.telephony.SmsManager;

/**
 * The phone has a SIM: Robolectric has no SMS service to name the default subscription, which
 * SmsManager.divideMessage asks for before an SMS is sent.
 */
@Implements(SmsManager.class)
public class PhoneWithSim extends ShadowSmsManager {
	/**
	 * A fixed subscription id means divideMessage finds a subscription without asking the SMS
	 * service Robolectric lacks.
	 */
	@Implementation
	protected int getSubscriptionId() {
		return 1;
	}
}
