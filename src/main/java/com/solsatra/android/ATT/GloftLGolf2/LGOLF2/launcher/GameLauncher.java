/*
 * Installs and starts a companion game: if the game package is present at versionCode 104 or later
 * it is launched, otherwise an APK already on external storage is handed to the package installer,
 * or the user is walked through a prompt, a size query and an HttpClient download. onStart starts
 * a worker thread running run(), which calls update() and draw() about 30 times a second and
 * advances mState one step per frame until STATE_FINALIZE. The activity, the GameLauncherView
 * menus and the download client share state through static fields. A two-byte private file records
 * whether a download finished, and LaunchInstaller uses it to keep or delete an existing APK.
 */
package com.solsatra.android.ATT.GloftLGolf2.LGOLF2.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Implements Runnable so the activity itself is the worker body started from onStart; mLauncher
 * points at the latest instance for static code and listeners.
 */
@SuppressWarnings("deprecation")
public class GameLauncher extends Activity implements Runnable {
	// general
	public static GameLauncher mLauncher;
	/**
	 * With DEBUG false, DBG writes nothing; set it true to log under the GameLauncher tag.
	 */
	private static final boolean DEBUG = false;

	// timing
	public static long initTime = 0;
	/**
	 * Milliseconds the logo state waits, measured from initTime.
	 */
	public static final int SOLSATRA_LOGO_PAINT_TIME = 3000;
	/**
	 * Only STATE_CHECK_APK sets this true; run() checks it after the loop to decide whether to
	 * start the game activity.
	 */
	public static boolean bLaunchGame = false;

	// lang.
	public static final int LANG_EN = 0;
	public static final int LANG_FR = 1;
	public static final int LANG_DE = 2;
	public static final int LANG_SP = 3;
	public static final int LANG_IT = 4;
	public static final int LANG_JP = 5;
	public static final int LANG_BR = 6;
	public static final int LANG_PT = 7;

	/**
	 * Counts the eight LANG_ constants above.
	 */
	public static final int LANG_TOTAL = 8;
	public static final int DEFAULT_LANG = 0;
	public static final int LANG_MAX_NAME = 2;
	public static final String ISO3Languages[][] = { { "eng", "" }, { "fra", "fre" }, { "deu", "ger" }, { "esl", "spa" }, { "ita", "" }, { "jpn", "" }, { "por", "BRA" }, { "por", "PRT" }, };
	/**
	 * Set in onCreate from getLanguage; getLangStringIndex offsets resource ids by it.
	 */
	public static int mCurrentLang;

	// threading
	public static final int FPS = 30;
	/**
	 * 1000/30 is 33 ms by integer division; each frame sleeps whatever remains of this budget.
	 */
	public static final int FRAME_TIME = 1000/FPS;
	/**
	 * Static, so it survives activity recreation and keeps onStart from starting a second worker;
	 * cleared when the launcher exits.
	 */
	private static boolean mInstallerStarted = false;
	/**
	 * Once true, onCreate no longer builds a new launcher view.
	 */
	private static boolean GameStarted = false;
	/**
	 * Read by the worker loop on another thread; volatile makes a change visible there without
	 * locking.
	 */
	public static volatile boolean isPaused = false;
    /**
     * When true at onDestroy, a toast asks for the SD card and the process exits.
     */
    public static boolean bShowSDMessage = false;
    /**
     * When true, STATE_PROMPT_DOWNLOAD skips the size request and reuses apkLenght.
     */
    public static boolean bSizeAsked = false;
    public static boolean bRMSExist = false;

	/**
	 * Filled by GetFileFromSD and passed to HttpClient as the target folder, so LaunchInstaller
	 * must run before STATE_PREPARE_DOWNLOAD.
	 */
	public static String apkFolder;
    /**
     * Copied from the client on each STATE_DOWNLOAD frame.
     */
    static int currentChunk;
    static int chunkCount;

	// touch
	public static final int NO_ACTION = 0;
	/**
	 * Two code spaces share values: touch states for mTouchState and menu results returned by
	 * updateMenu, so ACTION_DOWN and ACTION_YES are both 1.
	 */
	public static final int ACTION_MOVE = 0;
	public static final int ACTION_DOWN = 1;
	public static final int ACTION_UP = 2;
	public static final int ACTION_YES = 1;
	public static final int ACTION_NO = 2;
	public static final int ACTION_OK = 3;

	/**
	 * Created in onCreate; update() calls into it, so it must exist before the worker reaches a
	 * menu state.
	 */
	static GameLauncherView mLauncherView;
	public static HttpClient mClient;

	// dialog
	public static final int DIALOG_SHOW_MARKETPLACE_INFO = 99;

	/**
	 * Message text for the current menu state, reloaded from resources whenever the state changes.
	 */
	public static String mTitleString;
	/**
	 * Set to -1 in onCreate while no worker runs; run() starts it at STATE_CHECK_APK.
	 */
	public static int mState;
	/**
	 * Passed to loadMenu and post-incremented each frame until loadMenu returns true.
	 */
	public static int mLoadStep;
	/**
	 * State to return to when the user retries after a network error.
	 */
	public static int prevState;
	/**
	 * Set by run() after its loop so onDestroy ends the process.
	 */
	public static boolean doFinish = false;

	// -- RMS --
	final int RMS_APK_LENGTH_INDEX = 0;
	final int RMS_DOWNLOAD_SUCCESS_INDEX = 1;
	private final static String RMS_FILE = "installer.sav";
	/**
	 * Flag read back by loadRMS; 1 makes LaunchInstaller keep an existing APK instead of deleting
	 * it.
	 */
	public static int DownloadSucessFull_Once = 0;
	/**
	 * Two-byte buffer shared by saveRMS and loadRMS; its layout follows the index constants.
	 */
	public static byte longData[] = new byte[2];

	// -- PACKAGE SIZE --
	public static int MB_SIZE = 1024 * 1024;
	/**
	 * -1 means unknown; STATE_PROMPT_DOWNLOAD does not move on while it stays -1.
	 */
	public static long apkLenght = -1;
	
	/**
	 * Last touch position and state; -1 means no touch, as restored by cleanTouch.
	 */
	public static int mTouchX = -1;
	public static int mTouchY = -1;
	public static int mTouchState = -1;
	
	/**
	 * LaunchGame targets the class GAME_PACKAGE + "." + GAME_ACTIVITY inside this package.
	 */
	private static String GAME_PACKAGE = "com.solsatra.android.ATT.GLOFTLG2P.lgolf2";
	private static String GAME_ACTIVITY = "LGOLF2";
	
	/**
	 * Appended to the external storage root by GetFileFromSD.
	 */
	private static String GAME_APK_PATH = "/Android/data/com.solsatra.android.ATT.GLOFTLG2P.lgolf2/";
	private static String GAME_APK_NAME = "LG2P_MOTOROLA_EDISON_NONIGP_VERIZON_ML_GLLIVE_PSS_AUTOUPDATER_108.apk";
	/**
	 * Used both for the size request and for the download itself.
	 */
	private static String GAME_APK_URL = "http://redirect.example/redir/?from=M906&game=LG2P&op=CING&game_type=DM&lg=EN&emb=1";

	// STATES
	public static final int STATE_SOLSATRA_LOGO			= 0;			// LOGO
	public static final int STATE_CHECK_APK   			= 1;			// GETTING APK INFO
	public static final int STATE_CHECK_SD  			= 2;			// CHECK SD DEVICE

	public static final int STATE_DOWNLOAD            	= 7;			// DOWNLOAD
	
	public static final int STATE_FINALIZE            	= 10;
	
	// INTERNET STATES
	public static final int STATE_PROMPT_DOWNLOAD            	= 4;
	public static final int STATE_LOAD_MENU          			= 3;
	public static final int STATE_SHOW_DOWNLOAD_INFO       	= 5;
	public static final int STATE_PREPARE_DOWNLOAD    			= 6;
	public static final int STATE_PREPARE_NETWORK_ERROR 		= 8;
	public static final int STATE_NETWORK_ERROR 				= 9;
		
	/******************************************** RMS ********************************************/
	public void saveRMS(boolean completed) {
		// Overwrites installer.sav in app-private storage; any exception is printed and swallowed,
		// so callers cannot tell whether the write succeeded.
		try {
			// Apertura del RMS
			FileOutputStream fos = openFileOutput(RMS_FILE, Context.MODE_PRIVATE);

			// Creacion DataOutputStream
			DataOutputStream dos = new DataOutputStream(fos);

			// Escritura del RMS
			longData[RMS_APK_LENGTH_INDEX] = (byte) apkLenght;

			// false is written just before a new download starts, so a file left by an interrupted
			// download is not trusted on a later start.
			if(completed) {
				longData[RMS_DOWNLOAD_SUCCESS_INDEX] = 1;
			} else {
				longData[RMS_DOWNLOAD_SUCCESS_INDEX] = 0;			
			}

			dos.write(longData);

			// Cerrar RMS
			dos.close();
			fos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads two bytes back into longData and copies them into apkLenght and
	 * DownloadSucessFull_Once; if the file is missing or shorter than two bytes an exception sets
	 * bRMSExist false and both fields keep their previous values.
	 */
	public void loadRMS() {
		try {
			FileInputStream fis = openFileInput(RMS_FILE);

			DataInputStream dis = new DataInputStream(fis);

			dis.readFully(longData);

			apkLenght = longData[RMS_APK_LENGTH_INDEX];
			DownloadSucessFull_Once = longData[RMS_DOWNLOAD_SUCCESS_INDEX];

			dis.close();
			fis.close();

			bRMSExist = true;

		} catch (Exception e) {
			e.printStackTrace();
			bRMSExist = false;
		}
	}
	/**********************************************************************************************/


	public void run() {
        DBG("start thread");
        DBG("bLaunchGame " + bLaunchGame);
        DBG("isPaused " + isPaused);

        initTime = System.currentTimeMillis();
        // Starting at CHECK_APK launches an installed game without showing any menu.
        mState = STATE_CHECK_APK;
		// No update or draw happens while isPaused is true; the loop only ends when a state sets
		// STATE_FINALIZE.
		while(mState != STATE_FINALIZE) {
            if(!isPaused) {
                long time = System.currentTimeMillis();
                DBG("State: " + mState);

                // update & draw
                update();
                draw();

                // sleep
                time = FRAME_TIME - (System.currentTimeMillis() - time);
                if(time > 0) {
                    try {
                        Thread.sleep(time);
                    } catch(Exception e) {}
                }
            }
		}

		if(bLaunchGame) {
			GameStarted = true;
			LaunchGame();
		}

		// Must be set before finish() so the following onDestroy exits the process.
		doFinish = true;

		finish();

		mState = STATE_CHECK_APK;
		
		DBG("end thread");
	}
	
	/**
	 * Called once per frame on the worker thread; each case does one step and may change mState,
	 * and the next frame handles the new state.
	 */
	public void update() {
		switch (mState) {
			case STATE_SOLSATRA_LOGO:
				// Blocks inside this single call until the logo time has passed; while paused
				// initTime keeps resetting, so the full wait restarts after resuming.
				while( (System.currentTimeMillis() - initTime) < SOLSATRA_LOGO_PAINT_TIME) {
					if(isPaused)
						initTime = System.currentTimeMillis();
				}
				mState = STATE_PROMPT_DOWNLOAD;
				mTitleString = getStringValue(getLangStringIndex(R.string.PROMPT_DOWNLOAD));
			break;
			
			case STATE_CHECK_APK:
				DBG("---- GAME_PACKAGE: " + GAME_PACKAGE);
	            // GetPackageInstalledVersion returns -1 for a missing package, so both checks
	            // agree; for example versionCode 103 goes on to STATE_CHECK_SD.
	            if (IsPackageAlreadyInstalled(this, GAME_PACKAGE) && GetPackageInstalledVersion(this, GAME_PACKAGE)>=104) {
	            	DBG("********IsPackageAlreadyInstalled = true");
					bLaunchGame = true;
	            	bShowSDMessage = false;
					mState = STATE_FINALIZE;
	            } else {
	            	DBG("*******IsPackageAlreadyInstalled = false");
					mState = STATE_CHECK_SD;
	            }
			break;
			
			case STATE_CHECK_SD:

	            // If storage is unreadable the state stays here and the check repeats every frame.
	            if (IsSDReadable()) {
					// LaunchInstaller either switches to STATE_LOAD_MENU or starts the package
					// installer and exits the process.
					LaunchInstaller();
	            }
		    break;
		    
			case STATE_LOAD_MENU:	// load the menu step by step
				// Once loadMenu reports the last step loaded, the logo state runs and then the
				// download prompt.
				if(mLauncherView.loadMenu(mLoadStep++))
					mState = STATE_SOLSATRA_LOGO;
			break;
			
		    case STATE_PROMPT_DOWNLOAD:
		    	int result = mLauncherView.updateMenu();
				if(result == ACTION_YES) {
			        // On a failed size request the break leaves the switch, and the error state
			        // remembers STATE_PROMPT_DOWNLOAD for a retry.
			        if (!bSizeAsked) {
				    	try {
                            apkLenght = HttpClient.getResLenght(GAME_APK_URL);
				    	} catch (Exception e) {
				    		bSizeAsked = false;
				    		e.printStackTrace();
							apkLenght = -1;
							prevState = STATE_PROMPT_DOWNLOAD; 
							mState = STATE_PREPARE_NETWORK_ERROR;
							break;
				    	}
			        } 
					
					// A -1 length returned without an exception leaves the state unchanged, so the
					// prompt is shown again.
					if (apkLenght != -1) {
						DBG("apkLenght: " + apkLenght);
						// Marks any file on storage as incomplete before the download begins.
						saveRMS(false);
						mState = STATE_SHOW_DOWNLOAD_INFO;
						mTitleString = getStringValue(getLangStringIndex(R.string.DOWNLOAD_INFO)); 
						// Fills the $ placeholder in the message with the size in MB.
						mTitleString = getRealSizeNeddedString(mTitleString);
					} 
				} else if (result == ACTION_NO) {
					// Declining ends the process here, so run() never reaches its own finish code.
					bLaunchGame = false;
	            	bShowSDMessage = false;
					mState = STATE_FINALIZE;
					finish();
					System.exit(0);
				} 
		    break;
		    
		    case STATE_SHOW_DOWNLOAD_INFO:
				int resultDI = mLauncherView.updateMenu();
				if(resultDI == ACTION_YES) {
					mState = STATE_PREPARE_DOWNLOAD;
				} else if (resultDI == ACTION_NO) {
					bLaunchGame = false;
	            	bShowSDMessage = false;
					mState = STATE_FINALIZE;
					System.exit(0);
				} 
		    break;
		    
		    case STATE_PREPARE_DOWNLOAD:
				mTitleString = getStringValue(getLangStringIndex(R.string.DOWNLOADING));
		    	
				// A new client is made on every attempt, so a retry after an error starts a fresh
				// download.
				mClient = new HttpClient(GAME_APK_URL , apkFolder, GAME_APK_NAME);
		    	mClient.startThread();
				mState = STATE_DOWNLOAD;
		    break;
		 		    
		    case STATE_DOWNLOAD:
                currentChunk = mClient.chunkCurrent;
                chunkCount = mClient.chunkCount;
		        // the download thread has finished
		        if(mClient.mState == HttpClient.STATE_FINALIZE) {
		        	if(mClient.bErrorOcurred) {
		        		prevState = STATE_DOWNLOAD;
		        		mState = STATE_PREPARE_NETWORK_ERROR;
		        	} else {
		            	// The game is not installed yet, so CHECK_APK leads to CHECK_SD, where
		            	// LaunchInstaller finds the file with the flag at 1 and starts the
		            	// installer.
		            	saveRMS(true);
		            	mState = STATE_CHECK_APK;
		        	}
				}
			break;
			
			case STATE_PREPARE_NETWORK_ERROR:
				// Closes and drops the client before the error menu; close failures are only
				// printed.
				try {
					if(mClient != null) {
						mClient.close();
						mClient = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				mState = STATE_NETWORK_ERROR;
				mTitleString = getStringValue(getLangStringIndex(R.string.NETWORK_ERROR));

			break;
			
		    case STATE_NETWORK_ERROR:
				int resultNetworkError = mLauncherView.updateMenu();
				if(resultNetworkError == ACTION_YES) { 
					// A retry from a download builds a new client; other sources return to
					// prevState and restore their title, which now shows the error message.
					if(prevState == STATE_DOWNLOAD) {
						mState = STATE_PREPARE_DOWNLOAD;
					} else {
						mLoadStep = 100;
						mState = prevState;
						if(mState == STATE_PROMPT_DOWNLOAD)
							mTitleString = getStringValue(getLangStringIndex(R.string.PROMPT_DOWNLOAD));
					}
				} else if (resultNetworkError == ACTION_NO) {
					bLaunchGame = false;
	            	bShowSDMessage = false;
					mState = STATE_FINALIZE;
					finish();
					System.exit(0);
				} 
		    break;
		}
	}

	public void draw() {
		mLauncherView.repaint();
	}
	
	public int getLanguage(String lang, String country) {
		return 0;
	}
	
	/**
	 * Ids above FIRST_STRING move 13 per language, plus 1 for any language but the first; for
	 * example language 2 gives resId + 27, language 0 leaves it unchanged.
	 */
	public static int getLangStringIndex(int resId) {
		// strings after the common ones are offset by the current language
		if(resId > R.string.FIRST_STRING)
			return (resId + (mCurrentLang * 13) + ( (mCurrentLang > 0) ? 1:0) );
		return resId;
	}
	
	/**
	 * Returns null when the resource lookup throws.
	 */
	public String getStringValue(int resId) {
		String out = null;
		try {
			out = getResources().getString(resId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}
	
	/**
	 * Example: apkLenght 5767168 gives 5767168 / 1048576 = 5 MB, and the remainder 524288 * 10 /
	 * 1048576 = 5, so every $ becomes "5.5".
	 */
	public String getRealSizeNeddedString(String str) {
        String apkMB = "" + apkLenght / MB_SIZE;
        String apkKB = "" + apkLenght % MB_SIZE * 10 / MB_SIZE;
        apkKB = "" + apkKB.charAt(0);
        
        return str.replace("$", apkMB + "." + apkKB);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		DBG("onCreate");
        
		mLauncher = this;

		isPaused = false;
		
        // The alert finishes the activity when closed or cancelled; setup below still runs.
        if(!IsSDReadable()) {
        	ShowErrorAlert();
        }
		
		// fullscreen, keep the screen on, no title
        getWindow().setFlags(  
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must come before setContentView below, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// get the lang
    	Locale mLocale = Locale.getDefault();
    	String m_ISO3_lang = mLocale.getISO3Language();
    	String m_ISO3_country = mLocale.getISO3Country();
    	mCurrentLang = getLanguage(m_ISO3_lang, m_ISO3_country);
		mLauncher = this;

		// if the game has been started, that means we should have it loaded
		if(!GameStarted) {
			// The view is only created before the game has started.
			mLauncherView = new GameLauncherView(this);
			setContentView(mLauncherView);
		}

		// a recreated launcher leaves the running worker its state
		if(!mInstallerStarted)
			mState = -1;
		
		DBG("END onCreate");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		DBG("onStart");
	    boolean bSDReady = IsSDReadable();
    	if (bSDReady) {
    		
    		boolean nonMarketInstalls = false;
    	    
		    // If the Settings.Secure read throws, nonMarketInstalls stays false.
		    try {
		    	
		    	//Saber si esta chequeada la opcion de Fuentes Desconocidas
	    	    if (android.provider.Settings.Secure.getInt(getApplicationContext().getContentResolver(), 
	    	            Settings.Secure.INSTALL_NON_MARKET_APPS) == 1){
	    	        nonMarketInstalls = true;
	    	    }else{
	    	        nonMarketInstalls = false;
	    	    }
    	    } catch (Exception e ) {}

	    	// Without unknown sources and without the game, only the settings dialog shows and no
	    	// worker starts; with the game installed the worker starts regardless.
	    	if(!nonMarketInstalls && !IsPackageAlreadyInstalled(this, GAME_PACKAGE) && bSDReady) {
	    		showDialog(DIALOG_SHOW_MARKETPLACE_INFO);
	    	} else {
		    	if(!mInstallerStarted) {
		    		mInstallerStarted = true;
		    		new Thread(this).start();
		    	}
	    	}
	    	
    		DBG("end onStart");
    	}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		DBG("onDestroy");
		
		// Normal end of run(): exit the process and clear the start guard.
		if(doFinish && bShowSDMessage==false) {
			doFinish = false;
			mInstallerStarted = false;
			System.exit(0);
		}
		
		// Shows the insert-SD toast before ending the process.
		if( bShowSDMessage == true ) {
			NotifyErrorMessage();
			bShowSDMessage = false;
			mInstallerStarted = false;

			System.exit(0);
		}

    	DBG("end onDestroy");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	/******************************************* EVENTS *******************************************/
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_SHOW_MARKETPLACE_INFO:
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getStringValue(getLangStringIndex(R.string.NON_MARKETPLACE_INFO))).setCancelable(true)
					.setPositiveButton(getStringValue(getLangStringIndex(R.string.SETTINGS)), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Opens the security settings screen, where installs from unknown
                            // sources are allowed.
                            final Intent myIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                            startActivity(myIntent);
                        }
                    });

			dialog = builder.create();
			// Volume, camera and back return false so the system handles them, and back cancels
			// the dialog; all other keys are consumed.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || 
					   keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || 
					   keyCode == KeyEvent.KEYCODE_CAMERA || 
					   keyCode == KeyEvent.KEYCODE_BACK) {
						return false;
					}
					return true;
				}
			});
			
			// Cancelling, including by back, finishes the launcher.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					mLauncher.finish();
				}
			});

			break;
		}

		return dialog;
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {   
	   // Camera and volume keys go to the system; every other key, back included, is reported
	   // handled, so back does not close the launcher.
	   if( keyCode == KeyEvent.KEYCODE_CAMERA )
		   return false;
	   else {
		   return keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN;
	   }
	}

	@Override  
	public boolean onKeyUp(int keyCode, KeyEvent event) {   
	   if( keyCode == KeyEvent.KEYCODE_CAMERA )
		   return false;
	   else {
		   return keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN;
	   }
	}
	
	/**
	 * Coordinates update on every event; actions other than move, down and up leave mTouchState
	 * unchanged.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mTouchX = (int) event.getX();
		mTouchY = (int) event.getY();

		if( event.getAction() == MotionEvent.ACTION_MOVE ) 
			mTouchState = ACTION_MOVE;
		else if( event.getAction() == MotionEvent.ACTION_DOWN )
			mTouchState = ACTION_DOWN;
		else if( event.getAction() == MotionEvent.ACTION_UP )
			mTouchState = ACTION_UP;
			
		return true;
	}

	/**
	 * Edges are inclusive: x 10 with width 20 accepts touches from 10 to 30.
	 */
	public static boolean isTouchOver(int x, int y, int width, int height) {
		return mTouchX >= x && mTouchX <= (x + width) && mTouchY >= y && mTouchY <= (y + height);
	}

	public static boolean isTouchReleased() {
		return mTouchState == ACTION_UP;
	}
	
	public static void cleanTouch() {
		mTouchX = -1;
		mTouchY = -1;
		mTouchState = -1;
	}
	
	/**
	 * The message is a resource id adjusted by getLangStringIndex; both the button and cancelling
	 * finish the activity.
	 */
	private void ShowErrorAlert() {
        new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(getLangStringIndex(R.string.INSERT_SD))
        .setIcon(R.drawable.icon).setNeutralButton(R.string.CLOSE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            	finish();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            	finish();
            }
        }).show();
	}
	
	private void NotifyErrorMessage() {
		Toast.makeText(getApplicationContext(), getStringValue(getLangStringIndex(R.string.INSERT_SD)),
			Toast.LENGTH_LONG).show();
	}
	/**********************************************************************************************/
	
	
	/******************************************* INTALL *******************************************/
	private static boolean IsPackageAlreadyInstalled(Activity context, String packagename) {
		// Linear scan of all installed packages with a case-insensitive name match, stopping at
		// the first hit.
		boolean out = false;
		
		List<PackageInfo> installedList = context.getPackageManager().getInstalledPackages(0);
		PackageInfo tmp;

		DBG("-- BUSCANDO: " + packagename);
		
		int installedListSize = installedList.size();
		for (int i=0;i<installedListSize;i++) {
			tmp = installedList.get(i);
			if (packagename.equalsIgnoreCase(tmp.packageName)) {
				out = true;
				break;
			}
		}

		return out;
	}
	
	/**
	 * Returns the versionCode of the first matching package, or -1 when none matches.
	 */
	public static int GetPackageInstalledVersion(Activity context, String packagename) {
		DBG("GetPackageInstalledVersion()");
		int out = -1;
		
		List<PackageInfo> installedList = context.getPackageManager().getInstalledPackages(0);
		PackageInfo tmp;

		int installedListSize = installedList.size();
		for (int i=0;i<installedListSize;i++) {
			tmp = installedList.get(i);
			if (packagename.equalsIgnoreCase(tmp.packageName)) {
				DBG("GetPackageInstalledVersion() - " + tmp.versionCode);
				out = tmp.versionCode;
				break;
			}
		}

		return out;
	}
	
	/**
	 * Decides from the file on storage and the saved flag whether to show the download menu or
	 * install right away.
	 */
	private void LaunchInstaller() {
	    File f = GetFileFromSD();
		loadRMS();
	    DBG("------exists File: " + f.exists());
        
	    if (!f.exists()) {
			mState = STATE_LOAD_MENU;
        } else         	
        if( f.exists() && DownloadSucessFull_Once != 1) {
        	f.delete();

			mState = STATE_LOAD_MENU;
		} else {
        	// Records the real file length with the completed flag before handing the file to the
        	// installer.
        	apkLenght = f.length();
        	saveRMS(true);
        
        	GameStarted = true;
			Uri path = Uri.fromFile(f);

			Intent i = new Intent(Intent.ACTION_VIEW);
			// The APK MIME type makes the system route the file to the package installer.
			i.setDataAndType(path, "application/vnd.android.package-archive");
			// Needed to start the installer as its own task, since the process exits right after.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(i);
        
			bLaunchGame = false;
			bShowSDMessage = false;

			mState = STATE_FINALIZE;
			mInstallerStarted = false;
			
			finish();

    		DBG("EXIT ----->>");
			System.exit(0);
        }
	}
	
	private void LaunchGame() {
		DBG("launchGame");

		Intent i = new Intent();
		DBG("GAME_PACKAGE: " + GAME_PACKAGE);
        DBG("GAME_ACTIVITY: " + GAME_ACTIVITY);
		// Explicit component, so only that activity class in the game package is started.
		i.setClassName(GAME_PACKAGE, GAME_PACKAGE + "." + GAME_ACTIVITY);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
        
		DBG("end launchGame");
	}
	
	/**
	 * Also sets apkFolder and creates the folder when the file is absent, so a later download has
	 * a place to write.
	 */
	private File GetFileFromSD() {		
		File sdPath = Environment.getExternalStorageDirectory();
		
		apkFolder = sdPath + "/" + GAME_APK_PATH;
		
				
		Log.d("TOMAS", "FOLDER = " + apkFolder);
				
		File appFile = new File(apkFolder, GAME_APK_NAME);
				
		if(!appFile.exists()) {
			appFile.getParentFile().mkdirs();
		}
				
		return appFile;
	}

	/**
	 * Only the removed, unmounted, bad-removal and shared states count as unreadable; any other
	 * state, including read-only, passes.
	 */
	private boolean IsSDReadable() {
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		if (!state.equals(Environment.MEDIA_REMOVED)
				&& !state.equals(Environment.MEDIA_UNMOUNTED)
				&& !state.equals(Environment.MEDIA_BAD_REMOVAL)
				&& !state.equals(Environment.MEDIA_SHARED)) {
			DBG("IsSDReadable = true DANIEL");
			mExternalStorageAvailable = true;
		} else {
			// Something else is wrong.
			DBG("IsSDReadable = false  DANIEL");
			mExternalStorageAvailable = false;
		}

		return mExternalStorageAvailable;
	}
	/**********************************************************************************************/
		
	/**********************************************************************************************/
	public static void DBG(String msg) {
		if(DEBUG)
			Log.i("GameLauncher", msg);
	}
}
