/*
 * Runs the game's side work around a shared GameState, ChallengeLimits and Prefs. It talks to
 * ApiClient on fresh threads: a score submit with up to three tries, and a prize query with up to
 * four. It saves the current picture as a JPEG into the favorites or collections directory, or
 * sets it as wallpaper. Each outcome goes back to the caller as a Handler message code. Prefs are
 * loaded in the constructor, so they can be read as soon as the controller exists.
 */
package com.melmetro.android.game.yopuzzle;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melmetro.android.game.yopuzzle.challenge.ChallengeLimits;
import com.melmetro.android.game.yopuzzle.util.AppInfo;
import com.melmetro.android.game.yopuzzle.util.Digest;
import com.melmetro.android.game.yopuzzle.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class GameController {
	public GameState gameState;
	public ChallengeLimits limits;
	public Prefs prefs;
	
	private final String logTag = "GameController";
	private Context context;

	GameController(Context ctx, GameState gs, ChallengeLimits cl) {
		this.gameState = gs;
		this.limits = cl;
		context = ctx;
		prefs = new Prefs(ctx);
		prefs.load();
	}

	/**
	 * Each call starts a new thread, so two calls run two independent queries. Results arrive only
	 * through msg_handler.
	 */
	public void fetchAsync(String prize_id, Handler msg_handler) {
		new Thread(new FetchTask(prize_id, msg_handler)).start();
	}
	
	/**
	 * A max level of zero or less means no limit. With max 10, level 10 gives true and level 9
	 * gives false.
	 */
	public boolean isLimitReached() {
		int intBoundary = this.limits.getMaxLevel();
		
		if (intBoundary <= 0) {
			return false;
		}
		
		if (   this.gameState.currentLevel >= intBoundary) {
			return true;
		}
		
		return false;
	}
	
	public boolean isChallengeMode(){
		return 2 == this.gameState.pieceCount;
	}
	
	/**
	 * The id is stored before the thread starts, so it is recorded even when every submit attempt
	 * fails.
	 */
	public void uploadAsync(String id, Handler msg_handler) {

		this.prefs.saveLastSubmitId(id);
		new Thread(new SubmitTask(id, msg_handler)).start();

	}
	

	/**
	 * Non-static because run reads gameState from the enclosing controller. The values are read on
	 * the worker thread when run executes, not when the task is built.
	 */
	final class SubmitTask implements Runnable {
		private final String pid;
		private final Handler handler;
		
		private boolean has_cancelled;
		
		SubmitTask(String prize_id, Handler msg_handler)
		{
			pid = prize_id;
			handler = msg_handler;
			has_cancelled = false;
		}
		

		public void run()
		{
			ApiClient t_worker = ApiClient.getInstance();
			Album t_album = gameState.albumInfo;
			
			int t_bif_width = 0;
			int t_bif_height = 0;
			int t_bif_play = 0;
			int t_bif_rotate_min = 0;
			int t_bif_rotate_max = 0;
			int t_bif_extra = 0;
			
			// Without custom settings, all six board values are submitted as 0.
			BoardConfig t_board = gameState.customSettings;
			
			if(null != t_board){
				t_bif_width = t_board.width;
				t_bif_height = t_board.height;
				t_bif_play = t_board.play;
				t_bif_rotate_min = t_board.rotateMin;
				t_bif_rotate_max = t_board.rotateMax;
				t_bif_extra = t_board.extra;
			}
			
			boolean t_rst = false;
			
			// we retry 3 times
			for(int i = 0; i < 3; i++){
				
				// The attempts run back to back with no delay, and the loop stops at the first
				// true result.
				t_rst = t_worker.submitScore(
						t_album.id, gameState.gameType, gameState.gameMode, 
						gameState.totalScore, gameState.totalTime, 
						pid, 
						t_bif_width, t_bif_height,
						t_bif_play, 
						t_bif_rotate_min, t_bif_rotate_max,
						t_bif_extra
						);
				
				if(true == t_rst){
					break;
				}
			}
			
			if(true == has_cancelled){
				return;
			}
			
			// Only one message is sent, after all attempts are done.
			if(true == t_rst){
				this.handler.sendEmptyMessage(10); // upload score success
			}else{
				this.handler.sendEmptyMessage(11); // upload score failed
			}
			
		}
	}
	/**
	 * Static, so it uses only its own prize id and handler and no controller state.
	 */
	public static final class FetchTask implements Runnable {
		private final String prizeId;
		private final Handler handler;
		
		FetchTask(String prize_id, Handler msg_handler)
		{
			prizeId = prize_id;
			handler = msg_handler;
		}
		
		public void run()
		{
			ApiClient tApiClient = ApiClient.getInstance();
			String jsonStr = "";
			Message  tRstMsg = null;
			
			String strPid = null;
			int iReLoginFlag = 0;
			
			// A reply counts only if it is longer than four characters, parses as JSON with an int
			// "err" of zero or more, and has a "msg" string. Anything else falls through to the
			// next of the four queries.
			for(int i = 0; i < 4; i++){
				jsonStr = tApiClient.queryPrize(this.prizeId);
				
				if(null != jsonStr && jsonStr.length() > 4){
					
					try {
						JSONObject td = new JSONObject(jsonStr);
						// A missing or non-int "err" throws JSONException, which the catch below
						// swallows before the loop tries again.
						iReLoginFlag = td.getInt("err");
						strPid = null;
						
						try{
							String tstr = td.getString("msg");
							strPid = new String(tstr.getBytes(),"utf-8");
						}catch (UnsupportedEncodingException e) {  
				            e.printStackTrace();  
				        }
						
						if(iReLoginFlag >= 0){
							if(null != strPid){
								// Message 12 carries err in arg1 and the msg text in obj.
								tRstMsg = new Message();
								tRstMsg.what = 12;
								tRstMsg.arg1 = iReLoginFlag;
								tRstMsg.obj = strPid;
								break;
							}
						}
					} catch (JSONException e) {
					}
					
				}
			}
			
			// With a null handler nothing is reported. Otherwise it sends either message 12, or
			// message 13 once all four queries have failed.
			if (null != tRstMsg) {
				if (null != handler)
					handler.sendMessage(tRstMsg);
			} else {
				if (null != handler)
					handler.sendEmptyMessage(13);
			}
		}
	}

	
	/**
	 * Every failure path sends 5. Success sends 4 with the file path in obj, then asks the media
	 * scanner to index the new file.
	 */
	public void saveToFavorites(Bitmap bitmap, Handler msg_handler) {
		if (StorageUtil.isStorageAvailable() == false) {
			msg_handler.sendEmptyMessage(5);
			return;
		}
		File e_d = StorageUtil.getDirectory("YoPuzzle2/favorites/", true);
		if (e_d.exists() == false) {
			msg_handler.sendEmptyMessage(5);
			return;
		}
		String file_name = imageFileName();
		String file_path = e_d.getAbsolutePath() + File.separator + file_name;
		// write a file
		try (FileOutputStream fs = new FileOutputStream(file_path)) {
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fs) == false) {
				throw new IOException("JPEG compression failed: " + file_path);
			}
		} catch (Exception e) {
			Log.d(logTag, e.getMessage());
			msg_handler.sendEmptyMessage(5);
			return;
		}
		Message e_m = new Message();
		e_m.what = 4;
		e_m.obj = file_path;
		msg_handler.sendMessage(e_m);
		MediaScannerConnection.scanFile(this.context, new String[] { file_path }, null, null);
	}
	
	/**
	 * A null bitmap returns with no message at all. There is no exists check here, so a directory
	 * that cannot be used shows up as a FileOutputStream error and also reports 31.
	 */
	public void saveToCollections(Bitmap bitmap, Handler msg_handler){
		if(null == bitmap){
			return ;
		}
		if (StorageUtil.isStorageAvailable() == false) {
            msg_handler.sendEmptyMessage(31);
            return;
        }
		File t_d = StorageUtil.getDirectory("YoPuzzle2/collections/", true);
		String file_name = imageFileName();
		String file_path = t_d.getAbsolutePath() + File.separator + file_name;
		
		try (FileOutputStream fs = new FileOutputStream(file_path)) {
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fs) == false) {
				throw new IOException("JPEG compression failed: " + file_path);
			}
		} catch (Exception e) {
			msg_handler.sendEmptyMessage(31);
			return;
		}
		
		Message e_m = new Message();
		e_m.what = 30;
		e_m.obj = file_path;
		msg_handler.sendMessage(e_m);
		MediaScannerConnection.scanFile(this.context, new String[] { file_path }, null, null);
		
	}
	/**
	 * A null bitmap returns silently. Any exception from setBitmap sends 7; success sends 6. It
	 * runs on the caller's thread.
	 */
	public void setWallpaper(Bitmap bitmap, Handler msg_handler) {
		if (bitmap == null) {
			return;
		}
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this.context);
		try {
			wallpaperManager.setBitmap(bitmap);
		} catch (Exception e) {
			msg_handler.sendEmptyMessage(7);
			return;
		}
		msg_handler.sendEmptyMessage(6);
	}
	/**
	 * Uses the album name, or the MD5 of the package name when the album id is "-1", plus the
	 * level minus one. Album "cats" at level 3 gives "cats_2.jpg". Saving the same album and level
	 * again overwrites the earlier file.
	 */
	private String imageFileName() {
		Album gallery = gameState.albumInfo;
		String tname = gallery.name;
		
		if (gallery.id.equals("-1") == true) {
			tname = Digest.md5(AppInfo.packageName);
		} 
		return tname + "_" + (gameState.currentLevel-1) + ".jpg";
	}
}
