/*
 * Draws the launcher's screens from a state read through abstract hooks: the logo, a prompt with a
 * wrapped title and two buttons, an error screen, or the download's progress bar. loadMenu must
 * have run steps 0, 1 and 2 before onDraw or updateMenu, which use the sprites it loads.
 * updateMenu turns touches into an action, and repaint redraws from any thread. Sizes and sprites
 * are statics shared by every instance.
 */
package com.solsatra.android.ATT.GloftLG2P.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * The menu view of the three versions that have no view of their own: the logo, the prompts with their two buttons,
 * the download's progress bar. Each of them binds it to its own GameLauncher's statics in its GameLauncherView.
 * The states and actions are GloftLG2P.launcher's names: every version numbers them alike.
 */
public abstract class LauncherMenuView extends View {

	/**
	 * The context that ASprite loads through, and the size last set by onSizeChanged, which every
	 * position below is computed from.
	 */
	public static Context mContext;
	public static int mWidth;
	public static int mHeight;
	/**
	 * Widest fill of the download bar so far; reset to 0 only when a view is constructed.
	 */
	public static int m_PrevFillLevel;

	private static ASprite m_interface_menu;
	private static ASprite m_font_menu;
	private static ASprite m_solsatra_logo;

	public static boolean isYesButtonHighlighted = false;
	public static boolean isNoButtonHighlighted = false;

	private Paint mPaint;
	int[] rect = new int[4];

	/**
	 * repaint may be called off the UI thread; the message is handled on the looper of the thread
	 * that built the view, where invalidate is allowed.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			invalidate();
		}
	};

	protected LauncherMenuView(Context context) {
		super(context);
		mContext = context;
		setFocusable(true);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(5);
		mPaint.setTypeface(Typeface.SERIF);
		m_PrevFillLevel = 0;
	}

	// loads the menu's sprites a step a call; true once all are loaded
	public boolean loadMenu(int step) {
		// Each step loads one sprite and reports unfinished; any step other than 0, 1 or 2 loads
		// nothing and returns true, so a caller counts steps up until true.
		switch (step) {
		case 0:
			m_interface_menu = new ASprite();
			m_interface_menu.Load(R.raw.interface_menu);
			return false;
		case 1:
			m_font_menu = new ASprite();
			m_font_menu.Load(R.raw.font_menu);
			return false;
		case 2:
			m_solsatra_logo = new ASprite();
			m_solsatra_logo.Load(R.raw.solsatra_logo);
			return false;
		default:
			return true;
		}
	}

	// ACTION_YES or ACTION_NO once a touch is released on that button, else NO_ACTION
	public int updateMenu() {
		int buttonWidth = m_interface_menu.GetFrameWidth(7);
		int buttonHeight = m_interface_menu.GetFrameHeight(7);
		// Worked example: an 80 x 36 button on a 480 x 800 view gives y = 400 + 65 - 18 - 5 = 442,
		// so the yes box spans x 105 to 195 (240 - 120 + 30 - 40 - 5, width 90) and y 442 to 488;
		// the no box starts 240 further right.
		int y = (mHeight >> 1) + 65 - (buttonHeight >> 1) - 5;

		if (isTouchOver((mWidth >> 1) - 120 + 30 - (buttonWidth >> 1) - 5, y, buttonWidth + 10, buttonHeight + 10)) {
			isYesButtonHighlighted = true;
			isNoButtonHighlighted = false;
			// A held touch only highlights; the action comes on release, and cleanTouch is called
			// before returning it.
			if (isTouchReleased()) {
				cleanTouch();
				return GameLauncher.ACTION_YES;
			}
		} else if (isTouchOver((mWidth >> 1) + 120 + 30 - (buttonWidth >> 1) - 5, y, buttonWidth + 10, buttonHeight + 10)) {
			isNoButtonHighlighted = true;
			isYesButtonHighlighted = false;
			if (isTouchReleased()) {
				cleanTouch();
				return GameLauncher.ACTION_NO;
			}
		} else {
			isYesButtonHighlighted = false;
			isNoButtonHighlighted = false;
		}
		return GameLauncher.NO_ACTION;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// States with no case below clear the screen to black.
		switch (state()) {
		case GameLauncher.STATE_SOLSATRA_LOGO:
			m_solsatra_logo.PaintFrame(canvas, 0, mWidth >> 1, mHeight >> 1, 0, 0, 0, mPaint);
			break;
		case GameLauncher.STATE_PROMPT_DOWNLOAD:
		case GameLauncher.STATE_SHOW_DOWNLOAD_INFO:
		case GameLauncher.STATE_NETWORK_ERROR:
			drawBackGround(canvas, true);
			// Prompts wrap the title at half the width plus 20 pixels, the download screen at half
			// the width.
			drawTitle(canvas, getWidth() / 2 + 20);
			break;
		case GameLauncher.STATE_PREPARE_DOWNLOAD:
		case GameLauncher.STATE_PREPARE_NETWORK_ERROR:
			drawBackGround(canvas, false);
			break;
		case GameLauncher.STATE_DOWNLOAD:
			drawBackGround(canvas, false);
			drawTitle(canvas, getWidth() / 2);
			drawLoadingBar(canvas, currentChunk(), chunkCount());
			break;
		default:
			canvas.drawColor(Color.BLACK);
			break;
		}
	}

	private void drawTitle(Canvas canvas, int width) {
		m_font_menu.WrapText(title(), title().length(), width);
		m_font_menu.DrawWrap(canvas, title(), mWidth >> 1, (mHeight >> 1) - 80 - (m_interface_menu.GetFrameHeight(6) >> 1) + 30, 0, -1, 1, 0, mPaint);
		ASprite.SetSubString(-1, -1);
	}

	private void drawBackGround(Canvas canvas, boolean buttons) {
		m_interface_menu.PaintFrame(canvas, 0, 0, 0, 0, 0, 0, mPaint);
		m_interface_menu.PaintFrame(canvas, 6, mWidth >> 1, (mHeight >> 1) - 80 - (m_interface_menu.GetFrameHeight(6) >> 1) - 50, 0, 0, 0, mPaint);
		if (buttons) {
			// Download prompts label the buttons Continue and Cancel; the network error asks Yes
			// and No.
			boolean prompt = state() == GameLauncher.STATE_PROMPT_DOWNLOAD || state() == GameLauncher.STATE_SHOW_DOWNLOAD_INFO;
			drawButton(canvas, isYesButtonHighlighted, prompt ? R.string.CONTINUE : R.string.YES, (mWidth >> 1) - 120);
			drawButton(canvas, isNoButtonHighlighted, prompt ? R.string.CANCEL : R.string.NO, (mWidth >> 1) + 120);
		}
	}

	private void drawButton(Canvas canvas, boolean highlighted, int stringId, int x) {
		m_interface_menu.PaintFrame(canvas, highlighted ? 8 : 7, x - (m_interface_menu.GetFrameWidth(7) >> 1), (mHeight >> 1) + 65 - (m_interface_menu.GetFrameHeight(7) >> 1), 0, 0, 0, mPaint);
		m_font_menu.DrawString(canvas, string(stringId), x, (mHeight >> 1) + 65, 3, mPaint);
		ASprite.SetSubString(-1, -1);
	}

	private void drawLoadingBar(Canvas canvas, int current, int total) {
		// No chunk count yet: nothing is drawn, and the division below never sees zero.
		if (total <= 0)
			return;
		int left = (mWidth >> 1) - (m_interface_menu.GetFrameWidth(3) >> 1);
		int top = mHeight - 200;
		m_interface_menu.PaintFrame(canvas, 1, left, top, 0, 0, 0, mPaint);

		// rect[2] is the full bar's width; e.g. 200 pixels at chunk 3 of 10 fills 60, or stays at
		// 80 if 80 was drawn before.
		m_interface_menu.GetFrameRect(rect, 3, left, top, 0, 0, 0);
		// the fill level never goes back
		int fillLevel = Math.max(rect[2] * current / total, m_PrevFillLevel);
		m_PrevFillLevel = fillLevel;

		ASprite.setClip(left + 6, top - 1, fillLevel, rect[3]);
		ASprite.overrideClip = false;
		// Frame 3 is shifted left by its unfilled width so its right end meets the clip's edge;
		// min keeps it at left - 2 at most when current exceeds total. overrideClip is set back
		// afterwards, so the following frames paint unclipped.
		m_interface_menu.PaintFrame(canvas, 3, Math.min(left - 2 - (rect[2] - fillLevel), left - 2), top, 0, 0, 0, mPaint);
		ASprite.overrideClip = true;
		m_interface_menu.PaintFrame(canvas, 2, left - 1, top, 0, 0, 0, mPaint);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		setPaused(!hasWindowFocus);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		mWidth = w;
		mHeight = h;
	}

	public void repaint() {
		handler.sendMessage(handler.obtainMessage());
	}

	// the binding to a version's GameLauncher
	protected abstract int state();

	protected abstract String title();

	protected abstract int currentChunk();

	protected abstract int chunkCount();

	protected abstract boolean isTouchOver(int x, int y, int width, int height);

	protected abstract boolean isTouchReleased();

	protected abstract void cleanTouch();

	// the string of this id in the launcher's language
	protected abstract String string(int stringId);

	protected abstract void setPaused(boolean paused);
}
