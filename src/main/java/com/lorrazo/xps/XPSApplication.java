/*
 * Fills the shared config and XPSService when the process starts, before any activity reads them.
 */
package com.lorrazo.xps;

import android.app.Application;
import android.provider.Settings;

import com.lorrazo.lib.XPSDataStore;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.dataservice.XConfig;
import com.lorrazo.xlib.dataservice.XDataService;

import java.io.File;
import java.util.Locale;

/**
 * Gives the data services what they need from the Context at start.
 */
public class XPSApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		XConfig config = XDataService.getInstance().getConfig();
		// The trailing separator is needed because cache paths are built by plain string joining.
		config.setCachePath(getCacheDir().getPath() + File.separator);
		config.DeviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Replaces the default "zh-CN" with the tag of the device locale, for example "en-US".
		config.AppLang = Locale.getDefault().toLanguageTag();
		// From here on, XPSService.getStore no longer returns null.
		XPSService.getInstance().setStore(new XPSDataStore(this));
	}
}
