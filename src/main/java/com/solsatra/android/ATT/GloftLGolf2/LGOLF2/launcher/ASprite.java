package com.solsatra.android.ATT.GloftLGolf2.LGOLF2.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The menu's sprites. A sprite is a raw resource of plain text, one frame a line:
 * "x y width height #colour", the frame's rectangle relative to the point it is painted at,
 * then anything as a label. A font sprite's first frame gives the text's cell size and colour.
 */
public class ASprite {
	// PaintFrame keeps inside setClip's rectangle while this is false
	public static boolean overrideClip = true;
	private static final Rect clip = new Rect();
	private static int subStart = -1;
	private static int subEnd = -1;

	private final ArrayList<int[]> frames = new ArrayList<int[]>(); // x, y, width, height, colour
	private final ArrayList<int[]> lines = new ArrayList<int[]>();  // start, end: WrapText's lines

	protected Context context() {
		return GameLauncherView.mContext;
	}

	public void Load(int resId) {
		frames.clear();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(context().getResources().openRawResource(resId), "UTF-8"));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String[] f = line.trim().split("\\s+");
				frames.add(new int[] { Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), Color.parseColor(f[4]) });
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int GetFrameWidth(int frame) {
		return frames.get(frame)[2];
	}

	public int GetFrameHeight(int frame) {
		return frames.get(frame)[3];
	}

	public void GetFrameRect(int[] rect, int frame, int x, int y, int flags, int hx, int hy) {
		int[] f = frames.get(frame);
		rect[0] = x + f[0];
		rect[1] = y + f[1];
		rect[2] = f[2];
		rect[3] = f[3];
	}

	public void PaintFrame(Canvas canvas, int frame, int x, int y, int flags, int hx, int hy, Paint paint) {
		int[] f = frames.get(frame);
		Rect r = new Rect(x + f[0], y + f[1], x + f[0] + f[2], y + f[1] + f[3]);
		if (!overrideClip && !r.intersect(clip))
			return;
		paint.setColor(f[4]);
		canvas.drawRect(r, paint);
	}

	public static void setClip(int x, int y, int width, int height) {
		clip.set(x, y, x + width, y + height);
	}

	// the part of the string that DrawString draws; (-1, -1): all of it
	public static void SetSubString(int start, int end) {
		subStart = start;
		subEnd = end;
	}

	// breaks the first length chars of text at spaces into lines of at most width pixels
	public void WrapText(String text, int length, int width) {
		lines.clear();
		int perLine = Math.max(1, width / frames.get(0)[2]);
		int start = 0;
		while (start < length) {
			int end = Math.min(length, start + perLine);
			int space = text.lastIndexOf(' ', end);
			if (end < length && space > start)
				end = space;
			lines.add(new int[] { start, end });
			for (start = end; start < length && text.charAt(start) == ' '; start++);
		}
	}

	// draws WrapText's lines from first to last (-1: to the end), one cell high each
	public void DrawWrap(Canvas canvas, String text, int x, int y, int first, int last, int anchor, int flags, Paint paint) {
		if (last < 0)
			last = lines.size();
		for (int i = first; i < last; i++) {
			int[] line = lines.get(i);
			drawText(canvas, text.substring(line[0], line[1]), x, y + (i - first) * frames.get(0)[3], anchor, paint);
		}
	}

	public void DrawString(Canvas canvas, String text, int x, int y, int anchor, Paint paint) {
		drawText(canvas, subStart < 0 ? text : text.substring(subStart, subEnd), x, y, anchor, paint);
	}

	// anchor 1 centres the text across x, anchor 2 centres it down on y; else (x, y) is its top left
	private void drawText(Canvas canvas, String text, int x, int y, int anchor, Paint paint) {
		int[] cell = frames.get(0);
		paint.setColor(cell[4]);
		paint.setTextSize(cell[3]);
		if ((anchor & 1) != 0)
			x -= (int) paint.measureText(text) / 2;
		if ((anchor & 2) != 0)
			y -= cell[3] / 2;
		canvas.drawText(text, x, y + cell[3] * 3 / 4, paint);
	}
}
