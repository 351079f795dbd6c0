package com.solsatra.android.ATT.GloftLG2P.launcher;

import android.content.Context;

/** GloftLGolf2.LGOLF2's sprites, loaded through the menu view of the three versions that share it. */
public class ASprite extends com.solsatra.android.ATT.GloftLGolf2.LGOLF2.launcher.ASprite {
	@Override
	protected Context context() {
		return LauncherMenuView.mContext;
	}
}
