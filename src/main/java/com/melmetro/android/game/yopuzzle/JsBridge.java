/*
 * Exposes methods to a WebView page. UI actions become messages to uiHandler, either empty ones or
 * ones carrying a SearchRequest; until setUIHandler is called, those actions are silently dropped.
 * Config getters and setters pass straight through to the Prefs singleton. Request builders check
 * their arguments and drop bad calls without reporting anything. JavaScript interface methods run
 * on a WebView background thread, which is why work is handed to a Handler.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.melmetro.android.game.yopuzzle.util.AppInfo;

public class JsBridge {
	private Context context;
	private Handler uiHandler;
	private Prefs prefs;
	public JsBridge(Context ctx) {
		context = ctx;
		uiHandler = null;
		prefs = Prefs.getInstance();
	}
	
	// show a Toast from javascript
	@JavascriptInterface
	public void show_toast(String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}
	@JavascriptInterface
	public void show_rad(int ad_type) {
		if (uiHandler == null) {
			return;
		}
		uiHandler.sendEmptyMessage(81);
	}
	@JavascriptInterface
	public void show_iad(int ad_type) {
		if (uiHandler == null) {
			return;
		}
		uiHandler.sendEmptyMessage(82);
	}
	
	@JavascriptInterface
	public void review_game() {
		if (uiHandler == null) {
			return;
		}
		uiHandler.sendEmptyMessage(7);
	}
	
	@JavascriptInterface
	public void share_game(){
		if(null == uiHandler){
			return;
		}
		uiHandler.sendEmptyMessage(19);
	}
	
	@JavascriptInterface
	public String get_device_id() {
		return AppInfo.deviceId;
	}
	
	/**
	 * Fixed value, with no lookup.
	 */
	@JavascriptInterface
	public int get_platform() {
		return 0;
	}
	
	@JavascriptInterface
	public int get_price() {
		return 0;
	}
	
	@JavascriptInterface
	public boolean cfg_get_bool(String key, boolean def) {
		return prefs.getBool(key, def);
	}
	@JavascriptInterface
	public int cfg_get_int(String key, int def) {
		return prefs.getInt(key, def);
	}
	@JavascriptInterface
	public long cfg_get_long(String key, long def) {
		return prefs.getLong(key, def);
	}
	@JavascriptInterface
	public String cfg_get_str(String key, String def) {
		return prefs.getString(key, def);
	}

	@JavascriptInterface
	public void cfg_set_bool(String key, boolean val) {
		prefs.setBool(key, val);
	}

	@JavascriptInterface
	public void cfg_set_int(String key, int val) {
		prefs.setInt(key, val);
	}
	
	@JavascriptInterface
	public void cfg_set_long(String key, long val) {
		prefs.setLong(key, val);
	}

	@JavascriptInterface
	public void cfg_set_str(String key, String val) {
		prefs.setString(key, val);
	}
	@JavascriptInterface
	public void on_signin() {
		if(null == uiHandler){
			return;
		}
		uiHandler.sendEmptyMessage(11);
	}
	@JavascriptInterface
	public void on_signout() {
		if(null == uiHandler){
			return;
		}
		uiHandler.sendEmptyMessage(12);
	}
	@JavascriptInterface
	public int get_ver_code() {
		return AppInfo.versionCode;
	}

	@JavascriptInterface
	public String get_pkg_name() {
		return AppInfo.packageName;
	}
	
	/**
	 * Drops the call when the id or name is empty, when the id is below -4, or when a non-negative
	 * id has a count of 0 or less. For example, "7" with count 0 is dropped, while ids -4 to -1
	 * accept any count. A non-numeric aid makes Integer.parseInt throw NumberFormatException out
	 * of this method.
	 */
	@JavascriptInterface
	public void selected_album(String aid, String aName, int aCount) {
		if (uiHandler == null) {
			return;
		}
		
		if (aid == null || aid.length() == 0 || aName == null || aName.length() == 0) {
			return;
		}
		
		int albumID = Integer.parseInt(aid);
		if (albumID < -4) {
			return;
		}
		
		if (albumID >= 0 && aCount <= 0) {
			return; 
		}
		
		int messageType = 4;
		int t_albumType = 0;
		
		// -4 gives message 15 with type 4, -3 gives 16 with 3, -2 gives 4 with 1, -1 gives 4 with
		// 0, and any other id gives 4 with 2.
		switch(albumID) {
		case -4:
			messageType = 15;
			t_albumType = 4;
			break;
		case -3:
			messageType = 16;
			t_albumType = 3;
			break;
		case -2:
			t_albumType = 1;
			break;
		case -1:
			t_albumType = 0;
			break;
		default:
			t_albumType = 2;
			break;
		}
		
		// Built without an image source.
		Album albumInfo = new Album(aid, aName, aCount, t_albumType, null);
		SearchRequest req = new SearchRequest();
		req.params = albumInfo;
		req.type = 0;
		
		Message msg = new Message();
		msg.what = messageType;
		msg.obj = req;
		
		uiHandler.sendMessage(msg);
	}
	
	/**
	 * Not annotated, so the page cannot call it; it is used from Java. It overwrites the type of
	 * the caller's Album with 3 and passes index as the request page.
	 */
	public void selected_external_gallery(Album albumInfo, int index) {
		if (uiHandler == null) {
			return;
		}
		
		int messageType = 4;

		albumInfo.type = 3;
		SearchRequest req = new SearchRequest();
		req.params = albumInfo;
		req.type = 0;
		req.page = index;
		
		Message msg = new Message();
		msg.what = messageType;
		msg.obj = req;
		
		uiHandler.sendMessage(msg);
	}
	
	/**
	 * Requires a play value from 1 to 8 and a width and height of at least 1. The board mode is
	 * fixed at 2. The request goes out as message 10, with request type 2 and album type 5.
	 */
	@JavascriptInterface
	public void selected_bottle(String bid, String bName, int bifPlay, 
			int bifWidth, int bifHeight, int rotateMin, int rotateMax,
			int levelRandom, int bifGLevel) {
		
		if(null == uiHandler){
			return;
		}
		
		if(bifPlay <= 0 || bifPlay >= 9){
			return ;
		}
		
		if(bifWidth < 1 || bifHeight < 1){
			return ;
		}
		
		BoardConfig tConfig = new BoardConfig(bifPlay, 
				2, bifWidth, bifHeight, 
				rotateMin, rotateMax, levelRandom, bifGLevel);
		
		Album tAlbum = new Album();
		
		tAlbum.id = bid;
		tAlbum.name = bName;
		tAlbum.type = 5;
		
		SearchRequest req = new SearchRequest();
		req.board = tConfig;
		req.params = tAlbum;
		req.type = 2;
			
		Message msg = new Message();
		msg.what = 10;
		msg.obj = req;
		uiHandler.sendMessage(msg);
	}
	/**
	 * Requires at least one image, a count from 1 to 8 and a mode from 0 to 2. Only mode 2 checks
	 * that width and height are at least 1. The request goes out as message 9, with request type 1
	 * and album type 2.
	 */
	@JavascriptInterface
	public void challenge_master(String mid, String mName, int imgCnt, 
			int bifCnt, int bifMode, int bifWidth, int bifHeight,
			int rotateMin, int rotateMax, 
			int playTime, int bifExtra) {
		
		if(null == uiHandler){
			return;
		}
		
		if(imgCnt < 1){
			return;
		}
		if(bifCnt <= 0 || bifCnt >= 9){
			return ;
		}
		
		if(bifMode <= -1 || bifMode >= 3){
			return ;
		}
		
		if(bifMode == 2) {
			if(bifWidth < 1 || bifHeight < 1){
				return ;
			}
		}
		
		BoardConfig tConfig = new BoardConfig(
				bifCnt, 
				bifMode, bifWidth, bifHeight, 
				rotateMin, rotateMax, playTime, bifExtra);
		
		Album tAlbum = new Album(mid, mName, imgCnt, 2, null);
		
		SearchRequest req = new SearchRequest();
		req.board = tConfig;
		req.params = tAlbum;
		req.type = 1;
			
		Message msg = new Message();
		msg.what = 9;
		msg.obj = req;
		uiHandler.sendMessage(msg);
	}
	
	/**
	 * Must be called before page actions have any effect.
	 */
	public void setUIHandler(Handler mhandle_ui) {
		uiHandler = mhandle_ui;
	}
	
}
