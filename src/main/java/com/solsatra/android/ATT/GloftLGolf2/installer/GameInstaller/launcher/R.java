package com.solsatra.android.ATT.GloftLGolf2.installer.GameInstaller.launcher;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int icon = 0x7f020000;
	}

	public static final class raw {
		public static final int font_menu = 0x7f030000;
		public static final int font_menu_01 = 0x7f030001;
		public static final int solsatra_logo = 0x7f030002;
		public static final int solsatra_logo_01 = 0x7f030003;
		public static final int interface_menu = 0x7f030004;
		public static final int interface_menu_01 = 0x7f030005;
	}

	public static final class string {
		public static final int CANCEL = 0x7f04000a;
		public static final int CANCEL_FR = 0x7f040017;
		public static final int CONTINUE = 0x7f040008;
		public static final int CONTINUE_FR = 0x7f040015;
		public static final int DOWNLOADING = 0x7f040004;
		public static final int DOWNLOADING_FR = 0x7f040011;
		public static final int DOWNLOAD_INFO = 0x7f040003;
		public static final int DOWNLOAD_INFO_FR = 0x7f040010;
		public static final int FINAL_STRING = 0x7f04000c;
		public static final int FIRST_STRING = 0x7f040001;
		public static final int INSERT_SD = 0x7f04000b;
		public static final int INSERT_SD_FR = 0x7f040018;
		public static final int NETWORK_ERROR = 0x7f040005;
		public static final int NETWORK_ERROR_FR = 0x7f040012;
		public static final int NO = 0x7f040007;
		public static final int NON_MARKETPLACE_INFO = 0x7f04000d;
		public static final int NON_MARKETPLACE_INFO_FR = 0x7f040019;
		public static final int NO_FR = 0x7f040014;
		public static final int PROMPT_DOWNLOAD = 0x7f040002;
		public static final int PROMPT_DOWNLOAD_FR = 0x7f04000f;
		public static final int RETRY = 0x7f040009;
		public static final int RETRY_FR = 0x7f040016;
		public static final int SETTINGS = 0x7f04000e;
		public static final int SETTINGS_FR = 0x7f04001a;
		public static final int YES = 0x7f040006;
		public static final int YES_FR = 0x7f040013;
		public static final int app_name = 0x7f040000;
	}
}
