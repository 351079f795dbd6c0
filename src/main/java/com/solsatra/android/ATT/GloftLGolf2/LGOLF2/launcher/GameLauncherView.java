/*
 * Draws the launcher screens and turns touches into button actions, choosing what to paint from
 * GameLauncher.mState on every onDraw. loadMenu must be called with steps 0, 1 and 2 before any
 * sprite is drawn. updateMenu hit-tests the touch against the button boxes and sets static
 * highlight flags, which drawBackGround reads to pick frame 7 or 8. repaint posts a message so
 * that invalidate runs on the thread that built the view. The screen size arrives through
 * onSizeChanged into static fields that all coordinate math shares.
 */
package com.solsatra.android.ATT.GloftLGolf2.LGOLF2.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.Vector;

public class GameLauncherView extends View {

	/**
	 * Set only in onSizeChanged, so they stay 0 until the first layout.
	 */
	public static int mWidth;
	public static int mHeight;

	private static ASprite m_interface_menu;
	private static ASprite m_font_menu;
	private static ASprite m_solsatra_logo;

	/**
	 * Written by updateMenu and read by drawBackGround to choose the highlighted frame 8 over
	 * frame 7.
	 */
	public static boolean isYesButtonHighlighted = false;
	public static boolean isNoButtonHighlighted = false;

	/**
	 * Filled by GetFrameRect in drawLoadingBar, where index 2 is read as the fill width and index
	 * 3 as its height.
	 */
	int[] rect = new int[4];

	public static Context mContext;

	/**
	 * Created without a Looper, so it is bound to the thread that constructs the view, and
	 * invalidate runs there.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			invalidate();
		}
	};

	Vector<String> mLog;
	String mTask;
	int mStep;
	int mMaxStep;

	private Paint mPaint;

	public GameLauncherView(Context context) {
		super(context);
		mContext = context;
		setFocusable(true);
		mLog = new Vector<String>();
		mTask = new String();

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(5);
		mPaint.setTypeface(Typeface.SERIF);
		// The fill level is static, so a new view restarts the loading bar from empty.
		m_PrevFillLevel = 0;

	}

	/**
	 * Loads one sprite per call, and the caller repeats with the next step until it gets true:
	 * steps 0 to 2 each load a sprite and return false, while step 3 or any other value loads
	 * nothing and returns true.
	 */
	public boolean loadMenu(int step) {
		boolean result = true;

		switch (step) {
		case 0:
			m_interface_menu = new ASprite();
			m_interface_menu.Load(R.raw.interface_menu);
			result = false;
			break;

		case 1:
			m_font_menu = new ASprite();
			m_font_menu.Load(R.raw.font_menu);
			result = false;
			break;
			
		case 2:
			m_solsatra_logo = new ASprite();
			m_solsatra_logo.Load(R.raw.solsatra_logo);
			result = false;
			break;

		default:
			result = true;
		}

		return result;
	}

	/**
	 * Needs m_interface_menu from loadMenu step 0, because the frame 7 size is read first. Every
	 * hit box is the button frame plus 5 px on each side. A touch counts only when it is released
	 * inside a box, and cleanTouch then consumes it so the same release is not reported twice.
	 */
	public int updateMenu() {
		int button_width = m_interface_menu.GetFrameWidth(7);
		int button_height = m_interface_menu.GetFrameHeight(7);
		if (GameLauncher.mState == 11) {
			// In state 11 only the single OK box is tested. For a 480x800 screen its left edge is
			// 240 - 88 = 152.
			if (GameLauncher.isTouchOver((mWidth >> 1) - 83 - 5, (mHeight >> 1) + 65 - (m_interface_menu.GetFrameHeight(7) >> 1) - 5, button_width + 10, button_height + 10)) {
				isNoButtonHighlighted = true;
				if (GameLauncher.isTouchReleased()) {
					GameLauncher.cleanTouch();
					return GameLauncher.ACTION_OK;
				}
			} else {
				// drawBackGround draws the single OK button from this flag in state 11.
				isNoButtonHighlighted = false;
			}
		} else if (GameLauncher.isTouchOver((mWidth >> 1) - 120 + 30 - (m_interface_menu.GetFrameWidth(7) >> 1) - 5, (mHeight >> 1) + 65 - (m_interface_menu.GetFrameHeight(7) >> 1) - 5, button_width + 10,
				button_height + 10)) {
			// The left box is centred 90 px left of the screen centre, because -120 + 30 offsets
			// the centre and half the frame width is taken off the edge.
			isYesButtonHighlighted = true;
			isNoButtonHighlighted = false;
			if (GameLauncher.isTouchReleased()) {
				GameLauncher.cleanTouch();
				return GameLauncher.ACTION_YES;
			}
		} else if (GameLauncher.isTouchOver((mWidth >> 1) + 120 + 30 - (m_interface_menu.GetFrameWidth(7) >> 1) - 5, (mHeight >> 1) + 65 - (m_interface_menu.GetFrameHeight(7) >> 1) - 5, button_width + 10,
				button_height + 10)) {
			// The right box is centred 150 px right of the screen centre.
			isNoButtonHighlighted = true;
			isYesButtonHighlighted = false;
			if (GameLauncher.isTouchReleased()) {
				GameLauncher.cleanTouch();
				return GameLauncher.ACTION_NO;
			}
		} else {
			// A touch outside both boxes clears both highlights.
			isYesButtonHighlighted = false;
			isNoButtonHighlighted = false;
		}
		return GameLauncher.NO_ACTION;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		switch (GameLauncher.mState) {
		case GameLauncher.STATE_SOLSATRA_LOGO:
			drawSolsatraLogo(canvas, false, true, true);
			break;

		case GameLauncher.STATE_LOAD_MENU:
			canvas.drawColor(Color.BLACK);
			break;

		case GameLauncher.STATE_PROMPT_DOWNLOAD:
		case GameLauncher.STATE_SHOW_DOWNLOAD_INFO:
		case GameLauncher.STATE_NETWORK_ERROR:
		// State 11 shares the dialog layout of the prompt, info and error states, and its buttons
		// differ only inside drawBackGround.
		case 11:
			drawBackGround(canvas, false, true, true);
			// The title is wrapped to half the view width plus 20 px before it is drawn centred.
			m_font_menu.WrapText (GameLauncher.mTitleString, GameLauncher.mTitleString.length(), getWidth()/2 + 20);
			m_font_menu.DrawWrap(canvas, GameLauncher.mTitleString, mWidth >> 1, (mHeight >> 1) - 80 - (m_interface_menu.GetFrameHeight(6) >> 1) + 30, 0, -1, 1, 0,
					mPaint);
			m_font_menu.SetSubString (-1, -1);
			break;

		case GameLauncher.STATE_PREPARE_DOWNLOAD:
		case GameLauncher.STATE_PREPARE_NETWORK_ERROR:
			if (GameLauncher.mState == GameLauncher.STATE_LOAD_MENU && m_font_menu == null) {
				canvas.drawColor(Color.BLACK);
			} else
				drawBackGround(canvas, false, true, false);
			break;

		// The download screen has no buttons; it wraps the title to exactly half the width and
		// adds the progress bar.
		case GameLauncher.STATE_DOWNLOAD:
			drawBackGround(canvas, false, true, false);
			m_font_menu.WrapText (GameLauncher.mTitleString, GameLauncher.mTitleString.length(), getWidth()/2);
			m_font_menu.DrawWrap(canvas, GameLauncher.mTitleString, mWidth >> 1, (mHeight >> 1) - 80 - (m_interface_menu.GetFrameHeight(6) >> 1) + 30, 0, -1, 1, 0,
					mPaint);
			m_font_menu.SetSubString (-1, -1);
			if (GameLauncher.mState == GameLauncher.STATE_DOWNLOAD) {
				drawLoadingBar(canvas, GameLauncher.currentChunk, GameLauncher.chunkCount);
			}
			break;

		default:
			canvas.drawColor(Color.BLACK);
			break;

		}

	}

	/**
	 * Frame 0 is painted at the origin as the backdrop, and hints, window and buttons are layered
	 * over it as the flags ask.
	 */
	private void drawBackGround(Canvas canvas, boolean hasHints, boolean hasWindow, boolean hasButtons) {
		m_interface_menu.PaintFrame(canvas, 0, 0, 0, 0, 0, 0, mPaint);
		if (hasHints) {
			m_interface_menu.PaintFrame(canvas, 4, mWidth / 5, mHeight / 6, 0, 0, 0, mPaint);
		}
		if (hasWindow) {
			// For a height of 800 and a frame 6 height of 200, this is 400 - 80 - 100 - 50 = 170,
			// and the title text goes 80 px lower, at 250.
			m_interface_menu.PaintFrame(canvas, 6, mWidth >> 1, (mHeight >> 1) - 80 - (m_interface_menu.GetFrameHeight(6) >> 1) - 50, 0, 0, 0, mPaint);
		}
		if (hasButtons) {
			int stringIndexL = R.string.YES;
			int stringIndexR = R.string.NO;
			int stringIndexOK = R.string.OK;
			// The prompt and info screens relabel the two buttons Continue/Cancel, and every other
			// two-button state keeps Yes/No.
			if (GameLauncher.mState == GameLauncher.STATE_SHOW_DOWNLOAD_INFO || GameLauncher.mState == GameLauncher.STATE_PROMPT_DOWNLOAD) {
				stringIndexL = R.string.CONTINUE;
				stringIndexR = R.string.CANCEL;
			}

			if (GameLauncher.mState == 11) {
				m_interface_menu.PaintFrame(canvas, isNoButtonHighlighted ? 8 : 7, (mWidth >> 1) - 83 - 30, (mHeight >> 1) + 65 - (m_interface_menu.GetFrameHeight(7) >> 1), 0, 0, 0, mPaint);
				m_font_menu.DrawString(canvas, GameLauncher.mLauncher.getStringValue(GameLauncher.getLangStringIndex(stringIndexOK)), mWidth >> 1, (mHeight >> 1) + 65, 3,
						mPaint);
				m_font_menu.SetSubString (-1, -1);
			} else {
				// The +30 and -30 cancel, so the frame x is centre - 120 - half frame width, which
				// lines the button up with its label drawn at centre - 120.
				m_interface_menu.PaintFrame(canvas, isYesButtonHighlighted ? 8 : 7, (mWidth >> 1) - 120 + 30 - (m_interface_menu.GetFrameWidth(7) >> 1) - 30, (mHeight >> 1) + 65
						- (m_interface_menu.GetFrameHeight(7) >> 1), 0, 0, 0, mPaint);
				m_font_menu.DrawString(canvas, GameLauncher.mLauncher.getStringValue(GameLauncher.getLangStringIndex(stringIndexL)), (mWidth >> 1) - 120, (mHeight >> 1) + 65,
						3, mPaint);
				m_font_menu.SetSubString (-1, -1);
				// Mirrors the left button around centre + 120.
				m_interface_menu.PaintFrame(canvas, isNoButtonHighlighted ? 8 : 7, (mWidth >> 1) + 120 + 30 - (m_interface_menu.GetFrameWidth(7) >> 1) - 30,
						(mHeight >> 1) + 65 - (m_interface_menu.GetFrameHeight(7) >> 1), 0, 0, 0, mPaint);
				m_font_menu.DrawString(canvas, GameLauncher.mLauncher.getStringValue(GameLauncher.getLangStringIndex(stringIndexR)), (mWidth >> 1) + 120, (mHeight >> 1) + 65,
						3, mPaint);
				m_font_menu.SetSubString (-1, -1);
			}
		}

	}
	
	/**
	 * Paints logo frame 0 at the screen centre.
	 */
	private void drawSolsatraLogo(Canvas canvas, boolean hasHints, boolean hasWindow, boolean hasButtons) {
		m_solsatra_logo.PaintFrame(canvas, 0, mWidth >> 1, mHeight >> 1, 0, 0, 0, mPaint);
	}

	/**
	 * The highest fill width in pixels reached so far, so the bar never shrinks when a lower value
	 * comes in.
	 */
	public static int m_PrevFillLevel = 0;

	/**
	 * Draws nothing when total <= 0. Frame 1 is the bar body, frame 3 is the fill clipped to
	 * fillLevel pixels, and frame 2 is painted last on top of both.
	 */
	private void drawLoadingBar(Canvas canvas, int current, int total) {
		if (total > 0) {
			m_interface_menu.PaintFrame(canvas, 1, (mWidth >> 1) - (m_interface_menu.GetFrameWidth(3) >> 1), mHeight - 200, 0, 0, 0, mPaint);

			m_interface_menu.GetFrameRect(rect, 3, (mWidth >> 1) - (m_interface_menu.GetFrameWidth(3) >> 1), mHeight - 200, 0, 0, 0);
			int fillW = rect[2];
			int fillH = rect[3];
			// Example: current 3, total 10 and fill width 300 give 3 * 300 / 10 = 90 px.
			int fillLevel = current * fillW / total;
			int x;

			if (fillLevel > m_PrevFillLevel) {
				m_PrevFillLevel = fillLevel;
			} else {
				fillLevel = m_PrevFillLevel;
			}
			// Shifts the fill frame left by its unfilled width, 300 - 90 = 210 px in the example,
			// so that only its right part shows inside the clip. The clamp keeps it from moving
			// right of its base when current exceeds total.
			x = ((mWidth >> 1) - (m_interface_menu.GetFrameWidth(3) >> 1) - 2) - (fillW - fillLevel);
			if (x > (mWidth >> 1) - (m_interface_menu.GetFrameWidth(3) >> 1) - 2) {
				x = (mWidth >> 1) - (m_interface_menu.GetFrameWidth(3) >> 1) - 2;
			}
			// The clip starts 6 px inside the bar and is exactly fillLevel wide.
			ASprite.setClip((mWidth >> 1) - (m_interface_menu.GetFrameWidth(3) >> 1) + 6, mHeight - 200 - 1, fillLevel, fillH);
			// overrideClip is false only while the fill frame paints and is left true afterwards.
			ASprite.overrideClip = false;
			m_interface_menu.PaintFrame(canvas, 3, x, mHeight - 200, 0, 0, 0, mPaint);
			ASprite.overrideClip = true;
			m_interface_menu.PaintFrame(canvas, 2, (mWidth >> 1) - (m_interface_menu.GetFrameWidth(3) >> 1) - 2 + 1, mHeight - 200, 0, 0, 0, mPaint);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {
		// Losing window focus pauses the launcher, and regaining it resumes.
		if (focus)
			GameLauncher.isPaused = false;
		else
			GameLauncher.isPaused = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		mWidth = w;
		mHeight = h;
	}

	public void repaint() {
		// Safe to call from the download thread, because invalidate itself runs on the handler's
		// thread.
		handler.sendMessage(handler.obtainMessage());
	}

	public void addLog(String info) {
		mLog.add(info);
	}

	public void setCurrentTask(String task) {
		mTask = task;
	}

	public void setProgress(int step, int max) {
		mMaxStep = max;
		mStep = step;
	}

	/**
	 * A release anywhere on the view counts, since the hit box is the whole screen.
	 */
	public boolean downloadSucces() {
		return (GameLauncher.isTouchOver(0, 0, mWidth, mHeight) && GameLauncher.isTouchReleased());
	}
}
