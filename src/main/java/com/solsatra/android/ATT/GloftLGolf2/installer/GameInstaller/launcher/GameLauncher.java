/*
 * Runs an Android launcher activity that starts an installed game or else gets its APK onto the
 * device and hands it to the system package installer. onStart checks storage and the non-market
 * install setting, then starts one worker thread that runs the state machine in update at about 30
 * frames per second and repaints a GameLauncherView after each step. The machine starts the game
 * if its package is installed. Otherwise it reuses a fully downloaded APK, or it prompts, queries
 * the size, downloads through HttpClient and loops back to the package check. State lives in
 * static fields shared by the worker, the touch handlers and the lifecycle callbacks. A two-byte
 * private file keeps the length and a download-complete flag between runs.
 */
package com.solsatra.android.ATT.GloftLGolf2.installer.GameInstaller.launcher;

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
 * Implements Runnable so the activity instance itself is the body of the worker thread started in
 * onStart.
 */
public class GameLauncher extends Activity implements Runnable{

    // Launcher vars
    public static int mLoadStep;

    // Game vars to launch
    private static String GAME_PACKAGE = "com.solsatra.android.ATT.GloftLGolf2";
    /**
     * Joined to GAME_PACKAGE with a dot in LaunchGame to form the fully qualified activity class
     * name.
     */
    private static String GAME_ACTIVITY = "installer.GameInstaller";

    // Game vars check existence
    private static String GAME_APK_PATH = "/preinstall/app/";
    /**
     * File name of the downloaded APK: GetFileFromSD joins it to apkFolder, and HttpClient
     * receives it as the download target.
     */
    private static String GAME_APK_NAME = "LGolf2_Motorola_Edison_ML_NONIGP_ATT_GLLIVE_001.apk";
    
    // Game vars download
    private static String GAME_APK_URL = "http://downloads.example/redir/?from=M693&game=LG2P&op=CING&game_type=DM&lg=EN&emb=1";
    /**
     * Set by GetFileFromSD in STATE_CHECK_SD, which always runs before STATE_PREPARE_DOWNLOAD
     * passes it to HttpClient.
     */
    public static String apkFolder;

    public static final int FPS = 30;
    /**
     * Integer division gives 33 ms per frame, the budget run subtracts the work time from before
     * sleeping.
     */
    public static final int FRAME_TIME = 1000 / FPS;
    
    /**
     * Minimum time, counted from initTime, that the logo state blocks before moving on to the
     * prompt.
     */
    public static final int SOLSATRA_LOGO_PAINT_TIME = 3000; // 3 secs

    // Languages const
    public static final int LANG_EN = 0;
    /**
     * Language indices run 0 to 7, so LANG_TOTAL is 8, one per row of ISO3Languages.
     */
    public static final int LANG_FR = LANG_EN + 1;
    public static final int LANG_DE = LANG_FR + 1;
    public static final int LANG_SP = LANG_DE + 1;
    public static final int LANG_IT = LANG_SP + 1;
    public static final int LANG_JP = LANG_IT + 1;
    public static final int LANG_BR = LANG_JP + 1;
    public static final int LANG_PT = LANG_BR + 1;
    public static final int LANG_TOTAL = LANG_PT + 1;
    public static final int LANG_MAX_NAME = 2;
    public static final int DEFAULT_LANG = LANG_EN;

    /**
     * Text for the current screen, replaced on each state change that switches screens; it can be
     * null when getStringValue fails.
     */
    public static String mTitleString;

    /**
     * Index that getLangStringIndex uses to offset resource ids; set in onCreate from the device
     * locale.
     */
    public static int mCurrentLang;
    // Touch const
    public static final int NO_ACTION = 0;
    public static final int ACTION_DOWN = NO_ACTION + 1;
    public static final int ACTION_UP = ACTION_DOWN + 1;

    /**
     * Moves map to NO_ACTION (0), so only ACTION_UP counts as a release; ACTION_YES and ACTION_NO
     * reuse 1 and 2 as updateMenu results.
     */
    public static final int ACTION_MOVE = NO_ACTION;
    public static final int ACTION_YES = ACTION_DOWN;
    public static final int ACTION_NO = ACTION_UP;



    // GameLauncher States
    public static final int STATE_SOLSATRA_LOGO = 0;
    /**
     * States are numbered 0 to 10 in sequence, and run loops until STATE_FINALIZE, which is 10.
     */
    public static final int STATE_CHECK_APK = STATE_SOLSATRA_LOGO + 1;
    public static final int STATE_CHECK_SD = STATE_CHECK_APK + 1;

    public static final int STATE_LOAD_MENU = STATE_CHECK_SD + 1;
    public static final int STATE_PROMPT_DOWNLOAD = STATE_LOAD_MENU + 1;
    public static final int STATE_SHOW_DOWNLOAD_INFO = STATE_PROMPT_DOWNLOAD + 1;


    public static final int STATE_PREPARE_DOWNLOAD = STATE_SHOW_DOWNLOAD_INFO + 1;
    public static final int STATE_DOWNLOAD = STATE_PREPARE_DOWNLOAD + 1;

    public static final int STATE_PREPARE_NETWORK_ERROR = STATE_DOWNLOAD + 1;
    public static final int STATE_NETWORK_ERROR = STATE_PREPARE_NETWORK_ERROR + 1;
    public static final int STATE_FINALIZE = STATE_NETWORK_ERROR + 1;
    /**
     * Current state. The worker changes it in update, and the UI thread also sets it: -1 in
     * onCreate and STATE_FINALIZE in onStart when storage is unreadable.
     */
    public static int mState;
    /**
     * Screen to return to after the network error screen; only STATE_PROMPT_DOWNLOAD and
     * STATE_DOWNLOAD are stored here.
     */
    public static int prevState;

    // Variables
    
    public static boolean bLaunchGame = false;

    // Application variables
    public static GameLauncher mLauncher;
    /**
     * Created in onCreate only while GameStarted is false; update reads menu choices from it and
     * draw repaints it.
     */
    static GameLauncherView mLauncherView;
    /**
     * Download client: created in STATE_PREPARE_DOWNLOAD, polled in STATE_DOWNLOAD, and closed and
     * cleared on a network error.
     */
    public static HttpClient mClient;


    /**
     * Dialog id that onStart passes to showDialog and onCreateDialog switches on.
     */
    public static final int DIALOG_SHOW_MARKETPLACE_INFO = 99;

    /**
     * Guards onStart so only one worker thread starts; cleared in onDestroy and in
     * LaunchInstaller.
     */
    private static boolean mInstallerStarted = false;
    /**
     * Set once the game or the installer is launched; onCreate then skips creating a new view.
     */
    private static boolean GameStarted = false;

    /**
     * While true, run's loop skips update and draw, and the logo timer keeps restarting.
     */
    public static volatile boolean isPaused = false;

    /**
     * onDestroy shows the insert-storage toast when this is set, then clears it.
     */
    public static boolean bShowSDMessage = false;
    /**
     * When true, the size query is skipped and the current apkLenght is used as is.
     */
    public static boolean bSizeAsked = false;
    public static boolean bRMSExist = false;
    public static boolean doFinish = false;
    /**
     * Completion flag read from the state file; LaunchInstaller installs an existing APK only when
     * it is 1, and otherwise deletes the file.
     */
    public static int DownloadSucessFull_Once = 0;
    /**
     * Two-byte record of the state file: index 0 taken from apkLenght, index 1 the completion
     * flag.
     */
    public static byte[] longData = new byte[2];
    /**
     * 1,048,576 bytes, used by getRealSizeNeddedString to express the size in megabytes.
     */
    public static int MB_SIZE = 1024*1024;
    
    // MUST BE SET TO -1!!!!!!!!
    public static long apkLenght = -1;

    // Touch variables
    public static int mTouchX = -1;
    public static int mTouchY = -1;
    public static int mTouchState = -1;

    /**
     * Copies of the client's chunk progress, refreshed every frame in STATE_DOWNLOAD for the view
     * to read.
     */
    static int currentChunk;
    static int chunkCount;

    private static final boolean DEBUG = true;

    /**
     * Opened with openFileOutput and openFileInput, so it sits in the app's private files folder.
     */
    private static final String RMS_FILE = "installer.sav";
    
    /**
     * Positions of the two values inside longData.
     */
    final int RMS_APK_LENGTH_INDEX  = 0;
    final int RMS_DOWNLOAD_SUCCESS_INDEX= (RMS_APK_LENGTH_INDEX+1);
    
    /**
     * One row per language index: an ISO 639-2 language code, then an alternate code or a country
     * tag.
     */
    public static final String ISO3Languages[][]=
        {
        {"eng",""},
        {"fra","fre"},
        {"deu","ger"},
        {"esl","spa"},
        {"ita",""},
        {"jpn",""},
        {"por","BRA"},
        {"por","PRT"},
        };
    
    /**
     * Start of the logo timer: set when run begins and reset while paused.
     */
    public static long initTime=0;

    
    /**
     * Overwrites the whole state file with both bytes. Called with false once the size is known,
     * and with true after a finished download or when an existing complete APK is found.
     * Exceptions are printed and swallowed, so the file can stay as it was.
     */
    public void saveRMS(boolean completed)
    {
        try
        {
            FileOutputStream fos = openFileOutput(RMS_FILE, MODE_PRIVATE);           
            DataOutputStream dos = new DataOutputStream(fos);
            
            longData[RMS_APK_LENGTH_INDEX] = (byte)apkLenght;
            if(completed)
            {
                longData[RMS_DOWNLOAD_SUCCESS_INDEX] = 1;
            }
            else
            {
                longData[RMS_DOWNLOAD_SUCCESS_INDEX] = 0;
            }
            
            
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
     * Reads exactly two bytes. A missing file or a shorter one throws, so bRMSExist becomes false,
     * and apkLenght and DownloadSucessFull_Once keep whatever values they held before.
     */
    public void loadRMS()
    {
        try
        {
            FileInputStream fis = openFileInput(RMS_FILE);
            DataInputStream dis = new DataInputStream(fis);
            dis.readFully(longData);
            // The stored byte is sign-extended back to a long.
            apkLenght = longData[RMS_APK_LENGTH_INDEX];
            DownloadSucessFull_Once=longData[RMS_DOWNLOAD_SUCCESS_INDEX];
            dis.close();
            fis.close();
            bRMSExist = true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            bRMSExist = false;
        }

    }


    /**
     * Worker thread body. It starts at STATE_CHECK_APK rather than at the logo, then calls update
     * and draw once per frame until STATE_FINALIZE, and finally starts the game if asked and
     * finishes the activity.
     */
    public void run() 
    {
        DBG("start thread");
        DBG("bLaunchGame "+bLaunchGame);
        DBG("isPaused "+isPaused);

        initTime = System.currentTimeMillis();
        
        mState = STATE_CHECK_APK;
        while ( mState != STATE_FINALIZE )
        {

            // While paused, the loop spins without sleeping until isPaused clears.
            if(!isPaused)
            {
            long time = System.currentTimeMillis();
            update();
            draw();
            // Remaining frame budget. Work taking 10 ms leaves 23 ms of sleep; work taking 40 ms
            // gives -7, and the sleep is skipped.
            time = FRAME_TIME - (System.currentTimeMillis() - time);
            if (time > 0)
            {
                try
                {
                    Thread.sleep(time);
                }
                catch (Exception ex)
                {
                }
            }
        }
        }

        // Only STATE_CHECK_APK sets bLaunchGame to true, when the package is found installed.
        if (bLaunchGame)
        {
            GameStarted = true;
            LaunchGame();
        }

        // Tells onDestroy that this finish came from the worker, so it can reset
        // mInstallerStarted.
        doFinish = true;
        finish();

        mState = STATE_CHECK_APK;
        DBG("end thread");
    }

    /**
     * Advances the machine by at most one step per call. Each case either waits for a menu choice
     * or download progress, or sets the next state and its title text.
     */
    public void update()
    {
        switch (mState)
        {
            case STATE_SOLSATRA_LOGO:

                {
                // Busy-waits on the worker until 3000 ms have passed since initTime, with no
                // drawing meanwhile. While paused, the timer keeps restarting, so the full time
                // runs again after a resume.
                while((System.currentTimeMillis() - initTime) < SOLSATRA_LOGO_PAINT_TIME)
                {
                    if (isPaused)
                    {
                        initTime=System.currentTimeMillis();
                    }
                }
                }
                mState= STATE_PROMPT_DOWNLOAD;
                mTitleString = getStringValue( getLangStringIndex( R.string.PROMPT_DOWNLOAD ) );
                break;

            case STATE_CHECK_APK:
                System.out.println("---- GAME_PACKAGE: "+GAME_PACKAGE);
                // An installed game ends the loop with bLaunchGame set, so run starts it.
                if ( IsPackageAlreadyInstalled( this, GAME_PACKAGE ) )
                {
                    System.out.println("********IsPackageAlreadyInstalled = true");
                    bLaunchGame = true;
                    bShowSDMessage = false;
                    mState = STATE_FINALIZE;
                }
                else
                {
                    System.out.println("*******IsPackageAlreadyInstalled = false");
                    mState = STATE_CHECK_SD;
                }
                break;

            case STATE_CHECK_SD:
                // When storage is readable, LaunchInstaller chooses the next state or exits the
                // process. When it is not, finishing with bShowSDMessage set makes onDestroy show
                // the toast.
                if ( IsSDReadable() )
                {
                    LaunchInstaller();
                }
                else
                {
                    System.out.println("bShowSDMessage = true");
                    bLaunchGame = false;
                    bShowSDMessage = true;
                    mState = STATE_FINALIZE;
                }
                break;

            case STATE_LOAD_MENU:
                // Called with a growing step until loadMenu reports it is done; then the logo
                // shows before the prompt.
                if ( mLauncherView.loadMenu( mLoadStep++ ) )
                {
                    mState = STATE_SOLSATRA_LOGO;
                }
                break;

            case STATE_PROMPT_DOWNLOAD:
                {
                // Any result other than ACTION_YES or ACTION_NO leaves the state unchanged, so the
                // prompt stays up.
                int action = mLauncherView.updateMenu();
                if ( action == ACTION_YES )
                {
                    // Get Size of DLC
                    if(!bSizeAsked)
                        try
                        {
                            // On an exception, the break below leaves the switch and goes to the
                            // error screen, with prevState set so a retry returns here.
                            apkLenght = HttpClient.getResLenght(  GAME_APK_URL  );
                        }
                        catch ( Exception ex )
                        {
                            bSizeAsked=false;
                            ex.printStackTrace();
                            apkLenght = -1;
                            prevState = STATE_PROMPT_DOWNLOAD;
                            mState = STATE_PREPARE_NETWORK_ERROR;
                        	break;
                        }
                    // A -1 returned without an exception keeps the prompt, so pressing yes again
                    // retries the query.
                    if ( apkLenght != -1 )
                    {
                    	 System.out.println("apkLenght: "+ apkLenght);
                        // Records the size with the completion flag cleared, so a download left
                        // unfinished is deleted on the next run.
                        saveRMS(false);
                        mState = STATE_SHOW_DOWNLOAD_INFO;
                        mTitleString = getStringValue( getLangStringIndex( R.string.DOWNLOAD_INFO ) );
                        // Puts the size, in megabytes with one decimal, in place of "$" in the
                        // info text.
                        mTitleString=getRealSizeNeddedString(mTitleString);
                    }
                    
                }
                else if ( action == ACTION_NO )
                {
                    bLaunchGame = false;
                    bShowSDMessage = false;
                    mState = STATE_FINALIZE;
                    finish();
                    // System.exit ends the process at once, so run never reaches its code after
                    // the loop.
                    System.exit(0);
                }
                }
                break;

            case STATE_SHOW_DOWNLOAD_INFO:
                {
                int action = mLauncherView.updateMenu();
                if ( action == ACTION_YES )
                {
                    // Confirming the size info starts the download on the next frame.
                    mState = STATE_PREPARE_DOWNLOAD;
                }
                else if ( action == ACTION_NO )
                {
                    bLaunchGame = false;
                    bShowSDMessage = false;
                    mState = STATE_FINALIZE;
                    System.exit(0);
                }
                }
                break;

            case STATE_PREPARE_DOWNLOAD:
                mTitleString = getStringValue( getLangStringIndex( R.string.DOWNLOADING ) );
                // A new client is built each time, including retries from the network error
                // screen.
                mClient = new HttpClient( GAME_APK_URL, apkFolder, GAME_APK_NAME );
                mClient.startThread();
                
                mState = STATE_DOWNLOAD;
                break;

            case STATE_DOWNLOAD:
                currentChunk=mClient.chunkCurrent;
                chunkCount = mClient.chunkCount;
                
                // download thread has finished
                if ( mClient.mState == HttpClient.STATE_FINALIZE )
                {
                    // On success, returning to STATE_CHECK_APK routes through STATE_CHECK_SD into
                    // LaunchInstaller, which now finds the file with flag 1 and installs it.
                    if ( mClient.bErrorOcurred )
                    {
                        prevState = STATE_DOWNLOAD;
                        mState = STATE_PREPARE_NETWORK_ERROR;
                    }
                    else
                    {
                      saveRMS(true);  
                      mState = STATE_CHECK_APK;
                    }
                    
                }
                break;

            case STATE_PREPARE_NETWORK_ERROR:
                try
                {
                       // Closes and drops the failed client; close errors are printed and
                       // otherwise ignored.
                       if (mClient != null)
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
                mTitleString = getStringValue( getLangStringIndex( R.string.NETWORK_ERROR ) );
                break;

            case STATE_NETWORK_ERROR:
                
                int action = mLauncherView.updateMenu();
                if ( action == ACTION_YES )
                {
                    // A retry after a download error starts a fresh download. A retry after a
                    // size-query error returns to the prompt with its title restored.
                    if ( prevState == STATE_DOWNLOAD )
                    {
                        mState = STATE_PREPARE_DOWNLOAD;
                    }
                    else
                    {
                    mLoadStep=100; 
                    mState = prevState;
                    if (mState == STATE_PROMPT_DOWNLOAD)
                    {
                          mTitleString = getStringValue( getLangStringIndex( R.string.PROMPT_DOWNLOAD ) );
                    }
                    }
                }
                else if ( action == ACTION_NO )
                {
                    bLaunchGame = false;
                    bShowSDMessage = false;
                    mState = STATE_FINALIZE;
                    finish();
                    System.exit(0);
                }
                break;

            default:
                break;
        }
    }

    public void  draw()
    {
        mLauncherView.repaint();
    }

    /**
     * Receives the device locale's ISO3 language and country codes from onCreate; the index it
     * returns sets mCurrentLang.
     */
    public int getLanguage( String lang, String country )
    {
        return DEFAULT_LANG;
    }

    /**
     * Ids greater than R.string.FIRST_STRING are shifted by lang*10 plus 1 for any language above
     * 0; other ids are returned as they are. With mCurrentLang 2 the shift is 21, with 0 it is
     * none. The result names the right string only if the ids follow that spacing.
     */
    public static int getLangStringIndex( int ResourceStringIndex )
   {
        // string ids above this one come in per-language groups
        if ( ResourceStringIndex > R.string.FIRST_STRING )
        {
            ResourceStringIndex += ( ( mCurrentLang * ( 10 ) ) + ( mCurrentLang > 0 ? 1:0 ) );
        }

       return ResourceStringIndex;
   }

   /**
    * Returns null when the resource lookup throws, and callers pass that null on as the title or
    * message.
    */
   public String getStringValue( int ResourceStringIndex )
   {
            String szRetVal = null;
            try
            {
                szRetVal = getResources().getString( ResourceStringIndex );
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
                szRetVal = null;
            }
            return szRetVal;
   }
   
   /**
    * Whole megabytes, then one truncated tenths digit. 5,767,168 bytes gives 5 and
    * 524,288*10/1,048,576 = 5, so "5.5". The second part is always one digit from 0 to 9 for
    * non-negative lengths, so charAt(0) takes it. Every "$" is replaced.
    */
   public String getRealSizeNeddedString(String sizeNeddededString)
   {
       String frontSize = ""+(apkLenght/MB_SIZE);
       String backSize = ""+(apkLenght%MB_SIZE*10/MB_SIZE);
       
       return sizeNeddededString.replace("$", frontSize+"."+backSize.charAt(0));
   }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        DBG( "onCreate" );
        mLauncher = this;
        isPaused = false;
        // Full screen, and the screen stays on while the launcher is shown.
        this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        // Called before setContentView, which Android requires for window features.
        this.requestWindowFeature( Window.FEATURE_NO_TITLE ); 

        Locale mLocale = Locale.getDefault();
        // ISO3 codes of the device locale, handed to getLanguage.
        String m_ISO3_lang = mLocale.getISO3Language();
        String m_ISO3_country = mLocale.getISO3Country();
        mCurrentLang =getLanguage(m_ISO3_lang,m_ISO3_country);
       
        mLauncher = this;
        // After the game or installer has been launched, a recreated activity gets no new view.
        if ( !GameStarted )
        {
            mLauncherView = new GameLauncherView( this );
            setContentView( mLauncherView );
        }

        // a recreated launcher leaves the running worker its state
        if ( !mInstallerStarted )
            mState = -1;
        DBG( "END onCreate" );
        
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        DBG( "onStart" );

        // Stays true if reading the setting throws, so the settings dialog is shown in that case.
        boolean bGameCanNotInstall = true;
        boolean bSDReady = IsSDReadable();

        if ( !bSDReady )
        {
            bLaunchGame = false;
            bShowSDMessage = true;
            mState = STATE_FINALIZE;
        }

        try
        {
            // INSTALL_NON_MARKET_APPS equals 1 when installs from outside the store are allowed.
            if ( android.provider.Settings.Secure.getInt( getApplicationContext().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS ) == 1 )
            {
                bGameCanNotInstall = false;
            }
            else
            {
                bGameCanNotInstall = true;
            }
        }
        catch ( Exception e )
        {}
        
        // Without that permission, with no installed game and with storage ready, only the
        // settings dialog is shown and no worker starts.
        if ( bGameCanNotInstall && !IsPackageAlreadyInstalled( this, GAME_PACKAGE ) && bSDReady )
        {
            showDialog( DIALOG_SHOW_MARKETPLACE_INFO );
        }
        else
        {
            if ( !mInstallerStarted )
            {
                mInstallerStarted = true;
                // The activity itself runs as the worker, so update and draw call into this
                // instance.
                new Thread( this ).start();
            }
        }

        DBG( "end onStart" );
    }

    @Override
    protected void onDestroy()
    {
        // Resets mInstallerStarted after a worker-driven finish so the next onStart starts a fresh
        // worker. A pending storage message is shown as a toast instead.
        super.onDestroy();
        DBG( "onDestroy" );

        if ( doFinish && !bShowSDMessage )
        {
            doFinish = false;
            mInstallerStarted = false;
        }

        if ( bShowSDMessage )
        {
            NotifyErrorMessage();
            bShowSDMessage = false;
            mInstallerStarted = false;
        }

        DBG( "end onDestroy" );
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

    /**
     * Builds the dialog that tells the user to allow outside installs; its positive button opens
     * the system application settings screen.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;

        switch ( id )
        {
        case DIALOG_SHOW_MARKETPLACE_INFO:
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage(getStringValue( getLangStringIndex( R.string.NON_MARKETPLACE_INFO ) ))
        	       .setCancelable(true)
        	       .setPositiveButton(getStringValue( getLangStringIndex( R.string.SETTINGS ) ), new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	        	   Intent myIntent=new Intent(Settings.ACTION_APPLICATION_SETTINGS);
        	        	   myIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        	        	   startActivity(myIntent);        	           }
        	       });
        	 AlertDialog alert = builder.create();
        	 
        	 alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                 @Override
                 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                     // Returns false, meaning not handled, only for volume, camera and back, so
                     // those keep their default behaviour and back cancels the dialog. Every other
                     // key is consumed.
                     return keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_CAMERA && keyCode != KeyEvent.KEYCODE_BACK;
                 }
            });
        	 
        	 alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling finishes the launcher through the static instance, since no
					// worker is running at this point.
					GameLauncher.mLauncher.finish();
				
				}
				 });
        	 

        	 dialog = alert;
        	
            break;
        }
        }

        return dialog;
    }

    /**
     * Camera and volume keys return false so the system handles them. Every other key, back
     * included, is consumed without calling super, so back does not close the launcher.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        if ( keyCode == KeyEvent.KEYCODE_CAMERA )
            return false;

        return !( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP );
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg)
    {
        if ( keyCode == KeyEvent.KEYCODE_CAMERA )
            return false;
        return !( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP );
    }

    /**
     * Records the position and a down, up or move action for the worker to poll. Other actions
     * keep the last mTouchState.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        mTouchX = (int) event.getX();
        mTouchY = (int) event.getY();
        if ( event.getAction() == MotionEvent.ACTION_MOVE )
            mTouchState = ACTION_MOVE;
        else if ( event.getAction() == MotionEvent.ACTION_DOWN )
            mTouchState = ACTION_DOWN;
        else if ( event.getAction() == MotionEvent.ACTION_UP )
            mTouchState = ACTION_UP;

        return true;
    }

    public static boolean isTouchOver( int x, int y, int w, int h )
    {
        // Bounds are inclusive on both ends: x=10 with w=20 accepts mTouchX from 10 through 30.
        return mTouchX >= x && mTouchX <= x + w && mTouchY >= y && mTouchY <= y + h;
    }

    public static boolean isTouchReleased()
    {
        return mTouchState == ACTION_UP;
    }

    /**
     * Restores the no-touch values so the same release is not read twice.
     */
    public static void cleanTouch()
    {
        mTouchX = -1;
        mTouchY = -1;
        mTouchState = -1;
    }

    private void NotifyErrorMessage()
    {
        Toast.makeText( getApplicationContext(), getStringValue( getLangStringIndex( R.string.INSERT_SD ) ), Toast.LENGTH_LONG ).show();
    }

    /**
     * Scans every installed package linearly and compares names without regard to case.
     */
    private static boolean IsPackageAlreadyInstalled( Activity context, String pkgName )
    {
        List<PackageInfo> installedList = context.getPackageManager().getInstalledPackages( 0 );
        PackageInfo tmp;

        DBG("-- BUSCANDO: " + pkgName);
        
        for ( int i = 0, installedListSize = installedList.size(); i < installedListSize; i++ )
        {
            tmp = installedList.get( i );
            DBG( "-- APP: " + tmp.packageName );
            if ( pkgName.equalsIgnoreCase( tmp.packageName ) )
                return true;
        }

        return false;
    }

    /**
     * Same scan as IsPackageAlreadyInstalled, but returns the versionCode of the match, or -1 when
     * none matches.
     */
    public static int GetPackageInstalledVersion( Activity context, String pkgName )
    {
        List<PackageInfo> installedList = context.getPackageManager().getInstalledPackages( 0 );
        PackageInfo tmp;

        for ( int i = 0, installedListSize = installedList.size(); i < installedListSize; i++ )
        {
            tmp = installedList.get( i );
            if ( pkgName.equalsIgnoreCase( tmp.packageName ) )
                return tmp.versionCode;
        }

        return -1;
    }


    /**
     * Three outcomes. With no file on disk, it shows the menu. With a file but no completed flag,
     * it deletes the file and shows the menu. With a file marked complete, it opens the package
     * installer and ends the process.
     */
    private void LaunchInstaller()
    {
        File f = GetFileFromSD();
        boolean bFileExists;
        
        // Must run before the flag test below, which reads DownloadSucessFull_Once from the state
        // file.
        loadRMS();

        bFileExists = f.exists();
        System.out.println("------exists File: "+bFileExists);
        if ( !bFileExists )
        {
        	mState = STATE_LOAD_MENU; 
        }
        else if ( bFileExists && DownloadSucessFull_Once!=1 )
        {
            f.delete();
            mState = STATE_LOAD_MENU;
        }
        else
        {
            // Takes the length from the file itself before saving the completed flag again.
            apkLenght = f.length();
            saveRMS(true);
            
            // File exists - Launch package installer
            GameStarted=true;
            Uri path = Uri.fromFile( f );
            Intent i = new Intent( Intent.ACTION_VIEW );
            i.setDataAndType( path, "application/vnd.android.package-archive" );
            i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

            startActivity( i );
            bLaunchGame = false;
            bShowSDMessage = false;
            mState = STATE_FINALIZE;
            mInstallerStarted = false;
            finish();
            System.out.println("EXIT ----->>");
            // Ends the process right after starting the installer, so neither the worker loop nor
            // onDestroy continues.
            System.exit(0);
        }
    }

    private void LaunchGame()
    {
        DBG( "launchGame");
        Intent i = new Intent();
        
        DBG( "GAME_PACKAGE: "+GAME_PACKAGE);
        DBG( "GAME_ACTIVITY: "+GAME_ACTIVITY);
        // Explicit component: the package name, a dot, then GAME_ACTIVITY.
        i.setClassName( GAME_PACKAGE, GAME_PACKAGE + "." + GAME_ACTIVITY );
        
        i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        startActivity( i );
        DBG( "end launchGame");
    }

    private File GetFileFromSD()
    {
        File sdPath;
        // The app's own Downloads folder on external storage, where HttpClient saves the APK.
        sdPath = this.getExternalFilesDir( android.os.Environment.DIRECTORY_DOWNLOADS );
        apkFolder=""+sdPath;
        System.out.println("*****************apkFolder "+apkFolder);

        return new File( apkFolder, GAME_APK_NAME );
    }

    /**
     * Treats storage as readable unless it is removed, unmounted, badly removed or shared; any
     * other state, read-only included, counts as readable.
     */
    private boolean IsSDReadable()
    {
        String state = android.os.Environment.getExternalStorageState();

        return !( state.equals( android.os.Environment.MEDIA_REMOVED ) || state.equals( android.os.Environment.MEDIA_UNMOUNTED ) || state.equals( android.os.Environment.MEDIA_BAD_REMOVAL ) || state
                .equals( android.os.Environment.MEDIA_SHARED ) );
    }

    /**
     * DEBUG is a final true, so every message is printed to standard output.
     */
    public static void DBG( String msg )
    {
        if ( DEBUG )
            System.out.println( msg );
    }
}
