/*
 * Static facts about the app and the device, filled from a Context by init and null or 0 until
 * then.
 */
package com.melmetro.android.game.yopuzzle.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * Facts about the installed app and the device, filled once by init.
 */
public final class AppInfo {
	public static String packageName;
	public static String deviceId;
	public static int versionCode;

	public static void init(Context ctx) {
		// packageName doubles as the done flag, so later calls keep the first values.
		if (packageName != null) {
			return;
		}
		packageName = ctx.getPackageName();
		deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			versionCode = ctx.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package gives version 0.
			versionCode = 0;
		}
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
