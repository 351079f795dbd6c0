/*
 * Downloads one file from a URL to fileDir/fileName on a background thread, reading it in chunks
 * of CHUNK_SIZE bytes. startThread resets mState and starts run, which opens the connection,
 * creates the folder and output file, and then copies chunks until chunkCurrent passes chunkCount.
 * Other threads can poll chunkCurrent, chunkCount and bErrorOcurred for progress and failure; any
 * exception ends the loop and sets bErrorOcurred.
 */
package com.solsatra.android.ATT.GloftLGolf2.installer.GameInstaller.launcher;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class HttpClient  implements Runnable
{
	// parameters
	public 	static final int CONNECTION_TIME_OUT = 30000;
	/**
	 * 512000 bytes per read.
	 */
	public	static final  int CHUNK_SIZE = 500*1024;
	// state 	
	public  int   mState;
	
	public  int   chunkCurrent;
	public  int   chunkCount;	
	

	public static final int STATE_GET_STREAM       = 0;
	public static final int STATE_PREPARE_DOWNLOAD = 1;
	public static final int STATE_DONWLOADING      = 2;
	public static final int STATE_FINALIZE         = 3;	
	
	URLConnection conn;
	
	public boolean bErrorOcurred = false;
	
	
	public  int          apkLenght = 0;
	String           mFileDir;
	String           mURL;
	String           mFileName;
	FileOutputStream mFOS = null;
	DataInputStream  mDIS = null;		
	
	public HttpClient(String url , String fileDir ,  String fileName ) 
	{ 
		mURL = url ;
		mFileDir  = fileDir ;
		mFileName = fileName; 
	} 
	
	/**
	 * mState is set before the thread starts so that run begins by opening the stream.
	 */
	public void  startThread(){ mState = STATE_GET_STREAM ;  new Thread(this).start() ;  }
	
	public void run()
	{
		try
		{
			while(mState != STATE_FINALIZE)
			{
				switch(mState)
				{
					case STATE_GET_STREAM:
						getInputStream(mURL);
						mState = STATE_PREPARE_DOWNLOAD;
						break;
					case STATE_PREPARE_DOWNLOAD:		
						if(mDIS != null)
						{
							// chunkCount counts only full chunks; the loop's greater-than test
							// adds one more step for the remainder. For example, 1,200,000 bytes
							// gives chunkCount 2 and reads of 512000, 512000 and 176000 bytes.
							chunkCount  = apkLenght / CHUNK_SIZE;
							File destFolder = new  File(mFileDir);
							destFolder.mkdirs();
							mFOS = new FileOutputStream( mFileDir + "/" + mFileName );
							mState = STATE_DONWLOADING;
						}
						break;
					case STATE_DONWLOADING:
						download();
						if(chunkCurrent > chunkCount){mState = STATE_FINALIZE; close();};
						break;
				}
			}
		}
		catch(Exception e) { e.printStackTrace();  mState = STATE_FINALIZE ; bErrorOcurred = true;}	
		
	}	
	
	/**
	 * Opens a separate connection only to read the reported length, with no timeouts set; the
	 * result is -1 when the server reports none.
	 */
	public static  int getResLenght( String url) throws IOException, SocketTimeoutException
	{
		URL aURL = new URL( url );
		URLConnection conn = aURL.openConnection();
		conn.connect();
		return conn.getContentLength();
	}
	
	public void getInputStream(String url) throws IOException, SocketTimeoutException
	{
				URL aURL = new URL( url );
				conn = aURL.openConnection();
				conn.setConnectTimeout( CONNECTION_TIME_OUT );  // 30s
				conn.setReadTimeout( CONNECTION_TIME_OUT );
				conn.connect();
				apkLenght = conn.getContentLength();
				// A missing length is rejected because the chunk count and the size of the last
				// read both depend on it.
				if (apkLenght < 0)
					throw new IOException("Invalid content length: " + apkLenght);
				mDIS = new DataInputStream(conn.getInputStream());
	}	
	
	public void download() throws IOException
	{
				// When the offset is at or past the length, as on the extra step after an exact
				// multiple of CHUNK_SIZE, the array stays empty and nothing is read or written.
				// chunkCurrent still advances, so run can finish.
				byte[] temp ={};
				long offset = (long)chunkCurrent * CHUNK_SIZE;
				if( offset + CHUNK_SIZE < apkLenght )
					temp =new byte[CHUNK_SIZE];
				else if( offset < apkLenght )
					temp = new byte[(int)(apkLenght - offset)];
				
					// readFully blocks until the whole array is filled and throws EOFException if
					// the stream ends first.
					mDIS.readFully(temp);
					mFOS.write(temp);
					chunkCurrent++;				
	}
	
	public void close() throws IOException
	{
				closeStream();
				conn = null;
	}		
	
	public void closeStream() throws IOException
	{
				if(mDIS != null)	mDIS.close();
				if(mFOS != null)	mFOS.close();			
	}
	
}
