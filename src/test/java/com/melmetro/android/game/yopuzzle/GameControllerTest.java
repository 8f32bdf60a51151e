/*
 * Robolectric tests for GameController with a ChallengeLimits of 5. They cover level limits and
 * challenge mode, score upload and prize queries over HTTP, and saving a bitmap to favorites,
 * collections or the wallpaper. Network tests point the controller at a local server through the
 * yopuzzle.server system property; that server is either GameServer or the small HttpServer that
 * serve builds. Replies are read from an Async.Inbox. The playing helper starts a game on the
 * controller's own GameState before each controller call.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Message;

import com.melmetro.android.game.yopuzzle.challenge.ChallengeLimits;
import com.melmetro.android.game.yopuzzle.stubs.GameServer;
import com.melmetro.android.game.yopuzzle.stubs.WallpaperStandIn;
import com.melmetro.android.game.yopuzzle.util.AppInfo;
import com.melmetro.android.game.yopuzzle.util.Digest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperStandIn.class)
public class GameControllerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final GameController controller = new GameController(context, new GameState(context), new ChallengeLimits(5));
	private HttpServer replies;

	/**
	 * Stops a server left running, for instance when an assertion failed before the test stopped
	 * it itself.
	 */
	@After
	public void stopServer() {
		if (replies != null) {
			replies.stop(0);
		}
	}

	/** A server that fails the first failures requests with 500, then answers body. */
	private void serve(int failures, String body) throws Exception {
		AtomicInteger count = new AtomicInteger();
		// Port 0 lets the system choose a free port; the actual port is read back below for the
		// property.
		replies = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		replies.createContext("/", ex -> {
			byte[] b = body.getBytes();
			// Requests are counted across the server's life. With failures 2, requests 1 and 2 get
			// 500 and request 3 gets 200.
			boolean fail = count.incrementAndGet() <= failures;
			ex.sendResponseHeaders(fail ? 500 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		replies.start();
		System.setProperty("yopuzzle.server", "http://127.0.0.1:" + replies.getAddress().getPort());
	}

	private Message prizeReply(String body) throws Exception {
		serve(0, body);
		Async.Inbox inbox = new Async.Inbox();
		controller.fetchAsync("p1", inbox);
		Message msg = inbox.next();
		// Only the latest server is held in replies, so it is stopped here before a later
		// prizeReply in the same test starts another.
		stopServer();
		return msg;
	}

	private GameState playing(String albumId, String name, int level) {
		GameState gs = controller.gameState;
		gs.initGame(2, 1, 2, new Album(albumId, name, 10, 2, null), null);
		gs.currentLevel = level;
		return gs;
	}

	@Test
	public void limitAndChallengeRules() {
		GameState gs = playing("1", "Cats", 5);
		// Level 5 reaches a limit of 5 and level 4 does not. With ChallengeLimits(0), not even
		// level 99 reaches it.
		assertTrue(controller.isLimitReached());
		gs.currentLevel = 4;
		assertFalse(controller.isLimitReached());
		controller.limits = new ChallengeLimits(0);
		gs.currentLevel = 99;
		assertFalse(controller.isLimitReached());
		assertTrue(controller.isChallengeMode());
		gs.pieceCount = 3;
		// Challenge mode holds under limit 0 until pieceCount is changed to 3.
		assertFalse(controller.isChallengeMode());
	}

	@Test
	public void uploadThenPrizeQueryThroughTheServer() throws Exception {
		GameServer server = new GameServer();
		server.use();
		GameState gs = playing("9", "Dogs", 3);
		gs.customSettings = new BoardConfig(3, 2, 4, 5, 0, 90, 0, 7);
		gs.totalScore = 420;
		Async.Inbox inbox = new Async.Inbox();
		controller.uploadAsync("p1", inbox);
		// An upload reports 10 on success and 11 on failure. The submit id is stored in prefs in
		// both cases, as the p2 upload below shows.
		assertEquals(10, inbox.next().what);
		assertEquals("p1", controller.prefs.getString("last_submit_id", null));
		assertEquals("420", server.scores.get(0).get("score"));
		// The server received the total score and the last BoardConfig value, 7, as extra.
		assertEquals("7", server.scores.get(0).get("extra"));

		inbox = new Async.Inbox();
		controller.fetchAsync("p1", inbox);
		Message msg = inbox.next();
		// A prize reply of 12 carries err in arg1 and the text in obj; 13 means no prize could be
		// given.
		assertEquals(12, msg.what);
		assertEquals(0, msg.arg1);
		assertEquals("score 420, rank 1 of 1", msg.obj);
		inbox = new Async.Inbox();
		controller.fetchAsync("other", inbox);
		assertEquals("err < 0", 13, inbox.next().what);

		server.stop();
		inbox = new Async.Inbox();
		controller.uploadAsync("p2", inbox);
		// With the server stopped, both the upload and the prize query report failure.
		assertEquals("server down", 11, inbox.next().what);
		assertEquals("p2", controller.prefs.getString("last_submit_id", null));
		inbox = new Async.Inbox();
		controller.fetchAsync("p1", inbox);
		assertEquals(13, inbox.next().what);
	}

	@Test
	public void uploadRetriesThreeTimes() throws Exception {
		playing("9", "Dogs", 3);
		serve(2, "ok");
		Async.Inbox inbox = new Async.Inbox();
		controller.uploadAsync("p1", inbox);
		// Two failures followed by success still give 10. Three failures give 11, so the upload
		// makes three attempts.
		assertEquals(10, inbox.next().what);
		stopServer();
		serve(3, "ok");
		inbox = new Async.Inbox();
		controller.uploadAsync("p1", inbox);
		assertEquals(11, inbox.next().what);
	}

	@Test
	public void prizeRepliesThatAreNoPrize() throws Exception {
		// A reply with err 2 and a msg is passed on as 12 with arg1 2. A reply without msg, an
		// empty object, or text that is not JSON gives 13.
		Message msg = prizeReply("{\"err\":2,\"msg\":\"gold\"}");
		assertEquals(12, msg.what);
		assertEquals(2, msg.arg1);
		assertEquals("no msg", 13, prizeReply("{\"err\":0}").what);
		assertEquals("short", 13, prizeReply("{ }").what);
		assertEquals("not json", 13, prizeReply("<html>").what);
	}

	@Test
	public void picturesAreSavedUnderAlbumAndLevel() {
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		playing("9", "Cats", 3);
		Async.Inbox inbox = new Async.Inbox();
		controller.saveToFavorites(bitmap, inbox);
		Message msg = inbox.next();
		assertEquals(4, msg.what);
		File file = new File((String) msg.obj);
		// The favorites file is named after the album name and the level minus one: level 3 gives
		// Cats_2.jpg.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "YoPuzzle2/favorites/Cats_2.jpg"), file);
		assertTrue(file.length() > 0);

		AppInfo.init(context);
		playing("-1", "Cats", 1);
		inbox = new Async.Inbox();
		controller.saveToCollections(bitmap, inbox);
		msg = inbox.next();
		assertEquals(30, msg.what);
		// For album -1 at level 1, the collection file is named after the MD5 of the package name,
		// with suffix _0.
		assertEquals(Digest.md5(context.getPackageName()) + "_0.jpg", new File((String) msg.obj).getName());

		inbox = new Async.Inbox();
		controller.setWallpaper(bitmap, inbox);
		assertEquals(6, inbox.next().what);
		// WallpaperStandIn records the bitmap it was given, so the same object must arrive there.
		assertSame(bitmap, WallpaperStandIn.current);
	}

	@Test
	public void noStorageOrNoBitmap() {
		playing("9", "Cats", 3);
		Async.Inbox inbox = new Async.Inbox();
		controller.saveToCollections(null, inbox);
		controller.setWallpaper(null, inbox);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		controller.saveToFavorites(bitmap, inbox);
		controller.saveToCollections(bitmap, inbox);
		// The null-bitmap calls post nothing. With storage removed, the inbox ends with exactly
		// the favorites failure 5 and the collections failure 31.
		Async.waitFor(() -> inbox.got.size() == 2);
		assertEquals(5, inbox.got.get(0).what);
		assertEquals(31, inbox.got.get(1).what);
	}
}
