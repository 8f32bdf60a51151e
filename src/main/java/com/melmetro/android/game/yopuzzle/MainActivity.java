/*
 * Runs the app in one Activity: the menu page calls into a JsBridge, and the bridge, the
 * navigation bar and the search view each get handler and post messages to it, which handleMessage
 * turns into game starts, panel changes, dialogs and intents. showPanel keeps one of the four
 * panels visible and records it in currentPanel, which the close message and applySettings both
 * read. Music type 1 goes with the menu-side panels and type 2 with the game.
 */
package com.melmetro.android.game.yopuzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzle.challenge.ChallengeLimits;
import com.melmetro.android.game.yopuzzle.gallery.ImageCache;
import com.melmetro.android.game.yopuzzle.stubs.OnlineServices;
import com.melmetro.android.game.yopuzzle.ui.AlbumPicker;
import com.melmetro.android.game.yopuzzle.ui.NavigationBar;
import com.melmetro.android.game.yopuzzle.ui.ShapeView;
import com.melmetro.android.game.yopuzzle.util.AppInfo;
import com.melmetro.android.game.yopuzzleFootball.R;

/**
 * The launcher: the menu page with its bridge, the navigation bar, and the search, gallery and
 * game panels, one shown at a time; its handler carries out the messages that they send.
 */
public class MainActivity extends Activity implements Handler.Callback {
	/**
	 * Prefs keys of the two settings switches; a key never stored reads as on, and the settings
	 * dialog maps its items 0 and 1 to them in this order.
	 */
	static final String KEY_SOUND = "sound_on";
	static final String KEY_MUSIC = "music_on";

	GameController controller;
	SoundManager soundManager;
	JsBridge bridge;
	NavigationBar navigationBar;
	AlbumPicker albumPicker;
	ShapeView shapeView;
	/**
	 * Bound to the main looper with this as callback, so handleMessage runs on the UI thread
	 * whichever thread posts the message.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), this);
	private View menuPanel, searchPanel, galleryPanel, gamePanel, currentPanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppInfo.init(this);
		// The controller builds the Prefs that the bridge takes, so it comes first.
		controller = new GameController(this, new GameState(this), new ChallengeLimits(0));
		soundManager = SoundManager.getInstance(this);
		setContentView(R.layout.main);

		WebView web = findViewById(R.id.web_menu);
		web.getSettings().setJavaScriptEnabled(true);
		bridge = new JsBridge(this);
		bridge.setUIHandler(handler);
		// Added before loadUrl, because a WebView exposes an added interface only to pages loaded
		// after the call.
		web.addJavascriptInterface(bridge, "Bridge");
		web.loadUrl("file:///android_asset/index.html");

		navigationBar = new NavigationBar(this, handler);
		((ViewGroup) findViewById(R.id.root)).addView(navigationBar.getBarView(), 0);
		menuPanel = web;
		searchPanel = findViewById(R.id.panel_search);
		galleryPanel = findViewById(R.id.panel_gallery);
		gamePanel = findViewById(R.id.panel_game);
		new ImageSearchView(this, searchPanel, handler);
		albumPicker = new AlbumPicker(this, new ImageCache(), galleryPanel, bridge);
		shapeView = new ShapeView(this);
		((ViewGroup) gamePanel).addView(shapeView);

		// Shown before applySettings, which picks the music type from currentPanel, so the menu
		// starts with type 1.
		showPanel(menuPanel);
		// The player is shared with an earlier start of this Activity: the menu's music starts anew.
		soundManager.stopMusic();
		applySettings();
	}

	private void showPanel(View panel) {
		for (View p : new View[] { menuPanel, searchPanel, galleryPanel, gamePanel }) {
			p.setVisibility(p == panel ? View.VISIBLE : View.GONE);
		}
		currentPanel = panel;
		navigationBar.setRefreshVisible(panel == galleryPanel);
	}

	/** Applies the sound and music switches kept in Prefs; music plays for the panel shown. */
	private void applySettings() {
		soundManager.setSoundEnabled(controller.prefs.getBool(KEY_SOUND, true));
		boolean music = controller.prefs.getBool(KEY_MUSIC, true);
		soundManager.setMusicEnabled(music);
		if (!music) {
			soundManager.stopMusic();
		} else if (soundManager.getMusicType() == 0) {
			soundManager.playMusic(currentPanel == gamePanel ? 2 : 1);
		}
	}

	/**
	 * A game with the request's album, on the board of its BoardConfig (a classic timed game when it
	 * has none), from the request's page on; a challenge ends after its images.
	 */
	private void startGame(SearchRequest req) {
		GameState gs = controller.gameState;
		BoardConfig board = req.board;
		Album album = req.params;
		gs.initGame(board != null ? board.play : 1, board != null ? board.mode : 0, album.type, album, board);
		// The request's page becomes the level before configureLevel runs; gs.cols, gs.rows and
		// the title are read after it.
		gs.currentLevel = req.page;
		gs.configureLevel();
		// A type 1 request is a challenge whose last level is the album's file count, so 5 files
		// end it after level 5; other types get 0, which means no limit.
		controller.limits = new ChallengeLimits(req.type == 1 ? album.files : 0);

		((TextView) findViewById(R.id.tv_game_title)).setText(getString(R.string.game_title, album.name, gs.currentLevel));
		shapeView.updateLayout(gs.cols, gs.rows, gs.distortion, gs.style);
		showPanel(gamePanel);
		soundManager.playMusic(2);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Codes 4, 9 and 10 each carry a SearchRequest in msg.obj and start a game.
		switch (msg.what) {
		case 4:
		case 9:
		case 10:
			startGame((SearchRequest) msg.obj);
			break;
		case 15:
			showPanel(searchPanel);
			break;
		case 16:
			showPanel(galleryPanel);
			break;
		case 20:
			albumPicker.refresh();
			break;
		case 5:
			// Close steps back to the menu from any panel and ends the Activity only when the menu
			// is already shown.
			if (currentPanel == menuPanel) {
				finish();
			} else {
				showPanel(menuPanel);
				soundManager.playMusic(1);
			}
			break;
		case 6:
			boolean[] on = { controller.prefs.getBool(KEY_SOUND, true), controller.prefs.getBool(KEY_MUSIC, true) };
			new AlertDialog.Builder(this).setTitle(R.string.settings)
					.setMultiChoiceItems(R.array.settings_items, on, (dialog, which, checked) -> {
						// Each toggle is stored and applied at once; OK only dismisses the dialog.
						controller.prefs.setBool(which == 0 ? KEY_SOUND : KEY_MUSIC, checked);
						applySettings();
					}).setPositiveButton(android.R.string.ok, null).show();
			break;
		case 8:
			new AlertDialog.Builder(this).setTitle(R.string.info)
					.setMessage(getString(R.string.info_text, AppInfo.versionCode, AppInfo.packageName))
					.setPositiveButton(android.R.string.ok, null).show();
			break;
		case 7:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppInfo.packageName)));
			break;
		case 19:
			Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
			startActivity(Intent.createChooser(share, getString(R.string.app_name)));
			break;
		case 81:
			OnlineServices.request(this, "rewarded ad");
			break;
		case 82:
			OnlineServices.request(this, "interstitial ad");
			break;
		case 11:
			OnlineServices.request(this, "sign-in");
			break;
		case 12:
			OnlineServices.request(this, "sign-out");
			break;
		default:
			// Unhandled codes return false, leaving the message to the Handler's own
			// handleMessage.
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		soundManager.pauseMusic();
	}

	@Override
	protected void onResume() {
		super.onResume();
		soundManager.resumeMusic();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the shared player; onCreate stops it again for a later start.
		soundManager.stopMusic();
	}
}
