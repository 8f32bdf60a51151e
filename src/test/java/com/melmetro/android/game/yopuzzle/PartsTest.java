/*
 * Robolectric tests of smaller parts: SoundManager effects and music, NavigationBar's codes,
 * ImageAdapter's loading cell, MainActivity's empty gallery text, CurveBuilder's piece edges and
 * ShapeView's outline. SoundManager comes from getInstance and is shared between tests, so each
 * test sets the switches it needs and turns back on any it switched off. Its private soundPool and
 * musicPlayer fields are read by reflection to see what played.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melmetro.android.game.yopuzzle.ui.NavigationBar;
import com.melmetro.android.game.yopuzzle.ui.ShapeView;
import com.melmetro.android.game.yopuzzleFootball.R;

import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static ShadowSoundPool effects(SoundManager sm) {
		return shadowOf((SoundPool) ReflectionHelpers.getField(sm, "soundPool"));
	}

	private static MediaPlayer player(SoundManager sm) {
		return ReflectionHelpers.getField(sm, "musicPlayer");
	}

	@Test
	public void soundEffectsByTypeAndTheirSwitch() {
		SoundManager sm = SoundManager.getInstance(context);
		sm.setSoundEnabled(true);
		// Sound type n plays entry n-1: type 1 is sound_win, type 2 sound_click, and so on up to
		// type 10, sound_swap.
		int[] sounds = { R.raw.sound_win, R.raw.sound_click, R.raw.sound_start, R.raw.sound_join, R.raw.sound_rotate,
				R.raw.sound_lose, R.raw.sound_move, R.raw.sound_turn, R.raw.sound_wrong, R.raw.sound_swap };
		effects(sm).clearPlayed();
		for (int type = 1; type <= 10; type++) {
			sm.playSound(type);
			assertTrue("type " + type, effects(sm).wasResourcePlayed(sounds[type - 1]));
		}
		effects(sm).clearPlayed();
		sm.setSoundEnabled(false);
		// The static playSoundEffect also obeys the switch, so nothing is played.
		SoundManager.playSoundEffect(2);
		assertFalse(effects(sm).wasResourcePlayed(R.raw.sound_click));
		sm.setSoundEnabled(true);
	}

	@Test
	public void musicPlaysEachTrackThreeTimesAndFollowsItsSwitch() {
		// Gives every media source a length of 100 and no preparation delay, so the shadow player
		// can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		SoundManager sm = SoundManager.getInstance(context);
		sm.setMusicEnabled(true);
		sm.playMusic(2);
		MediaPlayer first = player(sm);
		assertTrue(first.isPlaying());
		shadowOf(first).invokeCompletionListener();
		shadowOf(first).invokeCompletionListener();
		// After two completions the same player is still playing. The third completion replaces it
		// while the music type stays 2, so each track plays three times before the next.
		assertSame(first, player(sm));
		assertTrue(first.isPlaying());
		shadowOf(first).invokeCompletionListener();
		assertNotSame(first, player(sm));
		assertEquals(2, sm.getMusicType());

		sm.pauseMusic();
		assertFalse(player(sm).isPlaying());
		sm.resumeMusic();
		assertTrue(player(sm).isPlaying());
		sm.stopMusic();
		assertEquals(0, sm.getMusicType());
		sm.setMusicEnabled(false);
		sm.playMusic(1);
		// With music off, playMusic leaves no player at all.
		assertNull(player(sm));
		sm.setMusicEnabled(true);
	}

	@Test
	public void navigationBarSendsItsCodesAndClicks() {
		SoundManager sm = SoundManager.getInstance(context);
		sm.setSoundEnabled(true);
		effects(sm).clearPlayed();
		Async.Inbox inbox = new Async.Inbox();
		View bar = new NavigationBar(context, inbox).getBarView();
		int[] buttons = { R.id.btn_close, R.id.btn_setting, R.id.btn_info, R.id.btn_refresh };
		// Close, setting, info and refresh send 5, 6, 8 and 20, and each click also plays
		// sound_click once, four times in all.
		int[] codes = { 5, 6, 8, 20 };
		for (int button : buttons) {
			bar.findViewById(button).performClick();
		}
		// The bar posts its codes through the handler, so the looper is drained before reading the
		// inbox.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < codes.length; i++) {
			assertEquals(codes[i], inbox.got.get(i).what);
		}
		assertEquals(4, effects(sm).getResourcePlaybacks(R.raw.sound_click).size());
	}

	@Test
	public void imageAdapterShowsALoadingCellAfterTheImages() {
		ImageAdapter adapter = new ImageAdapter(context);
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		adapter.addImage(bitmap, 7);
		adapter.setShowLoading(true);
		assertEquals(2, adapter.getCount());
		assertNull(adapter.getItem(1));
		assertTrue(adapter.getView(1, null, null) instanceof ProgressBar);
		// With loading on, the extra last cell has no item and is a ProgressBar. Passing that
		// ProgressBar as the recycled view for an image position still gives an ImageView.
		View cell = adapter.getView(0, adapter.getView(1, null, null), null);
		assertTrue(cell instanceof ImageView);
		assertEquals(7, adapter.getItemId(0));
		adapter.setShowLoading(false);
		assertEquals(1, adapter.getCount());
		adapter.clear();
		// The item id is the one given to addImage, and clear recycles the stored bitmaps.
		assertTrue(bitmap.isRecycled());
	}

	@Test
	public void emptyGalleryShowsItsText() {
		MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits, draining the main looper, until the no-gallery text becomes visible.
		Async.waitFor(() -> app.findViewById(R.id.tv_no_gallery).getVisibility() == View.VISIBLE);
	}

	@Test
	public void curveBuilderCutsTheBoardIntoPieces() {
		ArrayList<BorderSegment> pieces = new CurveBuilder().buildSegments(400, 300, 4, 3, new Random(1), 1, 2);
		// A 400x300 board cut into 4 by 3 gives 12 pieces of 100x100, listed row by row: index 1
		// is right of index 0, and index 4 is below it. Neighbours share corner objects. Outer
		// edges have shift 0, and inner edges have shift 1 or -1.
		assertEquals(12, pieces.size());
		BorderSegment first = pieces.get(0), next = pieces.get(1), below = pieces.get(4);
		assertEquals(100f, first.bottomRight.x, 0);
		assertEquals(100f, first.bottomRight.y, 0);
		assertSame(first.topRight, next.topLeft);
		assertSame(first.bottomLeft, below.topLeft);
		assertEquals("top border", 0, first.topLeft.horizontalShift);
		assertEquals("left border", 0, first.topLeft.verticalShift);
		assertEquals("inner edge", 1, Math.abs(first.topRight.verticalShift));
		assertEquals("inner edge", 1, Math.abs(first.bottomLeft.horizontalShift));
		assertEquals(2, first.horizontalStyle);

		RectF line = new RectF(), tabbed = new RectF(), back = new RectF();
		Path path = new Path();
		// With style 0 the edge from (0,0) to (100,0) is flat. Style 2 adds a tab on the
		// negative-y side only. Drawing the same edge from (100,0) back with -1 gives the same
		// bounds, so the pieces on both sides get a matching edge.
		new CurveBuilder().appendCurve(path, 0, 0, 0, 100, 0, 1, 0, 2);
		path.computeBounds(line, true);
		assertEquals(0f, line.height(), 0);
		path = new Path();
		new CurveBuilder().appendCurve(path, 2, 0, 0, 100, 0, 1, 0, 2);
		path.computeBounds(tabbed, true);
		assertTrue("tab to the left of the way", tabbed.top < 0 && tabbed.bottom == 0);
		path = new Path();
		path.moveTo(100, 0);
		new CurveBuilder().appendCurve(path, 2, 100, 0, 0, 0, -1, 0, 2);
		path.computeBounds(back, true);
		assertEquals("the edge run backwards", tabbed, back);
	}

	@Test
	public void shapeViewDrawsTheLevelsOutlines() {
		ShapeView view = new ShapeView(context);
		// A 3 by 2 layout makes 6 pieces. After drawing, the outline's right edge lies at the last
		// piece's bottom-right x.
		view.updateLayout(3, 2, 1, 2);
		ArrayList<BorderSegment> pieces = ReflectionHelpers.getField(view, "m_segmentArray");
		assertEquals(6, pieces.size());
		view.onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		Path outlines = ReflectionHelpers.getField(view, "m_path");
		RectF bounds = new RectF();
		outlines.computeBounds(bounds, true);
		assertEquals(pieces.get(5).bottomRight.x, bounds.right, 0);
	}
}
