package com.talletia.standin;

import org.robolectric.Robolectric;

/**
 * Registers the stand-in device stores (DeviceStoreProvider) for every authority the restore
 * library writes to. Robolectric forgets registered providers after each test, so each test
 * registers them again; each registration starts with empty stores.
 */
public class DeviceStores {

	/**
	 * Under Robolectric, an authority missing from this list has no provider.
	 */
	public static final String[] AUTHORITIES = { "com.android.contacts", "sms", "mms", "com.android.calendar",
			"call_log", "browser", "com.ume.browser.bookmark", "talletia.com.cn.alarmclock", "com.android.deskclock",
			"talletia.com.cn.provider.NotePad", "settings" };

	public static void register() {
		for (String authority : AUTHORITIES) {
			// Each call makes a new provider per authority, each with its own empty stores.
			Robolectric.setupContentProvider(DeviceStoreProvider.class, authority);
		}
	}
}
