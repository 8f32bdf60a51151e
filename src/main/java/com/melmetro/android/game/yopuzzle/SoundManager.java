/*
 * Lazily created process-wide player for short effects and background music. Ten effects load into
 * a SoundPool, built with the builder on Lollipop and later and the legacy constructor before
 * that, and are keyed by small int types. Music uses a MediaPlayer with a random track per type;
 * each track plays three times before another random pick. The enabled flags only block new
 * playback and do not stop music already playing.
 */
package com.melmetro.android.game.yopuzzle;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

import com.melmetro.android.game.yopuzzle.util.AppInfo;
import com.melmetro.android.game.yopuzzleFootball.R;

import java.util.Random;

public class SoundManager {

	private Context context;
	private SoundPool soundPool;
	private SparseIntArray soundIds;
	private boolean soundEnabled = true;
	private boolean musicEnabled = true;

	private static SoundManager instance;
	private MediaPlayer musicPlayer = null;
	private int currentMusicType = 0;
	private int musicLoopCount = 0;
	
	private SoundManager(Context c) {
		// Keeps the application context, so the singleton holds no Activity.
		context = c.getApplicationContext();
		loadSounds();
	}
	
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void createSoundPoolModern() {
	    AudioAttributes audioAttrib = new AudioAttributes.Builder()
	            .setUsage(AudioAttributes.USAGE_GAME)
	            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
	            .build();

	    SoundPool.Builder builder= new SoundPool.Builder();
	    builder.setAudioAttributes(audioAttrib);

	    this.soundPool = builder.build();
	}
	
	
	@SuppressWarnings("deprecation")
	private void createSoundPoolLegacy() {
	    this.soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	}
	
	/**
	 * The first caller's context is used; later calls ignore their argument.
	 */
	public static SoundManager getInstance(Context c) {
		if (instance == null) {
			instance = new SoundManager(c);
		}
		return instance;
	}
	
	
	private void loadSounds() {
		if(AppInfo.isLollipopOrLater()){
			createSoundPoolModern();
		}else{
			createSoundPoolLegacy();
		}
		
		soundIds = new SparseIntArray();
		// load returns a sample id at once while decoding continues in the background.
		soundIds.put(1, soundPool.load(context, R.raw.sound_win, 1));
		soundIds.put(2, soundPool.load(context, R.raw.sound_click, 1));
		soundIds.put(3, soundPool.load(context, R.raw.sound_start, 1));
		soundIds.put(4, soundPool.load(context, R.raw.sound_join, 1));
		soundIds.put(5, soundPool.load(context, R.raw.sound_rotate, 1));
		soundIds.put(6, soundPool.load(context, R.raw.sound_lose, 1));
		soundIds.put(7, soundPool.load(context, R.raw.sound_move, 1));
		soundIds.put(9, soundPool.load(context, R.raw.sound_wrong, 1));
		soundIds.put(8, soundPool.load(context, R.raw.sound_turn, 1));
		soundIds.put(10, soundPool.load(context, R.raw.sound_swap, 1));
	}
	/**
	 * Does nothing until getInstance has created the instance.
	 */
	public static void playSoundEffect(int soundType) {
		if (instance == null) {
			return;
		}
		instance.playSound(soundType);
	}
	
	public void stopMusic() {
		releaseMusicPlayer();
	}
	
	public int getMusicType() {
		return currentMusicType;
	}
	
	public void pauseMusic() {
		if (musicPlayer == null) {
			return;
		}
		musicPlayer.pause();
	}
	
	public void playSound(int soundType) {
		if (!soundEnabled) {
			return;
		}
		// A type with no mapping yields sample id 0.
		soundPool.play(soundIds.get(soundType), 1.0f, 1.0f, 1, 0, 1.0f);
	}
	
	public void playMusic(int type) {
		if (!musicEnabled) {
			return;
		}
		// Runs before the type check, so an unknown type stops the current music and starts
		// nothing.
		releaseMusicPlayer();
		int musicId = 0;
		Random rand = new Random();
		switch(type) {
		case 1: 
			int nextId = rand.nextInt(2);
			int menuSongs[] = {R.raw.music_menu_1, R.raw.music_menu_2};
			musicId = menuSongs[nextId];
			break;
		case 2:
			nextId = rand.nextInt(5);

			int gameSongs[] = {
				R.raw.music_bg_1,
				R.raw.music_bg_2,
				R.raw.music_bg_3,
				R.raw.music_bg_4,
				R.raw.music_bg_5
			};
			musicId = gameSongs[nextId];
			break;
		default:
			return;
		}
		if (musicId == 0) {
			return;
		}
		musicPlayer = MediaPlayer.create(context, musicId);
		if (musicPlayer == null) {
			return;
		}
		// Set only once a player was actually created.
		currentMusicType = type;
		musicPlayer.start();
		musicLoopCount = 0;
		// Completions 1 and 2 restart the same track, and completion 3 picks a new one, which may
		// be the same track. If music was disabled in the meantime, playMusic returns early and
		// the finished player stays idle.
		musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				musicLoopCount++;
				if (musicLoopCount == 3) {
					// play next random track
					playMusic(currentMusicType);
				} else {
					// repeat current track
					mp.start();
				}
			}
		});
	}
	public void resumeMusic(){
		if(null == musicPlayer){
			return ;
		}
		musicPlayer.start();
	}
	public void setMusicEnabled(boolean enabled) {
		musicEnabled = enabled;
	}
	public void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}
	/**
	 * The listener is removed before stop so no completion callback restarts playback. The type
	 * resets to 0, which getMusicType then reports.
	 */
	public void releaseMusicPlayer() {
		if (musicPlayer == null) {
			return;
		}
		musicPlayer.setOnCompletionListener(null);
		musicPlayer.stop();
		musicPlayer.release();
		musicPlayer = null;
		currentMusicType = 0;
	}	
}
