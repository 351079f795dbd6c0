/*
 * Binds the shared LauncherMenuView to the GameLauncher of its own package, reading and writing
 * that class's statics on every call, so state, title, chunk progress, touches and pausing all go
 * through it with nothing cached here.
 */
package com.solsatra.android.ATT.GloftLG2P.launcher;

import android.content.Context;

/** The shared menu view, bound to this version's GameLauncher. */
public class GameLauncherView extends LauncherMenuView {
	public GameLauncherView(Context context) {
		super(context);
	}

	@Override
	protected int state() {
		return GameLauncher.mState;
	}

	@Override
	protected String title() {
		return GameLauncher.mTitleString;
	}

	@Override
	protected int currentChunk() {
		return GameLauncher.currentChunk;
	}

	@Override
	protected int chunkCount() {
		return GameLauncher.chunkCount;
	}

	@Override
	protected boolean isTouchOver(int x, int y, int width, int height) {
		return GameLauncher.isTouchOver(x, y, width, height);
	}

	@Override
	protected boolean isTouchReleased() {
		return GameLauncher.isTouchReleased();
	}

	@Override
	protected void cleanTouch() {
		GameLauncher.cleanTouch();
	}

	@Override
	protected String string(int stringId) {
		// The view's string id is first mapped to the launcher's index for the current language,
		// then looked up.
		return GameLauncher.mLauncher.getStringValue(GameLauncher.getLangStringIndex(stringId));
	}

	@Override
	protected void setPaused(boolean paused) {
		GameLauncher.isPaused = paused;
	}
}
