/*
 * Draws the installer's launcher screens onto a Canvas and reads touches for their two buttons.
 * onDraw picks a screen from GameLauncher.mState: the logo, a plain black fill, or a menu
 * background with a wrapped title, YES/NO or CONTINUE/CANCEL buttons and, while downloading, a
 * progress bar fed by GameLauncher.currentChunk and chunkCount. The static sprites must be loaded
 * through loadMenu before any screen that uses them is drawn, and mWidth and mHeight come from
 * onSizeChanged. updateMenu writes the highlight flags that drawBackGround later reads, and
 * repaint lets other threads request a redraw.
 */
package com.solsatra.android.ATT.GloftLGolf2.installer.GameInstaller.launcher;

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

	public static Context mContext;
	/**
	 * Largest bar fill width drawn so far, in pixels; the constructor resets it to 0, so the bar
	 * only grows after that.
	 */
	public static int m_PrevFillLevel;
	private Paint mPaint;
	private static ASprite m_interface_menu;
	private static ASprite m_font_menu;
	private static ASprite m_solsatra_logo;
	/**
	 * Set by updateMenu from the touch position and read when drawing, to choose button frame 8
	 * instead of 7.
	 */
	public static boolean isYesButtonHighlighted = false;
	public static boolean isNoButtonHighlighted = false;

	/**
	 * View size stored by onSizeChanged; every layout position is computed from these, and they
	 * stay 0 until the first size change.
	 */
	public static int mWidth;
	public static int mHeight;

	int mStep;
	int mMaxStep;
	/**
	 * Reused by drawLoadingBar as the output of GetFrameRect: index 2 is read as the width and
	 * index 3 as the height.
	 */
	int[] rect = new int[4];
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the view, so
	 * invalidate runs there even when repaint is called from another thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			invalidate();
		}
	};
	Vector<String> mLog = new Vector<String>();
	String mTask = new String();

	public GameLauncherView(Context context) {
		super(context);
		mContext = context;
		setFocusable(true);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(5);
		mPaint.setTypeface(Typeface.SERIF);
		m_PrevFillLevel = 0;
	}

	/**
	 * Loads one sprite per call so loading can be spread over several steps. Progress 0, 1 and 2
	 * load the interface, font and logo sprites and return false. Any other value loads nothing
	 * and returns true, so a caller counting up from 0 sees true on its fourth call.
	 */
	public boolean loadMenu(int progress) {
		switch (progress) {
		case 0:
			m_interface_menu = new ASprite();
			m_interface_menu.Load(R.raw.interface_menu);
			break;
		case 1:
			m_font_menu = new ASprite();
			m_font_menu.Load(R.raw.font_menu);
			break;
		case 2:
			m_solsatra_logo = new ASprite();
			m_solsatra_logo.Load(R.raw.solsatra_logo);
			return false;
		default:
			return true;
		}
		return false;
	}

	public int updateMenu() {
		
		int button_width = m_interface_menu.GetFrameWidth(7);
		int button_height = m_interface_menu.GetFrameHeight(7);

		// The hit box is the frame 7 size padded by 5 pixels on every side. It is centred 90
		// pixels left of the screen centre for the left button and 150 pixels right of it for the
		// right one. Hovering only highlights; an action is returned only on a release over a
		// button, and cleanTouch then clears the touch so the same release is not reported again.
		if (GameLauncher.isTouchOver((mWidth >> 1) - 120 + 30
				- (m_interface_menu.GetFrameWidth(7) >> 1) - 5,
				(mHeight >> 1) + 65 - (m_interface_menu.GetFrameHeight(7) >> 1)
						- 5, button_width + 10, button_height + 10)) {
			isYesButtonHighlighted = true;
			isNoButtonHighlighted = false;
			if (GameLauncher.isTouchReleased()) {
				GameLauncher.cleanTouch();
				return GameLauncher.ACTION_YES;
			}
		} else if (GameLauncher.isTouchOver((mWidth >> 1) + 120 + 30
				- (m_interface_menu.GetFrameWidth(7) >> 1) - 5,
				(mHeight >> 1) + 65 - (m_interface_menu.GetFrameHeight(7) >> 1)
						- 5, button_width + 10, button_height + 10)) {
			isNoButtonHighlighted = true;
			isYesButtonHighlighted = false;
			if (GameLauncher.isTouchReleased()) {
				GameLauncher.cleanTouch();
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

		// The screen is chosen from GameLauncher.mState on each redraw; states not listed draw
		// only a black fill.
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
			drawBackGround(canvas, false, true, true);
			// The title is wrapped to half the view width plus 20 pixels and drawn centred
			// horizontally above the buttons that drawBackGround paints.
			GameLauncherView.m_font_menu.WrapText(GameLauncher.mTitleString,
					GameLauncher.mTitleString.length(), getWidth() / 2 + 20);
			GameLauncherView.m_font_menu.DrawWrap(canvas,
					GameLauncher.mTitleString, (GameLauncherView.mWidth >> 1),
					(GameLauncherView.mHeight >> 1) - 80
							- (m_interface_menu.GetFrameHeight(6) >> 1) + 30,
					0, -1, 1, 0, mPaint);
			ASprite.SetSubString(-1, -1);
			break;
		case GameLauncher.STATE_PREPARE_DOWNLOAD:
		case GameLauncher.STATE_PREPARE_NETWORK_ERROR:
			if (GameLauncher.mState == GameLauncher.STATE_LOAD_MENU && GameLauncherView.m_font_menu == null) {
				canvas.drawColor(Color.BLACK);
				break;
			}
			drawBackGround(canvas, false, true, false);
			break;
		case GameLauncher.STATE_DOWNLOAD:
			drawBackGround(canvas, false, true, false);
			GameLauncherView.m_font_menu.WrapText(GameLauncher.mTitleString,
					GameLauncher.mTitleString.length(), getWidth() / 2);
			GameLauncherView.m_font_menu.DrawWrap(canvas,
					GameLauncher.mTitleString, (GameLauncherView.mWidth >> 1),
					(GameLauncherView.mHeight >> 1) - 80
							- (m_interface_menu.GetFrameHeight(6) >> 1) + 30,
					0, -1, 1, 0, mPaint);
			ASprite.SetSubString(-1, -1);

			if (GameLauncher.mState == GameLauncher.STATE_DOWNLOAD) {
				drawLoadingBar(canvas, GameLauncher.currentChunk,
						GameLauncher.chunkCount);
			}
			break;
		default:
			canvas.drawColor(Color.BLACK);
			break;
		}

	}

	/**
	 * Paints frame 0 at the origin as the full background, then the optional drop shadow (frame
	 * 4), dialogue window (frame 6) and the two buttons with their labels, in that order so later
	 * frames overlay earlier ones.
	 */
	private void drawBackGround(Canvas canvas, boolean dropshadow,
			boolean window, boolean buttons) {

		m_interface_menu.PaintFrame(canvas, 0, 0, 0, 0, 0, 0,
				mPaint);
		// draw dialogue.
		if (dropshadow)
			m_interface_menu.PaintFrame(canvas, 4, (mWidth / 5), mHeight / 6, 0,
					0, 0, mPaint);
		if (window)
			m_interface_menu.PaintFrame(canvas, 6, (mWidth >> 1), (mHeight >> 1)
					- 80 - (m_interface_menu.GetFrameHeight(6) >> 1) - 50,
					0, 0, 0, mPaint);
		if (buttons) {
			int stringindexL = R.string.YES;
			int stringindexR = R.string.NO;
			// Prompt and info screens label the buttons CONTINUE and CANCEL; other states, such as
			// the network error screen, keep YES and NO.
			if (GameLauncher.mState == GameLauncher.STATE_SHOW_DOWNLOAD_INFO
					|| GameLauncher.mState == GameLauncher.STATE_PROMPT_DOWNLOAD) {
				stringindexL = R.string.CONTINUE;
				stringindexR = R.string.CANCEL;
			}
			// draw left button.
			m_interface_menu
					.PaintFrame(
							canvas,
							(GameLauncherView.isYesButtonHighlighted) ? 8 : 7,
							(mWidth >> 1)
									- 120
									+ 30
									- (m_interface_menu.GetFrameWidth(7) >> 1)
									- 30,
							(mHeight >> 1) + 65
									- (m_interface_menu.GetFrameHeight(7) >> 1),
							0, 0, 0, mPaint);
			// draw confirm string;
			GameLauncherView.m_font_menu.DrawString(canvas, GameLauncher.mLauncher
					.getStringValue(GameLauncher
							.getLangStringIndex(stringindexL)),
					(mWidth >> 1) - 120, (mHeight >> 1) + 65,
					3, mPaint);
			ASprite.SetSubString(-1, -1);

			// draw right button.
			m_interface_menu
					.PaintFrame(
							canvas,
							(GameLauncherView.isNoButtonHighlighted) ? 8 : 7,
							(mWidth >> 1)
									+ 120
									+ 30
									- (m_interface_menu.GetFrameWidth(7) >> 1)
									- 30,
							(mHeight >> 1) + 65
									- (m_interface_menu.GetFrameHeight(7) >> 1),
							0, 0, 0, mPaint);
			// draw cancel string;
			GameLauncherView.m_font_menu.DrawString(canvas, GameLauncher.mLauncher
					.getStringValue(GameLauncher
							.getLangStringIndex(stringindexR)),
					(mWidth >> 1) + 120, (mHeight >> 1) + 65,
					3, mPaint);
			ASprite.SetSubString(-1, -1);
		}
	}

	private void drawSolsatraLogo(Canvas canvas, boolean dropshadow,
			boolean window, boolean buttons) {
		m_solsatra_logo.PaintFrame(canvas, 0, mWidth >> 1, mHeight >> 1, 0, 0,
				0, mPaint);
	}

	/**
	 * Draws the bar only when total is positive, which also keeps the division below from dividing
	 * by zero.
	 */
	private void drawLoadingBar(Canvas canvas, int current, int total) {
		int posx = 0, fillH = 0;
		if (total > 0) {
			m_interface_menu.PaintFrame(canvas, 1,
					(mWidth >> 1)
							- (m_interface_menu.GetFrameWidth(3) >> 1), mHeight
							- 200, 0, 0, 0,
					mPaint);

			// get info from rsc;
			m_interface_menu.GetFrameRect(rect, 3, (mWidth >> 1)
					- (m_interface_menu.GetFrameWidth(3) >> 1), mHeight - 200,
					0, 0, 0);
			int fillW = rect[2];
			fillH = rect[3];
			int clipY = mHeight - 200;
			posx = ((mWidth >> 1) - (m_interface_menu.GetFrameWidth(3) >> 1))
					+ 6;
			clipY = clipY - 1;

			// the fill level never goes back
			int length = fillW * current / total;
			if (length > m_PrevFillLevel)
				m_PrevFillLevel = length;
			else
				length = m_PrevFillLevel;

			// Frame 3 is drawn shifted left by the unfilled width, so that together with the clip
			// only its rightmost length pixels show, and the visible part grows from left to right
			// as length rises. The clamp holds it at the full-fill position if current exceeds
			// total.
			int position = (((mWidth >> 1) - (m_interface_menu
					.GetFrameWidth(3) >> 1)) - 2)
					- (fillW - length);
			if (position > (mWidth >> 1)
					- (m_interface_menu.GetFrameWidth(3) >> 1) - 2)
				position = (mWidth >> 1)
						- (m_interface_menu.GetFrameWidth(3) >> 1) - 2;
			// The clip covers only the filled width; overrideClip is cleared while frame 3 is
			// painted and set again before frame 2 is painted over the bar.
			ASprite.setClip(posx, clipY, length, fillH);
			ASprite.overrideClip = false;
			// draw bar;

			m_interface_menu.PaintFrame(canvas, 3, position, mHeight - 200, 0,
					0, 0, mPaint);
			ASprite.overrideClip = true;
			m_interface_menu.PaintFrame(canvas, 2,
					(((mWidth >> 1) - (m_interface_menu.GetFrameWidth(3) >> 1)) - 2) + 1, mHeight - 200, 0, 0, 0, mPaint);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Losing window focus sets GameLauncher.isPaused; regaining it clears the flag.
		if (hasWindowFocus) {
			GameLauncher.isPaused = false;
		} else {
			GameLauncher.isPaused = true;
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		mWidth = w;
		mHeight = h;
	}

	/**
	 * Posts a message so the redraw happens on the handler's thread rather than on the caller's.
	 */
	public void repaint() {
		handler.sendMessage(handler.obtainMessage());
	}

	public void addLog(String info) {
		mLog.add(info);
	}

	public void setCurrentTask(String task) {
		mTask = task;
	}

	public void setProgress(int _step, int _max) {
		mMaxStep = _max;
		mStep = _step;
	}

	/**
	 * Returns true on a touch release anywhere in the view, since the hit area is the whole view.
	 */
	public boolean downloadSucces() {
		if (GameLauncher.isTouchOver(0, 0, mWidth, mHeight)) {
			if (GameLauncher.isTouchReleased()) {
				return true;
			}
		}
		return false;
	}
}
