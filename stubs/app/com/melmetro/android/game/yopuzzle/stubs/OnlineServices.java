/*
 * Stand-in for the ad network and the sign-in service, which can't be had here: it only shows and
 * logs what arrived.
 */
package com.melmetro.android.game.yopuzzle.stubs;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public final class OnlineServices {
	public static void request(Context ctx, String what) {
		Log.i("OnlineServices", "stand-in got: " + what);
		Toast.makeText(ctx, "stand-in: " + what, Toast.LENGTH_SHORT).show();
	}
}
