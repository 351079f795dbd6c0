package com.solsatra.android.ATT.GloftLGolf2.LGOLF2.launcher;

@SuppressWarnings("unused")
public final class R {
	public static final class string {
		public static final int app_name;
		public static final int DOWNLOAD_INFO;
		public static final int DOWNLOADING;
		public static final int NETWORK_ERROR;	
		public static final int WIFI_INFO;
		public static final int YES;
		public static final int NO;
		public static final int OK;

		public static final int RETRY;
		public static final int CONTINUE;
		public static final int CANCEL;

		public static final int FIRST_STRING;
		public static final int PROMPT_DOWNLOAD;

		public static final int FINAL_STRING;
		public static final int INSERT_SD;

		public static final int NON_MARKETPLACE_INFO;
		public static final int SETTINGS;
		
		//french versions
		public static final int PROMPT_DOWNLOAD_FR;
		public static final int DOWNLOAD_INFO_FR;
		public static final int DOWNLOADING_FR;
		public static final int NETWORK_ERROR_FR;	
		public static final int YES_FR;
		public static final int NO_FR;
		public static final int RETRY_FR;
		public static final int CONTINUE_FR;
		public static final int CANCEL_FR;
		
		public static final int INSERT_SD_FR;
		public static final int NON_MARKETPLACE_INFO_FR;
		public static final int SETTINGS_FR;
		public static final int CLOSE;
		
		static {
			FIRST_STRING = 2130968577;
			app_name = 2130968576;
			PROMPT_DOWNLOAD = 2130968578;
			DOWNLOAD_INFO = 2130968579;
			DOWNLOADING = 2130968580;
			NETWORK_ERROR = 2130968581;
			WIFI_INFO = 2130968582;
			YES = 2130968583;
			NO = 2130968584;
			OK = 2130968585;
			CONTINUE = 2130968586;
			RETRY = 2130968587;
			CANCEL = 2130968588;
			INSERT_SD = 2130968589;
			FINAL_STRING = 2130968590;
			NON_MARKETPLACE_INFO = 2130968591;
			SETTINGS = 2130968592;
			
			PROMPT_DOWNLOAD_FR = 2130968593;
			DOWNLOAD_INFO_FR = 2130968594;
			DOWNLOADING_FR = 2130968595;
			NETWORK_ERROR_FR = 2130968596;
			YES_FR = 2130968597;
			NO_FR = 2130968598;
			RETRY_FR = 2130968600;
			CONTINUE_FR = 2130968599;
			CANCEL_FR = 2130968601;
			
			INSERT_SD_FR = 2130968602;
			NON_MARKETPLACE_INFO_FR = 2130968603;
			SETTINGS_FR = 2130968604;
			CLOSE = 2130968605;
		}
	}
	public static final class drawable{
		public static final int icon;
		static{			
			icon =  2130837504;
		}
	}
	public static final class raw {
		public static final int font_menu;
		public static final int font_menu_01;
		public static final int solsatra_logo;
		public static final int solsatra_logo_01;
		public static final int interface_menu;
		public static final int interface_menu_01;
		
		static {
		   int basic;
		   int imageID = -1;
		   basic = 2130903040;
		   
		   font_menu = basic + ++imageID;
		   font_menu_01 = basic + ++imageID;
		   solsatra_logo = basic + ++imageID;
		   solsatra_logo_01 = basic + ++imageID;
		   interface_menu = basic + ++imageID;
		   interface_menu_01 = basic + ++imageID;
		}
	}
	public static final class attr {
	}
}
