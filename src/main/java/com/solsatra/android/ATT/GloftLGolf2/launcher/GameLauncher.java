/*
 * Runs a launcher screen that either starts an installed game package or downloads its APK to
 * external storage and hands it to the system package installer. onStart starts a worker thread on
 * run(), which calls update() and draw() about 30 times a second through a state machine kept in
 * static fields: check the installed version, check storage, load the menu, show the logo, prompt,
 * fetch the size, download through HttpClient, then install. Touch fields are written by
 * onTouchEvent on the UI thread and read back through the static helpers. A two-byte private file
 * records whether a download finished, so a leftover APK is installed only after a finished
 * download and deleted otherwise.
 */
package com.solsatra.android.ATT.GloftLGolf2.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
	/**
	 * Private app file of two bytes: the low 8 bits of the APK length and a download-complete
	 * flag, 1 or 0.
	 */
	private static final String RMS_FILE = "installer.sav";
	/**
	 * FRAME_TIME is 1000 / 30 = 33 ms by integer division; run() sleeps whatever is left of each
	 * frame.
	 */
	public static final int FPS = 30, FRAME_TIME = 1000 / FPS;
	/**
	 * Milliseconds the logo state holds before the download prompt; the wait restarts while
	 * paused.
	 */
	public static final int SOLSATRA_LOGO_PAINT_TIME = 3000;
	
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	public static final int DIALOG_SHOW_MARKETPLACE_INFO = 99;
	//Estados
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
	/**
	 * Shared state of the state machine; -1 matches no case in update().
	 */
	public static int mState = 0;
	/**
	 * State to return to when the user retries from the network error screen.
	 */
	public static int prevState = 0;
	
	//Accion en menu
	public static final int NO_ACTION = 0;
	/**
	 * Menu results from GameLauncherView.updateMenu(); ACTION_DOWN, ACTION_UP and ACTION_MOVE
	 * below are touch states that reuse the same numbers, so the two sets must not be compared
	 * with each other.
	 */
	public static final int ACTION_YES = 1;
	public static final int ACTION_OK = 3;
	public static final int ACTION_NO = 2;
	public static final int ACTION_DOWN = 1;
	public static final int ACTION_UP = 2;
	public static final int ACTION_MOVE = 0;
	
	//Paso de la carga, cuando se carga el menu
	public static int mLoadStep = 0;
	
	//Game Data
	public static String mTitleString;
	public static GameLauncher mLauncher = null;
	
	//Language
	public static final int LANG_TOTAL = 8;
	public static final int LANG_MAX_NAME = 2;
	public static final int LANG_EN = 0;
	public static final int LANG_FR = 1;
	public static final int LANG_DE = 2;
	public static final int LANG_SP = 3;
	public static final int LANG_IT = 4;
	public static final int LANG_JP = 5;
	public static final int LANG_BR = 6;
	public static final int LANG_PT = 7;
	public static final int DEFAULT_LANG = LANG_EN;
	public static int mCurrentLang = DEFAULT_LANG;
	/**
	 * Rows are ordered by the LANG_ constants.
	 */
	public static final String[][] ISO3Languages = {
		{"eng", ""},
		{"fra", "fre"},
		{"deu", "ger"},
		{"esl", "spa"},
		{"ita", ""},
		{"jpn", ""},
		{"por", "BRA"},
		{"por", "PRT"} };
	
	//Init game activity
	private static boolean mInstallerStarted = false;
	/**
	 * Set once the game or the installer has been handed off; onCreate then skips creating the
	 * view.
	 */
	private static boolean GameStarted = false;
	
	/**
	 * Volatile so the worker thread sees changes made on another thread; while true, run() neither
	 * updates nor draws.
	 */
	public static volatile boolean isPaused = false;
	/**
	 * When set at destroy time, onDestroy shows the insert-storage toast before exiting.
	 */
	public static boolean bShowSDMessage = false;
	public static boolean bSizeAsked = false;
	public static boolean bRMSExist = false;
	
	/**
	 * Set by run() after the state machine ends so onDestroy terminates the process.
	 */
	public static boolean doFinish = false;
	
	/**
	 * 1 once a download has finished, loaded from and saved to RMS_FILE; LaunchInstaller installs
	 * an existing APK only when it is 1.
	 */
	public static int DownloadSucessFull_Once = 0;
	/**
	 * Two-byte buffer shared by saveRMS and loadRMS, indexed by the RMS_ constants.
	 */
	public static byte[] longData = new byte[2];
	public static int MB_SIZE = 1024 * 1024;
	/**
	 * APK size in bytes from the server or the existing file; -1 means unknown and keeps the
	 * prompt from advancing.
	 */
	public static long apkLenght = -1;
	
	/**
	 * Last touch position and state; -1 means no touch since cleanTouch().
	 */
	public static int mTouchX = -1;
	public static int mTouchY = -1;
	public static int mTouchState = -1;
	
	public static long initTime = 0;
	/**
	 * When true at the end of run(), the installed game activity is started.
	 */
	public static boolean bLaunchGame = false;
	
	//Game Values
	private static String GAME_PACKAGE = "com.solsatra.android.ATT.GLOFTLG2P.lgolf2";
	private static String GAME_ACTIVITY = "LGOLF2";
	private static String GAME_APK_PATH = "/Android/data/com.solsatra.android.ATT.GLOFTLG2P.lgolf2/";
	private static String GAME_APK_NAME = "LG2P_MOTOROLA_EDISON_NONIGP_VERIZON_ML_GLLIVE_PSS_AUTOUPDATER_108.apk";
	private static String GAME_APK_URL = "http://ingameads.vendor.example/redir/?from=M906&game=LG2P&op=CING&game_type=DM&lg=EN&emb=1";
	
	final int RMS_APK_LENGTH_INDEX = 0;
	final int RMS_DOWNLOAD_SUCCESS_INDEX = 1;
	
	/**
	 * Created in STATE_PREPARE_DOWNLOAD, closed and set to null in STATE_PREPARE_NETWORK_ERROR.
	 */
	public static HttpClient mClient;
	
	/**
	 * Download progress copied from mClient each frame for drawing.
	 */
	static int currentChunk = 0;
	static int chunkCount;
	
	/**
	 * Set by GetFileFromSD(); LaunchInstaller calls it before any download, so the client receives
	 * a set folder.
	 */
	public static String apkFolder;
	
	static GameLauncherView mLauncherView;
	
	/**
	 * Overwrites RMS_FILE with the length byte and the success flag; the byte cast keeps only the
	 * low 8 bits of apkLenght. saveRMS(false) before a download marks any file left on storage as
	 * incomplete, so LaunchInstaller deletes it on the next start. Write errors are only printed.
	 */
	public void saveRMS(boolean success)
	{
		try
		{
			FileOutputStream fos = openFileOutput(RMS_FILE, MODE_PRIVATE);
			DataOutputStream dos = new DataOutputStream(fos);
		
			//Valores
			
			longData[RMS_APK_LENGTH_INDEX] = (byte)apkLenght;
			if (success == true) longData[RMS_DOWNLOAD_SUCCESS_INDEX] = 1;
			else longData[RMS_DOWNLOAD_SUCCESS_INDEX] = 0;
			dos.write(longData);
			dos.close();
			fos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * A missing or short file sets bRMSExist false; the two fields are assigned only after a full
	 * read, and since bytes are signed apkLenght comes back in -128..127.
	 */
	public void loadRMS()
	{
		try
		{
			FileInputStream fis = openFileInput(RMS_FILE);
			DataInputStream dis = new DataInputStream(fis);
			
			dis.readFully(longData);
			
			apkLenght = longData[RMS_APK_LENGTH_INDEX];
			DownloadSucessFull_Once = longData[RMS_DOWNLOAD_SUCCESS_INDEX];
			
			dis.close();
			fis.close();
			bRMSExist = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			bRMSExist = false;
		}
	}
	
	public void run() 
	{
		DBG("start thread");
		
		DBG("bLaunchGame "+bLaunchGame);
		DBG("isPaused "+isPaused);
		
		long time = 0;
		
		initTime = System.currentTimeMillis();
		
		
		// Starting here lets an installed game skip the menu; the logo state is reached only
		// through STATE_LOAD_MENU.
		mState = STATE_CHECK_APK;
		while(mState != STATE_FINALIZE)
		{
			if(!isPaused)
			{
				time = System.currentTimeMillis();
				
				DBG("State: "+mState);
				
				this.update();
				this.draw();
				
				// Remaining frame budget: if update and draw took 10 ms, the thread sleeps 33 - 10
				// = 23 ms; a frame over budget does not sleep.
				time = FRAME_TIME - (System.currentTimeMillis() - time);
				
				if(time > 0)
				{
					try 
					{
						Thread.sleep(time);
					}
					catch(Exception e) 
					{
					}
				}
			}
		}
		
		// Only STATE_CHECK_APK sets bLaunchGame true, after finding a new enough installed game.
		if(bLaunchGame)
		{
			GameStarted = true;
			LaunchGame();
		}
		
		// doFinish lets onDestroy end the process after finish().
		doFinish = true;
		finish();
		
		mState = STATE_CHECK_APK;
		
		DBG("end thread");
	}

	/**
	 * Advances one step of the state machine per frame; a case may change mState, set mTitleString
	 * for the view, or hand off to another activity and exit the process.
	 */
	public void update() 
	{
		int action = NO_ACTION;
		
		switch(mState)
		{
			case STATE_SOLSATRA_LOGO:
				
				//Control del tiempo de mostrado del logo
				while(System.currentTimeMillis() - initTime < SOLSATRA_LOGO_PAINT_TIME)
				{
					// This loop holds the worker for the rest of the 3000 ms; a pause restarts the
					// full wait.
					if(isPaused)
					{
						initTime = System.currentTimeMillis();
					}
				}
				
				//Siguiente estado
				mState = STATE_PROMPT_DOWNLOAD;
				mTitleString = getStringValue(GameLauncher.getLangStringIndex(R.string.PROMPT_DOWNLOAD));
				break;
				
			case STATE_CHECK_APK:
				
				DBG("---- GAME_PACKAGE: "+GAME_PACKAGE);
				if(IsPackageAlreadyInstalled(this, GAME_PACKAGE) == true)
				{
					// Installed versions with versionCode below 104 fall through to the storage
					// check, so the APK is fetched or installed again.
					if(GetPackageInstalledVersion(this, GAME_PACKAGE) >= 104)
					{
						DBG("********IsPackageAlreadyInstalled = true");
						bLaunchGame = true;
						bShowSDMessage=false;
						mState = STATE_FINALIZE;
						break;
					}
				}
				DBG("*******IsPackageAlreadyInstalled = false");
				mState = STATE_CHECK_SD;
				break;
				
			case STATE_CHECK_SD:
				
				// While storage is unreadable the state stays here and is checked again next
				// frame.
				if(IsSDReadable() == true)
				{
					LaunchInstaller();
				}
				break;
				
			case STATE_LOAD_MENU:
				
				// loadMenu receives a rising step number each frame until it reports completion.
				if(mLauncherView.loadMenu(mLoadStep++))
				{
					mState = STATE_SOLSATRA_LOGO;
				}
				break;
				 
			case STATE_PROMPT_DOWNLOAD:
				
				//Mostrar menu Descarga
				action = mLauncherView.updateMenu();
				
				if(action == ACTION_YES)
				{
					// The size is fetched unless bSizeAsked is set; a failure goes to the error
					// screen with this state as the retry target.
					if(!bSizeAsked)
					{
						try
						{
							apkLenght = HttpClient.getResLenght(GAME_APK_URL);
						}
						catch(Exception e)
						{
							bSizeAsked = false;
							e.printStackTrace();
							apkLenght = -1;
							
							prevState = STATE_PROMPT_DOWNLOAD;
							mState = STATE_PREPARE_NETWORK_ERROR;
							
							// Leaves the switch before the apkLenght check below.
							break;
						}
					}
					
					// With -1 the state stays put and the prompt is shown again.
					if(apkLenght != -1)
					{
						DBG("apkLenght: "+apkLenght);
						
						saveRMS(false);
						mState = STATE_SHOW_DOWNLOAD_INFO;
						mTitleString = getStringValue(GameLauncher.getLangStringIndex(R.string.DOWNLOAD_INFO));
						mTitleString = getRealSizeNeddedString(mTitleString);
					}
				}
				else if(action == ACTION_NO)
				{
					bLaunchGame = false;
					bShowSDMessage=false;
					mState = STATE_FINALIZE;
					finish();
					// Exiting the process here also ends this worker before run() reaches its
					// cleanup.
					System.exit(0);
				}
				break;
				
			case STATE_SHOW_DOWNLOAD_INFO:
				
				//Mostrar info: dar ok para inicial descarga
				action = mLauncherView.updateMenu();
				
				if(action == ACTION_YES)
				{
					mState = STATE_PREPARE_DOWNLOAD;
				}
				else if(action == ACTION_NO)
				{
					bLaunchGame = false;
					bShowSDMessage=false;
					mState = STATE_FINALIZE;
					System.exit(0);
				}
				break;
				
			case STATE_PREPARE_DOWNLOAD:
				//Prepara la descarga: Carga animacion, inicia threads
				mTitleString = getStringValue(GameLauncher.getLangStringIndex(R.string.DOWNLOADING));
				
				// The client writes GAME_APK_NAME into apkFolder on its own thread; this worker
				// only polls its fields.
				mClient = new HttpClient(GAME_APK_URL, apkFolder, GAME_APK_NAME);
				mClient.startThread();
				
				mState = STATE_DOWNLOAD;
				break;
				
			case STATE_DOWNLOAD:
				//Descarga y mostrar la descarga
				currentChunk = mClient.chunkCurrent;
				chunkCount = mClient.chunkCount;
				
				if(mClient.mState == HttpClient.STATE_FINALIZE)
				{
					//termina descarga
					if(mClient.bErrorOcurred)
					{
						prevState = STATE_DOWNLOAD;
						mState = STATE_PREPARE_NETWORK_ERROR;
					}
					else
					{
						// Recording success before returning to STATE_CHECK_APK lets
						// LaunchInstaller install the file on the next pass through
						// STATE_CHECK_SD.
						saveRMS(true);
						mState = STATE_CHECK_APK;
					}
				}
				break;
				
			case STATE_PREPARE_NETWORK_ERROR:
				
				//Prepara el error de descarga: cerrar threads y actualiza animacion
				try
				{
					// Null when no download has started, as after a failed size request; close
					// errors are only printed.
					if(mClient != null)
					{
						mClient.close();
						mClient = null;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				mState = STATE_NETWORK_ERROR;
				mTitleString = getStringValue(GameLauncher.getLangStringIndex(R.string.NETWORK_ERROR));
				break;
				
			case STATE_NETWORK_ERROR:
				//muestra el error de descarga
				action = mLauncherView.updateMenu();
				
				if(action == ACTION_YES)
				{
					// A failed download retries with a fresh client; other errors return to
					// prevState, which this file only sets to STATE_PROMPT_DOWNLOAD otherwise.
					if(prevState == STATE_DOWNLOAD)
					{
						mState = STATE_PREPARE_DOWNLOAD;
					}
					else
					{
						mLoadStep = 100;
						mState = prevState;
						
						if(mState == STATE_PROMPT_DOWNLOAD)
						{
							mTitleString = getStringValue(GameLauncher.getLangStringIndex(R.string.PROMPT_DOWNLOAD));
						}
					}
				}
				else if(action == ACTION_NO)
				{
					bLaunchGame = false;
					bShowSDMessage=false;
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
	
	/**
	 * Ignores both codes and returns LANG_EN, so mCurrentLang stays 0.
	 */
	public int getLanguage(String pLanguage, String pCountry)
	{
		//Default Language
		return LANG_EN;
	}
	
	/**
	 * Maps an English string id to the same string in mCurrentLang, assuming R.string holds one
	 * block per language in LANG_ order: ids above FIRST_STRING move 13 entries per language plus
	 * one for any non-English language, so with mCurrentLang 2 an id becomes id + 27. Ids at or
	 * below FIRST_STRING are returned unchanged.
	 */
	public static int getLangStringIndex(int pIndex)
	{
		int lResult = pIndex;
		if(pIndex > R.string.FIRST_STRING)
		{
			//Los primeros corresponden a ingles
			//Los siguientes en adelante se deben acoplar al indice de ingles
			lResult = pIndex + mCurrentLang * 13 + (mCurrentLang > 0 ? 1 : 0);
		}
		
		return lResult;
	}
	
	/**
	 * Returns null and prints the error when the id does not resolve.
	 */
	public String getStringValue(int res)
	{
		String lData = null;
		try
		{
			lData = getResources().getString(res);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return lData;
	}
	
	/**
	 * Formats apkLenght as megabytes with one truncated decimal: 5,767,168 bytes gives 5 and
	 * 524,288 * 10 / 1,048,576 = 5, so every '$' becomes 5.5.
	 */
	public String getRealSizeNeddedString(String lData)
	{
		String mb = ""+apkLenght/MB_SIZE;
		String temp = ""+apkLenght%MB_SIZE*10/MB_SIZE;
		char kb = temp.charAt(0) ;
		
		return lData.replace("$", mb+"."+kb);
	}

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		DBG("onCreate");
		
		mLauncher = this;
		
		isPaused = false;
		
		//Finaliza el juego si el SD no es leible
		if(IsSDReadable() == false)
		{
			// Closing the alert finishes the activity; the rest of onCreate still runs.
			ShowErrorAlert();
		}
		
		// Window flags and the no-title feature must be set before setContentView below.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//Cargo lenguaje (Devuelve ISO-639-2 language code)
		Locale mLocale = Locale.getDefault();
		final String m_ISO3_lang = mLocale.getISO3Language(); 
		final String m_ISO3_country = mLocale.getISO3Country();		
		mCurrentLang = getLanguage(m_ISO3_lang, m_ISO3_country);
		
		mLauncher = this;
		//Inicio el contenido del juego
		if(!GameStarted)
		{
			// The view is created only while no game or installer hand-off has happened.
			mLauncherView = new GameLauncherView(this);
			setContentView(mLauncherView);
		}
		
		// a recreated launcher leaves the running worker its state
		if(!mInstallerStarted)
			mState = -1;
		DBG("END onCreate");
	}
	
	/**
	 * When storage is readable, shows the settings dialog if unknown-source installs are off and
	 * the game is absent; otherwise starts the worker at most once, guarded by mInstallerStarted.
	 * Nothing happens when storage is unreadable.
	 */
	protected void onStart()
	{
		super.onStart();
		DBG("onStart");
		
		boolean isReadable = IsSDReadable();
		if(isReadable)
		{
		//Si no se permite descargar al comienzo entonces tenemos que hacer el panel
			boolean nonMarketPlace = false;
			
			try
			{
		        // Reading the setting can throw; any failure counts as not allowed.
		        if (android.provider.Settings.Secure.getInt(this.getApplicationContext().getContentResolver(),
		        		android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS) == 1)
		            nonMarketPlace = true;
		        else
		            nonMarketPlace = false;
			}
			catch(Exception e)
			{
				nonMarketPlace = false;
			}
			
			if(!nonMarketPlace && !IsPackageAlreadyInstalled(this, GAME_PACKAGE) && isReadable)
			{
				showDialog(DIALOG_SHOW_MARKETPLACE_INFO);
			}
			else
			{
				//Inicia proceso de Descarga
				if(!mInstallerStarted)
				{
					mInstallerStarted = true;
					new Thread(this).start();
				}
			}
			
			DBG("end onStart");
		}
	}
	
	/**
	 * Ends the process once run() requested finish, or shows the storage toast and exits when
	 * bShowSDMessage is set; mInstallerStarted is cleared before each exit.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		
		DBG("onDestroy");
		
		if(doFinish && !bShowSDMessage)
		{
			doFinish = false;
			
			mInstallerStarted = false;
			System.exit(0);
		}

		if (bShowSDMessage)
		{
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
	
	@Override
	protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog = null;

        switch(id)
        {
        	case DIALOG_SHOW_MARKETPLACE_INFO:
        		//Abre el panel para habilitar-deshabilitar market, al salir del panel se cierra juego
            	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setMessage(getStringValue(GameLauncher.getLangStringIndex( R.string.NON_MARKETPLACE_INFO)))
            			.setCancelable(true)
            			.setPositiveButton(getStringValue(GameLauncher.getLangStringIndex( R.string.SETTINGS)), new DialogInterface.OnClickListener() 
            			{
                       // Opens the system security settings, where installs from unknown sources
                       // can be allowed.
                       public void onClick(DialogInterface dialog, int id) 
                       {
                       	Intent myIntent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                       	myIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                           startActivity(myIntent);
                       }
            			});
            	
            	dialog = builder.create();
            	
            	dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            	{
            		// Returning false lets volume, camera and back keys through to default
            		// handling, so back can cancel the dialog; every other key is consumed.
            		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            		{
            			if(keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            			   keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            			   keyCode == KeyEvent.KEYCODE_CAMERA ||
            			   keyCode == KeyEvent.KEYCODE_BACK)
            			{
            				return false;
            			}
            			return true;
            		}
            	});
            	dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            	{

					@Override
					public void onCancel(DialogInterface dialog) 
					{
						// Cancelling finishes the launcher without starting the worker.
						mLauncher.finish();
					}
            		
            	});            	
            	break;
        }

        return dialog;
    }
	
	/**
	 * Consumes every key except camera and volume, which pass to the system; back is consumed as
	 * well.
	 */
	public boolean onKeyDown 	(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_CAMERA)
		{
			return false;
		}
		
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
				keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Same key filter as onKeyDown for key releases.
	 */
	public boolean onKeyUp 	(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_CAMERA)
		{
			return false;
		}
		
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
				keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Records the latest position and maps the action to an ACTION_ touch state; other actions,
	 * such as cancel, keep the previous state.
	 */
	public boolean onTouchEvent (MotionEvent event)
	{
		mTouchX = (int)event.getX();
		mTouchY = (int)event.getY();
		
		if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			mTouchState = ACTION_MOVE;
		}
		else if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			mTouchState = ACTION_DOWN;
		}
		else if(event.getAction() == MotionEvent.ACTION_UP)
		{
			mTouchState = ACTION_UP;
		}
		
		return true;
	}
	
	/**
	 * Bounds are inclusive: with x 10 and w 20, touches from 10 through 30 count. After
	 * cleanTouch() the -1 coordinates miss any rectangle at non-negative positions.
	 */
	public static boolean isTouchOver(int x, int y, int w, int h)
	{
		if(mTouchX >= x && mTouchX <= x + w &&
			mTouchY >= y && mTouchY <= y + h)
			{
				return true;
			}
		return false;
	}
	public static boolean isTouchReleased()
	{
		if(mTouchState == ACTION_UP)
		{
			return true;
		}
		return false;
	}
	public static void cleanTouch()
	{
		mTouchX = -1;
		mTouchY = -1;
		mTouchState = -1;
	}
	
	/**
	 * The message id is shifted to the current language; close and cancel both finish the
	 * activity.
	 */
	private void ShowErrorAlert()
	{
		new AlertDialog.Builder(this)
		.setTitle(R.string.app_name)
		.setMessage(getLangStringIndex(R.string.INSERT_SD))
		.setIcon(R.drawable.icon)
		.setNeutralButton(R.string.CLOSE, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
				finish();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				finish();
			}
		}).show();
	}
	
	private void NotifyErrorMessage()
	{
        Toast.makeText(getApplicationContext(), getStringValue(getLangStringIndex( R.string.INSERT_SD)), Toast.LENGTH_LONG ).show();
        
	}
	
	/**
	 * Case-insensitive linear search over all installed packages.
	 */
	private static boolean IsPackageAlreadyInstalled(final Activity context, String pkgName)
	{		
		// Obtener lista de aplicaciones instaladas.
		// Cada elemento de la lista es un "PackageInfo"
		final List<PackageInfo> installedList = context.getPackageManager().getInstalledPackages(0);
		boolean found = false;
		
		DBG("-- BUSCANDO: "+pkgName);
		
		int installedListSize = installedList.size();
		for (int i = 0; i < installedListSize; i++) 
		{
			PackageInfo tmp = installedList.get(i);
			
			if(pkgName.equalsIgnoreCase(tmp.packageName))
			{
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	/**
	 * Same search as IsPackageAlreadyInstalled, returning the versionCode of the first match or -1
	 * when absent.
	 */
	public static int GetPackageInstalledVersion(final Activity aContext, String pkgName)
	{
		DBG("GetPackageInstalledVersion()");
		
		// Obtener lista de aplicaciones instaladas.
		// Cada elemento de la lista es un "PackageInfo"
		final List<PackageInfo> installedList = aContext.getPackageManager().getInstalledPackages(0);
		
		int installedListSize = installedList.size();
		for (int i = 0; i < installedListSize; i++) 
		{
			PackageInfo tmp = installedList.get(i);
			
			if(pkgName.equalsIgnoreCase(tmp.packageName))
			{
				DBG("GetPackageInstalledVersion() - " + tmp.versionCode);
				return tmp.versionCode;
			}
		}
		
		return -1;
	}
	
	/**
	 * No file goes to the menu; a file with a recorded finished download goes to the system
	 * installer and the process ends; a file without that record is deleted as incomplete before
	 * the menu.
	 */
	private void LaunchInstaller()
	{
		// Also sets apkFolder, which the download later uses.
		File f = GetFileFromSD();
		loadRMS();
		DBG("------exists File: "+f.exists());
		
		if(f.exists() == false)
		{
			mState = STATE_LOAD_MENU;
		}
		else if((f.exists() == true) && (DownloadSucessFull_Once == 1))
		{
			//guarda valor de apk
			//si se encuentra el archivo
			apkLenght = f.length();
			// Stores the real file length and keeps the success flag.
			saveRMS(true);
			GameStarted = true;
			Uri path = Uri.fromFile(f);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(path, "application/vnd.android.package-archive");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);		

			bLaunchGame = false;
			bShowSDMessage = false;
			
			mState = STATE_FINALIZE;
			mInstallerStarted = false;
			finish();
			DBG("EXIT ----->>");
			// Exiting here stops the worker too, so run() never reaches its finish path.
			System.exit(0);
		}
		else
		{
			f.delete();
			mState = STATE_LOAD_MENU;
		}
	}

	private void LaunchGame()
	{
		DBG("launchGame");
		Intent i = new Intent();
		
		DBG("GAME_PACKAGE: "+GAME_PACKAGE);
		DBG("GAME_ACTIVITY: "+GAME_ACTIVITY);
		
		// Targets the game activity by explicit class name inside the game package.
		i.setClassName(GAME_PACKAGE, GAME_PACKAGE+"."+GAME_ACTIVITY);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		
		DBG("end launchGame");
	}
	
	private File GetFileFromSD()
	{
		File sdPath = Environment.getExternalStorageDirectory();
		apkFolder = sdPath+ "/" + GAME_APK_PATH;
		Log.d("MARCO", "FOLDER = " +apkFolder);
		File appFile = new File(apkFolder, GAME_APK_NAME);
    	
    	// Creates the folder when the file is missing so a download has a place to write.
    	if(!appFile.exists())
    	{
    	    appFile.getParentFile().mkdirs();
    	}
    	
		return appFile;
	}

	/**
	 * Removed, unmounted, bad-removal and shared states count as unreadable; every other state,
	 * read-only mounts included, counts as readable.
	 */
	private boolean IsSDReadable()
	{
        String status = Environment.getExternalStorageState();
        
        if (status.equals(Environment.MEDIA_REMOVED)	|| status.equals(Environment.MEDIA_UNMOUNTED) || 
        	status.equals(Environment.MEDIA_BAD_REMOVAL)|| status.equals(Environment.MEDIA_SHARED))
        {
        	DBG("IsSDReadable = false  JORDAN");
        	return false;
        }
        else
		{
			DBG("IsSDReadable = true JORDAN");
			return true;
		}
	}
	
	/**
	 * DEBUG is a constant false, so nothing is logged, though callers still build their message
	 * strings.
	 */
	public static void DBG(String str)
	{
		if(DEBUG)
		{
			Log.d("GameLauncher", str);
		}
	}
}
