/*
 * Checks ASprite against the font_menu and interface_menu resources: frame geometry, clipping,
 * text wrapping and substrings. A Recorder canvas keeps what is drawn, and the statics that
 * ASprite shares across instances are set before and reset after each test.
 */
package com.solsatra.android.ATT;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solsatra.android.ATT.GloftLGolf2.LGOLF2.launcher.ASprite;
import com.solsatra.android.ATT.GloftLGolf2.LGOLF2.launcher.GameLauncherView;
import com.solsatra.android.ATT.GloftLGolf2.LGOLF2.launcher.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ASpriteTest {
	/** Notes what is drawn on it. */
	static class Recorder extends Canvas {
		final List<Rect> rects = new ArrayList<>();
		final List<String> texts = new ArrayList<>();

		@Override
		public void drawRect(Rect r, Paint paint) {
			// Each rectangle is copied; drawText keeps the text with its baseline y as an int.
			rects.add(new Rect(r));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text + "@" + (int) y);
		}
	}

	private final Recorder canvas = new Recorder();
	private final Paint paint = new Paint();

	@Before
	public void loadThroughTheView() {
		// ASprite reads its context from this field, so it has to be set before any Load.
		GameLauncherView.mContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void resetStatics() {
		ASprite.overrideClip = true;
		ASprite.SetSubString(-1, -1);
	}

	private static ASprite load(int id) {
		ASprite sprite = new ASprite();
		sprite.Load(id);
		return sprite;
	}

	@Test
	public void framesAreRectanglesRelativeToThePointPaintedAt() {
		ASprite menu = load(R.raw.interface_menu);
		int[] rect = new int[4];
		menu.GetFrameRect(rect, 6, 240, 100, 0, 0, 0);
		// Frame 6 lies 150 left of and 40 below the point: x 240 - 150, y 100 + 40.
		assertArrayEquals(new int[] { 240 - 150, 140, 300, 160 }, rect);
		assertEquals(80, menu.GetFrameWidth(7));
		assertEquals(36, menu.GetFrameHeight(8));
		menu.PaintFrame(canvas, 7, 10, 20, 0, 0, 0, paint);
		assertEquals(new Rect(10, 20, 90, 56), canvas.rects.get(0));
	}

	@Test
	public void paintFrameKeepsInsideTheClipOnlyWhileNotOverridden() {
		ASprite menu = load(R.raw.interface_menu);
		ASprite.setClip(50, 0, 30, 100);
		menu.PaintFrame(canvas, 7, 0, 0, 0, 0, 0, paint);
		ASprite.overrideClip = false;
		menu.PaintFrame(canvas, 7, 0, 0, 0, 0, 0, paint);
		menu.PaintFrame(canvas, 7, 200, 0, 0, 0, 0, paint); // outside the clip: nothing
		assertEquals(2, canvas.rects.size());
		assertEquals(new Rect(0, 0, 80, 36), canvas.rects.get(0));
		// Clipped to x 50..80, the 0..80 frame is cut to 50..80; the frame at x 200 misses the
		// clip and draws nothing.
		assertEquals(new Rect(50, 0, 80, 36), canvas.rects.get(1));
	}

	@Test
	public void wrapBreaksAtSpacesIntoLinesNoWiderThanGiven() {
		ASprite font = load(R.raw.font_menu); // cells of 8 x 14
		String text = "Download the game now? Extraordinarily";
		// 12 cells a line: the first two lines end at spaces, "Extraordinarily" has no space to
		// break at and is cut after 12 chars; baselines are 0 + 14 * 3 / 4 = 10, then 14 apart.
		font.WrapText(text, text.length(), 8 * 12);
		font.DrawWrap(canvas, text, 100, 0, 0, -1, 0, 0, paint);
		assertEquals(List.of("Download the@10", "game now?@24", "Extraordinar@38", "ily@52"), canvas.texts);
		canvas.texts.clear();
		font.DrawWrap(canvas, text, 100, 0, 1, 2, 0, 0, paint);
		assertEquals(List.of("game now?@10"), canvas.texts);
	}

	@Test
	public void subStringLimitsWhatDrawStringDraws() {
		ASprite font = load(R.raw.font_menu);
		ASprite.SetSubString(0, 4);
		font.DrawString(canvas, "Continue", 0, 0, 0, paint);
		ASprite.SetSubString(-1, -1);
		font.DrawString(canvas, "Continue", 0, 14, 2, paint);
		// Anchor 2 lifts the text by half a cell: 14 - 7 + 10 = 17.
		assertEquals(List.of("Cont@10", "Continue@17"), canvas.texts);
	}
}
