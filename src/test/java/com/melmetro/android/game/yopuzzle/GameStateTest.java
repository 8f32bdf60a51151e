/*
 * Robolectric tests for GameState's level setup, scoring and save files. The game helper calls
 * initGame with an album named Cats of a given total, sets the level and runs configureLevel. Each
 * check then reads the rows, cols, time, shape, distortion and rotation that were derived. The
 * type argument picks the table the test names describe, and mode 2 takes its board from a
 * BoardConfig. Save tests write with saveGame to filePath and read the file back into a new
 * GameState with loadGame.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GameStateTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private GameState game(int type, int mode, int level, int total) {
		GameState gs = new GameState(context);
		gs.initGame(type, mode, 1, new Album("7", "Cats", total, 3, null), null);
		gs.currentLevel = level;
		gs.configureLevel();
		return gs;
	}

	private static void assertBoard(GameState gs, int rows, int cols) {
		assertEquals("rows", rows, gs.rows);
		assertEquals("cols", cols, gs.cols);
	}

	@Test
	public void standardTableFollowsProgressWithTimeInMode0() {
		GameState gs = game(2, 0, 1, 100);
		assertBoard(gs, 3, 3);
		// 9 cells * pi^2 * 2.0 + 6
		assertEquals(183, gs.levelTime);
		assertEquals(0, gs.distortion);
		// The board grows with progress through the album: level 50 of 100 gives 5x6, and level 91
		// with type 7 gives 8x8.
		assertBoard(game(2, 0, 50, 100), 5, 6);
		assertBoard(game(7, 0, 91, 100), 8, 8);
	}

	@Test
	public void mode1HasSmallBoardsBelowLevel5AndNoTime() {
		// Below level 5, mode 1 gives 2x2 for type 2 at level 2 and 2x3 at level 4. Level 90 gives
		// 4x5, and levelTime stays 0 throughout.
		assertBoard(game(2, 1, 2, 100), 2, 2);
		assertBoard(game(1, 1, 4, 100), 2, 3);
		assertBoard(game(5, 1, 4, 100), 2, 3);
		GameState gs = game(2, 1, 90, 100);
		assertBoard(gs, 4, 5);
		assertEquals(0, gs.levelTime);
	}

	@Test
	public void distortedTableSetsShapeDistortionAndRotation() {
		GameState gs = game(1, 0, 30, 100);
		assertBoard(gs, 5, 5);
		// At level 30 the shape is 30. Level 95 adds rotation 1, and stepping to 96 gives shape 16
		// with distortion 2.
		assertEquals(30, gs.shape);
		assertEquals(1, gs.distortion);
		assertEquals(0, gs.rotation);
		gs = game(6, 0, 95, 100);
		assertBoard(gs, 8, 8);
		assertEquals(1, gs.rotation);
		gs.nextLevel(); // level 96 > 40: shape wraps, distortion grows
		assertEquals(16, gs.shape);
		assertEquals(2, gs.distortion);
	}

	@Test
	public void simpleTableWalksTheShapeSequence() {
		GameState gs = game(5, 0, 1, 100);
		assertEquals(0, gs.shape);
		// Each nextLevel moves type 5 to the next shape in this sequence, and after 30 it starts
		// over at 0.
		int[] expected = { 1, 2, 3, 5, 7, 10, 15, 17, 20, 21, 30, 0 };
		for (int shape : expected) {
			gs.nextLevel();
			assertEquals(shape, gs.shape);
		}
	}

	@Test
	public void mode2TakesTheRequestBoard() {
		GameState gs = new GameState(context);
		gs.initGame(1, 2, 5, new Album(), new BoardConfig(1, 2, 4, 3, 0, 90, 0, 0));
		gs.configureLevel();
		// Mode 2 takes rows and cols from the BoardConfig, and its 90 gives rotation 1. The shape
		// is only checked to lie in 0 to 39.
		assertBoard(gs, 3, 4);
		assertEquals(1, gs.rotation);
		assertEquals(1, gs.distortion);
		assertTrue(gs.shape >= 0 && gs.shape < 40);
		gs.initGame(2, 2, 5, new Album(), new BoardConfig(2, 2, 6, 2, 0, 0, 0, 0));
		gs.configureLevel();
		assertBoard(gs, 2, 6);
	}

	@Test
	public void scoreWithAndWithoutLevelTime() {
		GameState gs = game(2, 1, 70, 100); // 4x4, no time limit
		gs.recordLevelResult(100, 20);
		// The 4x4 untimed level with arguments 100 and 20 scores 235. Two such results add up to
		// 470 points and 200 time.
		assertEquals(235, gs.lastScore);
		gs.recordLevelResult(100, 20);
		assertEquals(470, gs.totalScore);
		assertEquals(200, gs.totalTime);

		gs = game(2, 0, 15, 100); // 4x4 with levelTime 16 * pi^2 * 2.0 + 8 = 323
		gs.recordLevelResult(100, 20);
		// The timed level adds the time left, 323 minus 100, to the 235, giving 458.
		assertEquals(235 + 323 - 100, gs.lastScore);
	}

	@Test
	public void saveAndLoadRoundTrip() throws Exception {
		GameState gs = game(1, 0, 12, 40);
		gs.recordLevelResult(50, 10);
		JSONObject puzzle = new JSONObject().put("Shape", 4).put("Style", 2).put("Rows", 6).put("Cols", 7)
				.put("Distortion", 3).put("Rotation", 1).put("Cut", 9).put("Pieces", new JSONArray("[1,2]"));
		assertEquals(0, gs.saveGame(puzzle));
		// The save must not contain the key AlbumInfo in plain text, so its content is not stored
		// as readable JSON.
		assertFalse("encoded", new String(Files.readAllBytes(new File(gs.filePath).toPath())).contains("AlbumInfo"));

		GameState loaded = new GameState(context);
		assertTrue(loaded.loadGame(gs.filePath));
		assertTrue(loaded.restored);
		assertEquals("Cats", loaded.albumInfo.name);
		assertEquals(3, loaded.albumInfo.type);
		assertEquals(40, loaded.pieceTotal);
		assertEquals(gs.totalScore, loaded.totalScore);
		assertEquals(12, loaded.currentLevel);
		assertEquals(2, loaded.pieces.length());
		loaded.configureLevel();
		// After a restore, configureLevel takes the saved puzzle's Rows 6 and Cols 7 rather than
		// the table; the next level falls back to the table's 5x5.
		assertBoard(loaded, 6, 7);
		loaded.nextLevel(); // level 13 of 40 is configured again
		assertBoard(loaded, 5, 5);
	}

	@Test
	public void loadWithoutPuzzleDataAndInMode2() {
		GameState gs = new GameState(context);
		gs.initGame(1, 2, 5, new Album("3", "Board", 0, 5, null), new BoardConfig(1, 2, 5, 4, 0, 0, 0, 0));
		gs.configureLevel();
		assertEquals(0, gs.saveGame(null));
		GameState loaded = new GameState(context);
		assertTrue(loaded.loadGame(gs.filePath));
		// Saving with null puzzle data loads with restored false, while the mode 2 board size
		// survives the round trip.
		assertFalse(loaded.restored);
		assertEquals(4, loaded.customSettings.rows);
		assertEquals(5, loaded.customSettings.cols);
		loaded.configureLevel();
		assertBoard(loaded, 4, 5);
	}

	@Test
	public void badFilesDoNotLoadAndDeleteRemovesTheSave() throws IOException {
		GameState gs = new GameState(context);
		// A missing file, an empty file and undecodable text each make loadGame return false.
		assertFalse(gs.loadGame(new File(context.getFilesDir(), "none.yo").getPath()));
		File file = new File(context.getFilesDir(), "bad.yo");
		file.createNewFile();
		assertFalse("empty", gs.loadGame(file.getPath()));
		try (FileWriter w = new FileWriter(file)) {
			w.write("%% not a save %%");
		}
		assertFalse("undecodable", gs.loadGame(file.getPath()));

		gs = game(2, 1, 1, 10);
		gs.saveGame(null);
		assertTrue(new File(gs.filePath).exists());
		assertTrue(gs.deleteCurrentSave());
		assertFalse(new File(gs.filePath).exists());
		// A fresh GameState has no save to delete, so deleteCurrentSave reports false.
		assertFalse(new GameState(context).deleteCurrentSave());
	}
}
