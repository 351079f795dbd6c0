/*
 * Starts an already installed game, or installs its APK from external storage, downloading the APK
 * first if needed. onStart checks the system setting for installs from outside the store and then
 * starts a worker thread. The thread's run loop calls update and draw about every 33 ms until
 * mState reaches STATE_FINALIZE. update is a state machine: check the installed version, check the
 * card, install a fully downloaded APK recorded in a small private file, or else load a menu, show
 * a logo, ask to download, download through an HttpClient thread and loop back to the version
 * check. State, touch input and download progress live in static fields shared by the worker
 * thread, the UI callbacks and GameLauncherView.
 */
package com.solsatra.android.ATT.GloftLG2P.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

import com.solsatra.android.ATT.GloftLGolf2.installer.GameInstaller.launcher.HttpClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

public class GameLauncher extends Activity implements Runnable
{

	private static final boolean DEBUG = false;

	// ===========================================================
	private static final String RMS_FILE = "installer.sav";
	/**
	 * Positions in longData: byte 0 holds a value taken from apkLenght, and byte 1 holds the
	 * completion flag that loadRMS copies into DownloadSucessFull_Once.
	 */
	final int RMS_APK_LENGTH_INDEX = 0;
	final int RMS_DOWNLOAD_SUCCESS_INDEX = 1; // 1 si las condiciones se
												// cumplieron sino
												// es '0'.

	public static long initTime = 0;

	public static final int LANG_EN = 0;
	public static final int LANG_FR = 1;
	public static final int LANG_DE = 2;
	public static final int LANG_SP = 3;
	public static final int LANG_IT = 4;
	public static final int LANG_JP = 5;
	public static final int LANG_BR = 6;// LANG_PT - BR
	public static final int LANG_PT = 7;// LANG_PT - PT
	public static final int LANG_TOTAL = 8;

	public static final int LANG_MAX_NAME = 2;

	public static final int DEFAULT_LANG = LANG_EN;

	/**
	 * Row order matches the LANG_ constants; each row holds an ISO3 language code and a second
	 * code, which is an alternate language code or a country code.
	 */
	public static final String ISO3Languages[][] = {
			{ "eng", "" },    // English-USA
			{ "fra", "fre" }, // French
			{ "deu", "ger" }, // German
			{ "esl", "spa" }, // Spanish
			{ "ita", "" },    // Italian
			{ "jpn", "" },    // Japanese
			{ "por", "BRA" }, // Portuguese - Brazil
			{ "por", "PRT" }, // Portuguese - Portugal

	};

	/**
	 * Values for mState. update handles every one except STATE_FINALIZE, which ends the run loop;
	 * the -1 set by onCreate matches no case, so update does nothing with it.
	 */
	public static final int STATE_SOLSATRA_LOGO = 0;
	public static final int STATE_CHECK_APK = 1;
	public static final int STATE_CHECK_SD = 2;
	public static final int STATE_LOAD_MENU = 3;
	public static final int STATE_PROMPT_DOWNLOAD = 4;
	public static final int STATE_SHOW_DOWNLOAD_INFO = 5;
	public static final int STATE_PREPARE_DOWNLOAD = 6;
	public static final int STATE_DOWNLOAD = 7;
	public static final int STATE_PREPARE_NETWORK_ERROR = 8;
	public static final int STATE_NETWORK_ERROR = 9;
	public static final int STATE_FINALIZE = 10;

	public static final int FPS = 30;
	/**
	 * Integer division gives 1000 / 30 = 33 ms per frame.
	 */
	public static final int FRAME_TIME = (1000 / FPS);

	/**
	 * Results of GameLauncherView.updateMenu; in update, only ACTION_YES and ACTION_NO change the
	 * state.
	 */
	public static final int NO_ACTION = 0;
	public static final int ACTION_YES = 1;
	public static final int ACTION_NO = 2;
	public static final int ACTION_OK = 3;

	/**
	 * Minimum time in ms, counted from initTime, before the logo state moves on.
	 */
	public static final int SOLSATRA_LOGO_PAINT_TIME = 3000;

	public static int mLoadStep;
	public static int mState;
	public static int prevState;

	public static GameLauncher mLauncher;
	static GameLauncherView mLauncherView;

	public static String apkFolder;
	public static int mCurrentLang;
	public static String mTitleString;
	public static HttpClient mClient;

	public static boolean bLaunchGame = false;

	private static boolean mInstallerStarted = false;
	private static boolean GameStarted = false;

	/**
	 * The worker loop reads this flag; volatile makes a write from another thread visible on the
	 * loop's next pass.
	 */
	public static volatile boolean isPaused = false;
	public static boolean bShowSDMessage = false;
	public static boolean bSizeAsked = false;
	public static boolean bRMSExist = false;

	public static boolean doFinish = false; // indica que puede terminar el
											// Launcher

	public static final int DIALOG_SHOW_MARKETPLACE_INFO = 99;

	/**
	 * Set to 1 only when loadRMS reads a completion byte of 1; LaunchInstaller installs the file
	 * on the card only in that case.
	 */
	public static int DownloadSucessFull_Once = 0; // Verificador para saber si
													// de verdad se descargo el
													// APK al 100%.
	public static byte longData[] = new byte[2];

	static int chunkCount;
	static int currentChunk;
	public static int MB_SIZE = 1024 * 1024;
	/**
	 * -1 means the size is unknown; STATE_PROMPT_DOWNLOAD stays where it is while the value is -1.
	 */
	public static long apkLenght = -1;

	public static int mTouchX = -1;
	public static int mTouchY = -1;
	/**
	 * -1 means no touch; otherwise it holds one of the ACTION_ constants below, which differ from
	 * MotionEvent's values.
	 */
	public static int mTouchState = -1;

	public static final int ACTION_DOWN = 1;
	public static final int ACTION_UP = 2;
	public static final int ACTION_MOVE = 0;

	private static String GAME_PACKAGE = "com.solsatra.android.ATT.GloftLG2P";
	private static String GAME_ACTIVITY = "LGOLF2";
	private static String GAME_APK_PATH = "/sdcard/gameloft/games/GloftLG2P";
	private static String GAME_APK_NAME = "LG2P_MOTOROLA_EDISON_NONIGP_VERIZON_ML_GLLIVE_PSS_AUTOUPDATER_104.apk";
	private static String GAME_APK_URL = "http://downloads.example/redir/?from=G397&game=LG2P&op=VRHD&game_type=DM&emb=1";

	// ===========================================================
	// RMS METHODS
	// ===========================================================

	// Stores the APK size byte and the download-complete flag.
	public void saveRMS(boolean completed)
	{
		try
		{
			// MODE_PRIVATE replaces the file each time, so the file holds only the two bytes
			// written here.
			FileOutputStream fos = openFileOutput(RMS_FILE, MODE_PRIVATE);
			DataOutputStream dos = new DataOutputStream(fos);

			// Saving APK size of file
			longData[RMS_APK_LENGTH_INDEX] = (byte) apkLenght;
			if (completed)
			{
				longData[RMS_DOWNLOAD_SUCCESS_INDEX] = 1; // 100 % Downloaded
			} else
			{
				longData[RMS_DOWNLOAD_SUCCESS_INDEX] = 0;
			}

			dos.write(longData);

			dos.close();
			fos.close();
		} catch (Exception e)
		{

			// Failures are only printed; callers carry on as if the save had happened.
			e.printStackTrace();

		}
	}

	public void loadRMS()
	{
		try
		{

			FileInputStream fis = openFileInput(RMS_FILE);
			DataInputStream dis = new DataInputStream(fis);

			// readFully needs both bytes. A missing or short file throws into the catch, which
			// leaves apkLenght and DownloadSucessFull_Once unchanged.
			dis.readFully(longData);

			apkLenght = longData[RMS_APK_LENGTH_INDEX];

			DownloadSucessFull_Once = longData[RMS_DOWNLOAD_SUCCESS_INDEX]; // 100
																			// %
																			// Downloaded

			dis.close();
			fis.close();

			bRMSExist = true;
		} catch (Exception e)
		{
			e.printStackTrace();

			bRMSExist = false;
		}
	}

	// ===========================================================
	// THREAD METHODS
	// ===========================================================

	public void run()
	{
		DBG("start thread");

		DBG("bLaunchGame " + bLaunchGame);
		DBG("isPaused " + isPaused);

		// Starts the logo timer before STATE_LOAD_MENU runs, so the time spent loading the menu
		// counts toward the 3000 ms.
		initTime = System.currentTimeMillis();
		mState = STATE_CHECK_APK;

		// While isPaused is true, the loop skips update, draw and sleep and only polls the flag.
		while (mState != STATE_FINALIZE)
		{
			if (!isPaused)
			{
				long time = System.currentTimeMillis();

				DBG("State: " + mState);

				update();
				draw();

				// Sleeps for the rest of the frame: if update and draw took 10 ms, time becomes 33
				// - 10 = 23. An overlong frame gives zero or less, and no sleep happens.
				time = FRAME_TIME - (System.currentTimeMillis() - time);

				if (time > 0)
				{
					try
					{
						Thread.sleep(time);
					} catch (Exception e)
					{
					}
				}
			}
		}

		// bLaunchGame is set to true only when STATE_CHECK_APK finds version 104 or higher already
		// installed.
		if (bLaunchGame)
		{
			GameStarted = true;
			LaunchGame();
		}
		doFinish = true;
		finish();

		mState = STATE_CHECK_APK;

		DBG("end thread");
	}

	// ===========================================================
	// UPDATE AND DRAW METHODS
	// ===========================================================

	public void update()
	{
		switch (mState)
		{
		case STATE_SOLSATRA_LOGO:
			// Spins without sleeping until 3000 ms have passed since initTime. While paused, the
			// timer keeps restarting, so the full 3000 ms run after resuming.
			while (System.currentTimeMillis() - initTime < SOLSATRA_LOGO_PAINT_TIME)
			{
				if (isPaused)
				{
					// Restart the logo timer while paused
					initTime = System.currentTimeMillis();
				}
			}
			mState = STATE_PROMPT_DOWNLOAD;
			mTitleString = getStringValue(getLangStringIndex(R.string.PROMPT_DOWNLOAD));

			break;
		case STATE_CHECK_APK:

			DBG("---- GAME_PACKAGE: " + GAME_PACKAGE);
			// GetPackageInstalledVersion returns -1 for an absent package, so an installed build
			// below 104 takes the same install path as a missing one.
			if (IsPackageAlreadyInstalled(this, GAME_PACKAGE)
					&& GetPackageInstalledVersion(this, GAME_PACKAGE) >= 104)
			{
				DBG("********IsPackageAlreadyInstalled = true");
				bLaunchGame = true;
				bShowSDMessage = false;
				mState = STATE_FINALIZE;
			} else
			{
				DBG("*******IsPackageAlreadyInstalled = false");
				mState = STATE_CHECK_SD;
			}

			break;
		case STATE_CHECK_SD:
			// If the card is not readable, the state stays here and is checked again on the next
			// frame.
			if (IsSDReadable())
			{
				LaunchInstaller();
			}
			break;
		case STATE_LOAD_MENU:
			// mLoadStep advances once per frame until the view reports that loading is done.
			if (mLauncherView.loadMenu(mLoadStep++))
			{
				mState = STATE_SOLSATRA_LOGO;

			}
			break;
		case STATE_PROMPT_DOWNLOAD:
			int action = mLauncherView.updateMenu();

			if (action == ACTION_YES)
			{
				// A failed size request goes to the network error screen with prevState set, so a
				// retry returns to this prompt.
				if (!bSizeAsked)
				{
					try
					{

						apkLenght = HttpClient.getResLenght(GAME_APK_URL);
					} catch (Exception e)
					{
						bSizeAsked = false;
						e.printStackTrace();
						apkLenght = -1;
						prevState = STATE_PROMPT_DOWNLOAD;
						mState = STATE_PREPARE_NETWORK_ERROR;
						break;
					}
				}

				if (apkLenght == -1)
					break;

				DBG("apkLenght: " + apkLenght);

				// Records that a download is starting but not complete, so LaunchInstaller deletes
				// any leftover partial file on a later run.
				saveRMS(false);
				mState = STATE_SHOW_DOWNLOAD_INFO;
				mTitleString = getStringValue(getLangStringIndex(R.string.DOWNLOAD_INFO));
				// Puts the size, in MB with one decimal, in place of the $ placeholder in the info
				// text.
				mTitleString = getRealSizeNeddedString(mTitleString);
			} else if (action == ACTION_NO)
			{
				bLaunchGame = false;
				bShowSDMessage = false;
				mState = STATE_FINALIZE;
				finish();
				// Declining ends the process here, instead of going through the finish path at the
				// end of run.
				System.exit(0);
			}
			break;
		case STATE_SHOW_DOWNLOAD_INFO:
			action = mLauncherView.updateMenu();

			if (action == ACTION_YES)
			{
				mState = STATE_PREPARE_DOWNLOAD;
			} else if (action == ACTION_NO)
			{
				bLaunchGame = false;
				bShowSDMessage = false;
				mState = STATE_FINALIZE;
				System.exit(0);
			}
			break;
		case STATE_PREPARE_DOWNLOAD:
			mTitleString = getStringValue(getLangStringIndex(R.string.DOWNLOADING));

			// apkFolder was set by GetFileFromSD during LaunchInstaller, so the download goes to
			// the same path LaunchInstaller checks later.
			mClient = new HttpClient(GAME_APK_URL, apkFolder, GAME_APK_NAME);
			mClient.startThread();
			mState = STATE_DOWNLOAD;
			break;
		case STATE_DOWNLOAD:
			// Copies the download thread's progress into static fields for the view to paint.
			currentChunk = mClient.chunkCurrent;
			chunkCount = mClient.chunkCount;

			// download thread finished
			if (mClient.mState == HttpClient.STATE_FINALIZE)
			{
				if (mClient.bErrorOcurred)
				{
					prevState = STATE_DOWNLOAD;
					mState = STATE_PREPARE_NETWORK_ERROR;
				} else
				{
					// Download finished without errors
					saveRMS(true);
					// Returns to the version check, which falls through to LaunchInstaller; with
					// the flag now 1, LaunchInstaller opens the downloaded APK.
					mState = STATE_CHECK_APK;
				}
			}
			break;
		case STATE_PREPARE_NETWORK_ERROR:
			try
			{
				// If close throws, mClient keeps its value until STATE_PREPARE_DOWNLOAD replaces
				// it with a new client.
				if (mClient != null)
				{
					mClient.close();
					mClient = null;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			mState = STATE_NETWORK_ERROR;
			mTitleString = getStringValue(getLangStringIndex(R.string.NETWORK_ERROR));
			break;
		case STATE_NETWORK_ERROR:
			action = mLauncherView.updateMenu();

			if (action == ACTION_YES)
			{
				// A failed download restarts from STATE_PREPARE_DOWNLOAD with a new client; any
				// other source state is resumed directly.
				if (prevState == STATE_DOWNLOAD)
				{
					mState = STATE_PREPARE_DOWNLOAD;
				} else
				{
					mLoadStep = 100; // So loading can load all.
					mState = prevState;
					if (mState == STATE_PROMPT_DOWNLOAD)
					{
						// The error screen replaced the title, so the prompt text is restored.
						mTitleString = getStringValue(getLangStringIndex(R.string.PROMPT_DOWNLOAD));
					}
				}
			} else if (action == ACTION_NO)
			{
				bLaunchGame = false;
				bShowSDMessage = false;
				mState = STATE_FINALIZE;
				finish();
				System.exit(0);
			}
			break;
		}
	}

	public void draw()
	{
		mLauncherView.repaint();
	}

	// ===========================================================
	// LANGUAGE STRING METHODS
	// ===========================================================

	// Ids above this one are per-language strings, 13 per language.
	public static int getLangStringIndex(final int p_index)
	{
		// Ids above FIRST_STRING are shifted by 13 per language, plus 1 for any language other
		// than English. For mCurrentLang 2 the result is p_index + 26 + 1; for LANG_EN, or for ids
		// at or below FIRST_STRING, p_index is returned unchanged.
		return (p_index > R.string.FIRST_STRING) ? (mCurrentLang * 13) + p_index
				+ (mCurrentLang > LANG_EN ? 1 : 0) : p_index;
	}

	public String getStringValue(int pStringId)
	{
		try
		{
			// Resources.getString throws for an unknown id; that case returns null instead of
			// throwing.
			return getResources().getString(pStringId);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	public String getRealSizeNeddedString(String m_strtemp)
	{
		// Size Needed
		String m_SizeNeedTemp = "" + apkLenght / MB_SIZE;
		char m_SizeDec = ("" + apkLenght % MB_SIZE * 10 / MB_SIZE).charAt(0);

		// Every $ in the text is replaced.
		return m_strtemp.replace("$", m_SizeNeedTemp + "." + m_SizeDec);
	}

	// ===========================================================
	// LANGUAGE METHODS
	// ===========================================================

	public int getLanguage(String strISO_lang, String strISO_country)
	{
		// Ignores both codes and returns LANG_EN, so with this result getLangStringIndex adds no
		// offset.
		return LANG_EN;
	}

	// ===========================================================
	// ACTIVITY METHODS
	// ===========================================================
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		DBG("onCreate");

		mLauncher = this;
		isPaused = false;
		// With no readable card, an alert is shown; its button or a cancel finishes the activity.
		if (!IsSDReadable())
			ShowErrorAlert();
		// Fullscreen and keep the screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Must be called before setContentView below, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Locale mLocale = Locale.getDefault();
		String m_ISO3_lang = mLocale.getISO3Language();
		String m_ISO3_country = mLocale.getISO3Country();
		mCurrentLang = getLanguage(m_ISO3_lang, m_ISO3_country);

		mLauncher = this;
		// Once the game or installer has been started, the view is not rebuilt.
		if (!GameStarted)
		{
			mLauncherView = new GameLauncherView(this);
			setContentView(mLauncherView);
		}
		// a recreated launcher leaves the running worker its state
		if (!mInstallerStarted)
			mState = -1;
		DBG("END onCreate");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		DBG("onStart");

		boolean m_IsSDReadable = IsSDReadable();
		if (m_IsSDReadable)
		{
			boolean canInstallFromOtherSources = false;
			try
			{

				// Reads the system setting that allows installs from outside the store; if reading
				// it fails, the flag stays false.
				canInstallFromOtherSources = Settings.Secure.getInt(getApplicationContext().getContentResolver(),
						Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;

			} catch (Exception e)
			{
			}
			// Asks for the setting only when the game is missing. mInstallerStarted stops a later
			// onStart from starting a second worker.
			if (!canInstallFromOtherSources && !IsPackageAlreadyInstalled(this, GAME_PACKAGE) && m_IsSDReadable)
			{
				showDialog(DIALOG_SHOW_MARKETPLACE_INFO);
			} else if (!mInstallerStarted)
			{
				mInstallerStarted = true;
				new Thread(this).start();
			}
			DBG("end onStart");
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		DBG("onDestroy");

		// After the worker's normal finish, the static flags are reset and the process ends.
		if (doFinish && !bShowSDMessage) // Important the orden of the
											// flags!!!!!!!!
		{
			doFinish = false;
			mInstallerStarted = false;

			System.exit(0);
		}

		if (bShowSDMessage)
		{
			// Shows the insert-card message before ending the process.
			NotifyErrorMessage();

			bShowSDMessage = false;
			mInstallerStarted = false;

			System.exit(0);
		}

		DBG("end onDestroy");
	}

	@Override
	protected void onPause()
	{
		super.onPause();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case DIALOG_SHOW_MARKETPLACE_INFO:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Offers a button that opens the application settings screen, where installs from
			// outside the store can be allowed.
			builder.setMessage(getStringValue(getLangStringIndex(R.string.NON_MARKETPLACE_INFO)))
					.setCancelable(true)
					.setPositiveButton(getStringValue(getLangStringIndex(R.string.SETTINGS)),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									Intent myIntent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
									myIntent
											.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
									startActivity(myIntent);

								}
							});

			dialog = builder.create();

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				// Returns false for volume, camera and back, so they get default handling and back
				// can cancel the dialog; every other key is consumed.
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
				{
					// Disable Hard Keys
					return !(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
							|| keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_BACK);
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface arg0)
				{

					// Cancelling closes the launcher; onStart did not start the worker when it
					// showed this dialog.
					mLauncher.finish();
				}
			});

			break;
		default:
			dialog = null;
		}

		return dialog;
	}

	// ===========================================================
	// INPUT CONTROL
	// ===========================================================
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Volume and camera keys are passed on. All other keys, back included, are consumed, so
		// they never reach Activity's default handling.
		if (keyCode == KeyEvent.KEYCODE_CAMERA)
			return false;
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			return false;

		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_CAMERA)
			return false;
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			return false;
		}
		return true;
	}

	// ===========================================================
	// TOUCH CONTROL
	// ===========================================================

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		mTouchX = (int) event.getX();
		mTouchY = (int) event.getY();

		// Other actions, such as cancel, leave the previous state in place but still update the
		// coordinates.
		if (event.getAction() == MotionEvent.ACTION_MOVE)
			mTouchState = ACTION_MOVE;
		else if (event.getAction() == MotionEvent.ACTION_DOWN)
			mTouchState = ACTION_DOWN;
		else if (event.getAction() == MotionEvent.ACTION_UP)
			mTouchState = ACTION_UP;

		return true;
	}

	public static boolean isTouchOver(int pX, int pY, int pW, int pH)
	{
		// Bounds are inclusive on both sides: a box with x 10 and width 20 accepts touch x from 10
		// to 30.
		return (mTouchX >= pX && mTouchX <= (pX + pW) && mTouchY >= pY && mTouchY <= (pY + pH));
	}

	public static boolean isTouchReleased()
	{
		return (mTouchState == ACTION_UP);
	}

	public static void cleanTouch()
	{
		// -1 matches no ACTION_ constant, so isTouchReleased stays false until the next up event.
		mTouchX = -1;
		mTouchY = -1;
		mTouchState = -1;
	}

	// ===========================================================
	// INSTALLER
	// ===========================================================
	private void ShowErrorAlert()
	{
		(new AlertDialog.Builder(GameLauncher.this)).setTitle(R.string.app_name)
				.setMessage(getLangStringIndex(R.string.INSERT_SD)).setIcon(R.drawable.icon)
				.setNeutralButton(R.string.CLOSE, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
						finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface arg0)
					{
						finish();
					}
				}).show();
	}

	public static void DBG(String msg)
	{
		if (DEBUG)
		{
			Log.i("MY_LG2P", msg);
		}
	}

	private void NotifyErrorMessage()
	{

		Toast.makeText(getApplicationContext(), getStringValue(getLangStringIndex(R.string.INSERT_SD)),
				Toast.LENGTH_LONG).show();

	}

	private static boolean IsPackageAlreadyInstalled(Activity context, String pkgName)
	{

		Log.d("NACHO", "Checking package = " + pkgName);
		boolean is_already_installed = false;
		// Scans every installed package and compares names ignoring case.
		List<PackageInfo> installedList = context.getPackageManager().getInstalledPackages(0);

		DBG("-- BUSCANDO: " + pkgName);

		for (int i = 0, installedListSize = installedList.size(); i < installedListSize; i++)
		{
			PackageInfo tmp = installedList.get(i);

			if (pkgName.equalsIgnoreCase(tmp.packageName))
			{
				is_already_installed = true;
				break;
			}
		}

		return is_already_installed;
	}

	public static int GetPackageInstalledVersion(Activity context, String pkgName)
	{
		DBG("GetPackageInstalledVersion()");

		List<PackageInfo> installedList = context.getPackageManager().getInstalledPackages(0);
		// Stays -1 when the package is not found.
		int toRet = -1;

		for (int i = 0, installedListSize = installedList.size(); i < installedListSize; i++)
		{
			PackageInfo tmp = installedList.get(i);

			if (pkgName.equalsIgnoreCase(tmp.packageName))
			{
				DBG("GetPackageInstalledVersion() - " + tmp.versionCode);
				toRet = tmp.versionCode;
				break;
			}
		}

		return toRet;
	}

	private void LaunchInstaller()
	{
		File f = GetFileFromSD();
		// loadRMS sets DownloadSucessFull_Once from the saved flag; with no saved file, the field
		// keeps its previous value, which starts at 0.
		loadRMS();
		DBG("------exists File: " + f.exists());
		if (!f.exists())
		{
			mState = STATE_LOAD_MENU;
		} else
		// Comprobando si solo existe la descarga incompleta se la borra.
		if (f.exists() && DownloadSucessFull_Once != 1)
		{
			f.delete();

			mState = STATE_LOAD_MENU;
		} else
		{
			// The saved length now comes from the file on the card.
			apkLenght = f.length();
			saveRMS(true);

			GameStarted = true;

			Uri path = Uri.fromFile(f);
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The APK MIME type makes the system package installer handle this intent.
			i.setDataAndType(path, "application/vnd.android.package-archive");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);

			bLaunchGame = false;
			bShowSDMessage = false;
			mState = STATE_FINALIZE;
			mInstallerStarted = false;
			finish();

			DBG("EXIT ----->>");

			// The process ends right after the installer opens, so the run loop never reaches its
			// finish path.
			System.exit(0);
		}
	}

	private void LaunchGame()
	{
		DBG("launchGame");
		// launch game
		Intent i = new Intent();

		DBG("GAME_PACKAGE: " + GAME_PACKAGE);
		DBG("GAME_ACTIVITY: " + GAME_ACTIVITY);

		// The activity class name is the package name plus "." plus GAME_ACTIVITY.
		i.setClassName(GAME_PACKAGE, GAME_PACKAGE + "." + GAME_ACTIVITY);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);

		DBG("end launchGame");

	}

	private File GetFileFromSD()
	{
		File sdPath = Environment.getExternalStorageDirectory();

		// Also sets apkFolder, which STATE_PREPARE_DOWNLOAD passes to HttpClient as the target
		// folder.
		apkFolder = sdPath + "/" + GAME_APK_PATH;
		Log.d("NACHO", "FOLDER = " + apkFolder);
		return new File(apkFolder, GAME_APK_NAME);
	}

	private boolean IsSDReadable()
	{
		String state = Environment.getExternalStorageState();

		// Only these four states count as unreadable; every other storage state counts as
		// readable.
		if (state.equals(Environment.MEDIA_REMOVED) || state.equals(Environment.MEDIA_UNMOUNTED)
				|| state.equals(Environment.MEDIA_BAD_REMOVAL) || state.equals(Environment.MEDIA_SHARED))
		{
			DBG("IsSDReadable = false  MARCO");
			return false;
		}
		DBG("IsSDReadable = true MARCO");
		return true;
	}
}
