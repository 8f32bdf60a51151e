/*
 * Robolectric tests for JsBridge, the calls the page makes into the app. They check which
 * selected_album, selected_bottle and challenge_master arguments post a message to the UI handler,
 * what SearchRequest each message carries, and that cfg values persist. Calls made before
 * setUIHandler post nothing. The whats helper drains the main looper and lists the what codes
 * received, in order.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.melmetro.android.game.yopuzzle.challenge.ChallengeLimits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final GameController controller = new GameController(context, new GameState(context), new ChallengeLimits(0));
	private final JsBridge bridge = new JsBridge(context);
	private final Async.Inbox inbox = new Async.Inbox();

	private String whats() {
		// The bridge's messages arrive through the main looper, which must be drained before
		// reading.
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder out = new StringBuilder();
		for (Message m : inbox.got) {
			out.append(m.what).append(' ');
		}
		return out.toString().trim();
	}

	private SearchRequest request(int i) {
		return (SearchRequest) inbox.got.get(i).obj;
	}

	@Test
	public void selectedAlbumRules() {
		bridge.selected_album("-2", "Classic", 40); // no handler: dropped
		bridge.setUIHandler(inbox);
		// Each of these is rejected: an empty id, a null name, id -5, or a file count of 0 for an
		// ordinary album.
		bridge.selected_album("", "A", 1);
		bridge.selected_album("5", null, 1);
		bridge.selected_album("-5", "A", 1);
		bridge.selected_album("3", "A", 0);
		assertEquals("", whats());
		bridge.selected_album("-4", "Search", 0);
		bridge.selected_album("-3", "Gallery", 0);
		bridge.selected_album("-2", "Classic", 40);
		bridge.selected_album("-1", "Football", 30);
		bridge.selected_album("3", "Mine", 5);
		// Id -4 posts 15 and -3 posts 16; ids -2, -1 and a positive id each post 4. The request
		// types by id are -4 to 4, -3 to 3, -2 to 1, -1 to 0, and a positive id to 2.
		assertEquals("15 16 4 4 4", whats());
		int[] types = { 4, 3, 1, 0, 2 };
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], request(i).params.type);
		}
		assertEquals(5, request(4).params.files);
		assertEquals("Mine", request(4).params.name);
	}

	@Test
	public void bottleAndChallengeRules() {
		bridge.selected_bottle("b", "Board", 2, 4, 3, 0, 90, 0, 0);
		bridge.challenge_master("m", "Master", 5, 2, 1, 0, 0, 0, 0, 0, 0);
		bridge.setUIHandler(inbox);
		// Each of these calls has one value out of range. For selected_bottle, the first number is
		// 0 or 9, or the second or third is 0. For challenge_master, the first number is 0, the
		// second is 9, the third is -1 or 3, or the fifth is 3 while the third is 2.
		bridge.selected_bottle("b", "Board", 0, 4, 3, 0, 0, 0, 0);
		bridge.selected_bottle("b", "Board", 9, 4, 3, 0, 0, 0, 0);
		bridge.selected_bottle("b", "Board", 2, 0, 3, 0, 0, 0, 0);
		bridge.selected_bottle("b", "Board", 2, 4, 0, 0, 0, 0, 0);
		bridge.challenge_master("m", "Master", 0, 2, 1, 0, 0, 0, 0, 0, 0);
		bridge.challenge_master("m", "Master", 5, 9, 1, 0, 0, 0, 0, 0, 0);
		bridge.challenge_master("m", "Master", 5, 2, -1, 0, 0, 0, 0, 0, 0);
		bridge.challenge_master("m", "Master", 5, 2, 3, 0, 0, 0, 0, 0, 0);
		bridge.challenge_master("m", "Master", 5, 2, 2, 0, 3, 0, 0, 0, 0);
		assertEquals("", whats());
		bridge.selected_bottle("b", "Board", 2, 4, 3, 0, 90, 0, 0);
		bridge.challenge_master("m", "Master", 5, 2, 1, 0, 0, 0, 0, 60, 0);
		// The bottle posts 10 with a mode 2 board: rows from its third number, cols from its
		// second, 90 as rotation 1, and type 5. The challenge posts 9 with type 1, a mode 1 board,
		// and its first number as files.
		assertEquals("10 9", whats());
		BoardConfig board = request(0).board;
		assertEquals(2, board.mode);
		assertEquals(3, board.rows);
		assertEquals(4, board.cols);
		assertEquals(1, board.rotation);
		assertEquals(5, request(0).params.type);
		assertEquals(1, request(1).type);
		assertEquals(1, request(1).board.mode);
		assertEquals(5, request(1).params.files);
	}

	@Test
	public void cfgValuesAreKeptAcrossNewPrefs() {
		bridge.cfg_set_bool("b", true);
		bridge.cfg_set_int("i", 7);
		bridge.cfg_set_long("l", 1L << 40);
		bridge.cfg_set_str("s", "text");
		// A new GameController is created between writing and reading, and the values read back by
		// a new JsBridge are unchanged. A missing key returns the given default.
		new GameController(context, new GameState(context), new ChallengeLimits(0));
		JsBridge again = new JsBridge(context);
		assertTrue(again.cfg_get_bool("b", false));
		assertEquals(7, again.cfg_get_int("i", 0));
		assertEquals(1L << 40, again.cfg_get_long("l", 0));
		assertEquals("text", again.cfg_get_str("s", null));
		assertEquals("def", again.cfg_get_str("none", "def"));
	}
}
