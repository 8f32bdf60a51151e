/*
 * Robolectric tests that start a fresh MainActivity through AppHost before each test and drive it
 * through JsBridge calls, button clicks and grid item clicks. They then check which panel is
 * shown, the GameState and ChallengeLimits values, the music type, toasts, dialogs and started
 * intents. Checks that depend on background work wait first, with Async.waitFor, by joining the
 * search worker, or through finishBackground. The photo search tests talk to AppHost's
 * PhotoSearchServer unless a test starts its own.
 */
package com.melmetro.android.game.yopuzzle;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzle.stubs.AppHost;
import com.melmetro.android.game.yopuzzle.stubs.PhotoSearchServer;
import com.melmetro.android.game.yopuzzleFootball.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app as the launcher starts it, driven as a user and the menu page drive it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private MainActivity app;

	@Before
	public void start() throws Exception {
		app = AppHost.start();
	}

	private View view(int id) {
		return app.findViewById(id);
	}

	private boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	private void tap(int id) {
		view(id).performClick();
		Async.waitFor(() -> true);
	}

	private static void pick(GridView grid, int position) {
		// The item view is null, and the position doubles as the row id.
		grid.performItemClick(null, position, position);
		Async.waitFor(() -> true);
	}

	private static String title(GridView grid, int position) {
		// Builds a fresh row view for the position and reads its album_title text.
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.album_title)).getText().toString();
	}

	/** Waits for the AsyncTasks started so far to end their work off the UI thread. */
	private static void finishBackground() throws InterruptedException {
		// SERIAL_EXECUTOR runs tasks one at a time in the order queued, so this countDown runs
		// only after every earlier task has ended.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
	}

	@Test
	public void startShowsTheMenuWithBridgeNavBarAndMusic() {
		WebView web = (WebView) view(R.id.web_menu);
		assertTrue(shown(R.id.web_menu));
		assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
		assertSame(app.bridge, shadowOf(web).getJavascriptInterface("Bridge"));
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// On the menu the close button shows and refresh is hidden, since showPanel shows refresh
		// for the gallery alone.
		assertTrue(view(R.id.btn_close).isShown());
		assertFalse(shown(R.id.btn_refresh));
		assertEquals(1, app.soundManager.getMusicType());
	}

	@Test
	public void bridgeServices() {
		JsBridge bridge = app.bridge;
		assertEquals(app.getPackageName(), bridge.get_pkg_name());
		assertEquals(1, bridge.get_ver_code());
		bridge.show_toast("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		bridge.review_game();
		Async.waitFor(() -> true);
		// review_game and share_game must start the same intents as handleMessage's store link and
		// share chooser.
		Intent review = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals("market://details?id=" + app.getPackageName(), review.getDataString());
		bridge.share_game();
		Async.waitFor(() -> true);
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		String[] said = { "rewarded ad", "interstitial ad", "sign-in", "sign-out" };
		Runnable[] calls = { () -> bridge.show_rad(1), () -> bridge.show_iad(1), bridge::on_signin, bridge::on_signout };
		for (int i = 0; i < said.length; i++) {
			calls[i].run();
			Async.waitFor(() -> true);
			// Each toast is a fixed prefix plus the label that handleMessage passes to
			// OnlineServices.request.
			assertEquals("stand-in: " + said[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void albumStartsAGameAndCloseGoesBack() {
		// Album "-2" has no BoardConfig, so startGame sets up a classic game at level 1.
		app.bridge.selected_album("-2", "Classic", 40);
		Async.waitFor(() -> true);
		assertTrue(shown(R.id.panel_game));
		assertEquals("Classic · level 1", ((TextView) view(R.id.tv_game_title)).getText().toString());
		GameState gs = app.controller.gameState;
		assertEquals(40, gs.pieceTotal);
		assertEquals(3, gs.rows);
		// Nine segments, one per piece, mean a 3 by 3 preview for the 3 rows.
		assertEquals(9, ((List<?>) ReflectionHelpers.getField(app.shapeView, "m_segmentArray")).size());
		// 0 means no challenge limit.
		assertEquals(0, app.controller.limits.getMaxLevel());
		assertEquals(2, app.soundManager.getMusicType());
		// The first close returns to the menu and music 1; the second, made on the menu, finishes
		// the Activity.
		tap(R.id.btn_close);
		assertTrue(shown(R.id.web_menu));
		assertEquals(1, app.soundManager.getMusicType());
		tap(R.id.btn_close);
		assertTrue(app.isFinishing());
	}

	@Test
	public void customBoardAndChallengeUseTheirBoards() {
		// A mode 2 board reads its width and height as cols 4 and rows 3.
		app.bridge.selected_bottle("b", "Board", 2, 4, 3, 0, 0, 0, 0);
		Async.waitFor(() -> true);
		GameState gs = app.controller.gameState;
		assertEquals(2, gs.gameMode);
		assertEquals(3, gs.rows);
		assertEquals(4, gs.cols);
		assertFalse(app.controller.isChallengeMode());
		// The 5 becomes the challenge's last level, the only case here where isChallengeMode is
		// true.
		app.bridge.challenge_master("m", "Master", 5, 6, 1, 0, 0, 0, 0, 0, 0);
		Async.waitFor(() -> true);
		assertEquals(6, gs.gameType);
		assertEquals(1, gs.gameMode);
		assertEquals(2, gs.rows);
		assertEquals(5, app.controller.limits.getMaxLevel());
		assertTrue(app.controller.isChallengeMode());
		assertEquals("Master · level 1", ((TextView) view(R.id.tv_game_title)).getText().toString());
	}

	@Test
	public void settingsAndInfoDialogs() {
		tap(R.id.btn_setting);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(1); // music off
		assertFalse(app.controller.prefs.getBool(MainActivity.KEY_MUSIC, true));
		// Music off stops the player, so no type plays.
		assertEquals(0, app.soundManager.getMusicType());
		shadowOf(dialog).clickOnItem(0); // sound off
		assertFalse(app.controller.prefs.getBool(MainActivity.KEY_SOUND, true));
		app.bridge.selected_album("-2", "Classic", 40);
		Async.waitFor(() -> true);
		// startGame's playMusic(2) leaves nothing playing while music is off.
		assertEquals("no music in the game", 0, app.soundManager.getMusicType());
		shadowOf(dialog).clickOnItem(1); // music on again
		// Turning music on with the game shown plays type 2, since applySettings picks by
		// currentPanel.
		assertEquals(2, app.soundManager.getMusicType());

		tap(R.id.btn_info);
		String info = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		assertTrue(info, info.contains("Version 1") && info.contains(app.getPackageName()));
	}

	@Test
	public void imageSearchFillsTheGridAndAThumbnailStartsAGame() throws Exception {
		// Album "-4" opens the search panel instead of a game.
		app.bridge.selected_album("-4", "Search", 0);
		Async.waitFor(() -> true);
		assertTrue(shown(R.id.panel_search));
		GridView grid = (GridView) view(R.id.grid_thumb);
		((EditText) view(R.id.ed_keyword)).setText("beach");
		view(R.id.btn_search_image).performClick();
		// The grid's list changes on the UI thread alone: what the search's worker found waits for it.
		Object search = ReflectionHelpers.getField(grid.getOnItemClickListener(), "this$0");
		((Thread) ReflectionHelpers.getField(ReflectionHelpers.getField(search, "source"), "worker")).join();
		// When the worker has ended, one result is listed; the second still waits for the UI
		// thread.
		assertEquals(1, grid.getAdapter().getCount());
		Async.waitFor(() -> grid.getAdapter().getCount() == 2 && grid.getAdapter().getItem(1) != null);
		ImageAdapter.ImageItem item = (ImageAdapter.ImageItem) grid.getAdapter().getItem(0);
		// The first thumbnail was decoded at 64 pixels wide.
		assertEquals(64, item.bitmap.getWidth());
		pick(grid, 0);
		assertTrue(shown(R.id.panel_game));
		// A picked result becomes a type 4 album named after the keyword.
		assertEquals(4, app.controller.gameState.albumInfo.type);
		assertEquals("beach", app.controller.gameState.albumInfo.name);

		app.bridge.selected_album("-4", "Search", 0);
		((EditText) view(R.id.ed_keyword)).setText("zebra");
		tap(R.id.btn_search_image);
		// A keyword with no results shows the no-more-results toast and leaves the grid empty.
		Async.waitFor(() -> app.getString(R.string.no_more_search_result).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, grid.getAdapter().getCount());

		// Failed downloads show a placeholder each, which the next search's clear recycles.
		System.setProperty("flickr.photo.host", AppHost.photoSearch.address() + "/none%d");
		((EditText) view(R.id.ed_keyword)).setText("beach");
		for (int i = 0; i < 2; i++) {
			tap(R.id.btn_search_image);
			Async.waitFor(() -> grid.getAdapter().getCount() == 2 && grid.getAdapter().getItem(1) != null);
		}
		// The clear recycles only the old list's bitmaps, not the placeholder of the list now
		// shown.
		assertFalse(((ImageAdapter.ImageItem) grid.getAdapter().getItem(0)).bitmap.isRecycled());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		File folder = temp.newFolder();
		// 35 copies of one photo give the server 35 results for the keyword "page".
		for (int i = 0; i < 35; i++) {
			Files.copy(new File(AppHost.PHOTOS, "city/city_night.jpg").toPath(), new File(folder, "page" + i + ".jpg").toPath());
		}
		PhotoSearchServer server = new PhotoSearchServer(folder);
		server.use();
		try {
			app.bridge.selected_album("-4", "Search", 0);
			GridView grid = (GridView) view(R.id.grid_thumb);
			((EditText) view(R.id.ed_keyword)).setText("page");
			tap(R.id.btn_search_image);
			// The first page lists 30; selecting its last item makes the grid load the remaining
			// 5.
			Async.waitFor(() -> grid.getAdapter().getCount() == 30 && grid.getAdapter().getItem(29) != null);
			grid.setSelection(29);
			Async.waitFor(() -> grid.getAdapter().getCount() == 35 && grid.getAdapter().getItem(34) != null);
		} finally {
			// Stops this server and makes AppHost's server the one in use again for later tests.
			server.stop();
			AppHost.photoSearch.use();
		}
	}

	@Test
	public void galleryListsAlbumsOpensOneAndPicksAPhoto() throws Exception {
		app.bridge.selected_album("-3", "Gallery", 0);
		Async.waitFor(() -> true);
		assertTrue(shown(R.id.panel_gallery));
		// Refresh shows only while the gallery panel is shown.
		assertTrue(shown(R.id.btn_refresh));
		GridView grid = (GridView) view(R.id.user_gallery_grid);
		ListAdapter albums = grid.getAdapter();
		Async.waitFor(() -> albums.getCount() == 3);
		// The list changes on the UI thread alone, and a refresh drops what the scan it cancels left queued.
		app.albumPicker.refresh();
		finishBackground();
		// The first refresh has emptied the list, and nothing reaches it until the UI thread runs.
		assertEquals(0, albums.getCount());
		app.albumPicker.refresh();
		finishBackground();
		Async.waitFor(() -> true);
		// 3 rather than 6: the cancelled scan's queued albums were dropped.
		assertEquals(3, albums.getCount());
		assertEquals("beach city forest", title(grid, 0) + " " + title(grid, 1) + " " + title(grid, 2));
		assertFalse(shown(R.id.tv_no_gallery));
		ImageView icon = albums.getView(1, null, grid).findViewById(R.id.album_icon);
		// The album icon becomes a 210-pixel-wide thumbnail once it is decoded.
		Async.waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 210);

		pick(grid, 1);
		Async.waitFor(() -> albums.getCount() == 3);
		assertEquals("city", ((TextView) view(R.id.tv_album_name)).getText().toString());
		// Inside an album row 0 is the back item, so city's 2 photos make 3 rows.
		assertEquals(app.getString(R.string.text_back), title(grid, 0));
		tap(R.id.btn_refresh);
		Async.waitFor(() -> albums.getCount() == 3);
		pick(grid, 2);
		GameState gs = app.controller.gameState;
		assertTrue(shown(R.id.panel_game));
		assertEquals(3, gs.albumInfo.type);
		assertEquals(2, gs.albumInfo.files);
		// Position 2 is the second photo, so the game starts at level 2.
		assertEquals(2, gs.currentLevel);

		tap(R.id.btn_close);
		app.bridge.selected_album("-3", "Gallery", 0);
		pick(grid, 1);
		Async.waitFor(() -> albums.getCount() == 3);
		// Row 0 goes back to the album list, which starts with beach.
		pick(grid, 0); // back
		Async.waitFor(() -> albums.getCount() == 3 && view(R.id.tv_album_name) != null);
		assertEquals("beach", title(grid, 0));
	}
}
