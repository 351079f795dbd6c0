/*
 * Downloads one URL into a file on a background thread, as a state machine that opens the stream,
 * creates the output file, copies the data chunk by chunk and then stops in STATE_FINALIZE. Other
 * threads follow the progress by polling the public fields mState, chunkCurrent, chunkCount and
 * bErrorOcurred. Any exception ends the loop in STATE_FINALIZE with bErrorOcurred set.
 * wifiAvailable and getResLenght are static helpers that do not touch the download state.
 */
package com.solsatra.android.ATT.GloftLGolf2.LGOLF2.launcher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class HttpClient implements Runnable {
	public static final int STATE_GET_STREAM = 0;
	public static final int STATE_PREPARE_DOWNLOAD = 1;
	public static final int STATE_DONWLOADING = 2;
	public static final int STATE_FINALIZE = 3;
	
	/**
	 * Each chunk is one read buffer of 512000 bytes.
	 */
	public static final int CHUNK_SIZE = 512000;		//aprox. 500KB
	
	//this value is measured in milliseconds
	public static final int CONNECTION_TIME_OUT = 1000*30; 

	public int mState;
	String mURL;
	
	String mFileName;

	String mFileDir;
	
	//this counter will count downloaded chunks
	public int chunkCurrent;
	/**
	 * Holds the index of the last chunk, not the number of chunks. For 1,200,000 bytes it is 2, so
	 * chunks 0 to 2 are read. For an exact multiple such as 1,024,000 it is also 2, and the last
	 * chunk then has 0 bytes.
	 */
	public int chunkCount;

	public boolean bErrorOcurred = false;
	
	public int apkLenght = 0;
	
	URLConnection conn;

	FileOutputStream mFOS = null;
	DataInputStream mDIS = null;
	
	public HttpClient(String url, String filePath, String fileName) {
		mURL = url;
		mFileDir = filePath;
		mFileName = fileName;
	}

	/**
	 * Resets the state before starting, so the thread always begins by opening the connection.
	 */
	public void startThread() {
		mState = STATE_GET_STREAM;
		new Thread(this).start();
	}

	public void run() {
		// The loop exits only after mState reaches STATE_FINALIZE, whether the download ends
		// normally or through the catch below.
		while (true) {
			try {
				switch (mState) {
				case STATE_GET_STREAM:
					getInputStream(mURL);
					mState = STATE_PREPARE_DOWNLOAD;

					break;
				case STATE_PREPARE_DOWNLOAD:

					if (mDIS != null) {
						chunkCount = apkLenght / CHUNK_SIZE;
						
						File file = new File(mFileDir);
						// Creates any missing parent directories, so the FileOutputStream can open
						// the file.
						file.mkdirs();
						
						
						mFOS = new FileOutputStream(mFileDir + "/" + mFileName);
						mState = STATE_DONWLOADING;
					}
					break;
				case STATE_DONWLOADING:

					download();

					// download finished
					if (chunkCurrent > chunkCount) {
						// chunkCurrent passes chunkCount only after the final chunk, which may be
						// partial, has been written.
						mState = STATE_FINALIZE;
						this.close();
					}
					break;
				case STATE_FINALIZE:
					break;

				}
				if (mState == STATE_FINALIZE)
					break;
			} catch (Exception e) {
				e.printStackTrace();

				// This covers connection failures and EOFException from readFully when the stream
				// is shorter than the announced length.
				mState = STATE_FINALIZE;
				bErrorOcurred = true;
			}
		}
	}

	/**
	 * Returns true only for an active network that is Wi-Fi, available and connected. With no
	 * active network, getActiveNetworkInfo returns null, and the resulting exception is caught and
	 * yields false.
	 */
	public static boolean wifiAvailable(){
		try
        {
            ConnectivityManager connMgr = (ConnectivityManager)GameLauncher.mLauncher.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            if(info.isAvailable() && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI)
            {
                return true;
            }
            return false;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
	}
	
	/**
	 * Uses its own connection without the timeouts, and returns -1 when the server sends no
	 * length.
	 */
	public static int getResLenght(String url) throws IOException, SocketTimeoutException{
		URL aURL = new URL(url);
		URLConnection conn = aURL.openConnection();
		conn.connect();
		return conn.getContentLength();
	}
	
	
	
	public void getInputStream(String url) throws IOException, SocketTimeoutException {
		URL aURL = new URL(url);
		conn = aURL.openConnection();
		// Both timeouts must be set before connect so that they apply to this connection.
		conn.setConnectTimeout(CONNECTION_TIME_OUT);
		conn.setReadTimeout(CONNECTION_TIME_OUT);
		conn.connect();
		apkLenght = conn.getContentLength();
		mDIS = new DataInputStream(conn.getInputStream());

	}
	
	
	
	/**
	 * Takes a full buffer unless the data ends inside this chunk. For 1,200,000 bytes, chunk 2
	 * gets 1,200,000 - 1,024,000 = 176,000 bytes.
	 */
	public void download() throws IOException {
		byte[] temp;
		
		//what is the size of current chunk
		if ((chunkCurrent + 1) * CHUNK_SIZE < apkLenght) {
			temp = new byte[CHUNK_SIZE];
		} else {
			temp = new byte[apkLenght - chunkCurrent * CHUNK_SIZE];
		}

		// Blocks until the buffer is full, or throws EOFException if the stream ends first.
		mDIS.readFully(temp);
		
		mFOS.write(temp);
		
		chunkCurrent++;

	}

	public void close() throws IOException {
		
		closeStream();

		//URLConnection has no close() method, so only the reference is dropped
		conn = null;
	}

	public void closeStream() throws IOException {

		// The null checks let this run even if either stream was never opened.
		if (mDIS != null) {
			mDIS.close();
		}

		if (mFOS != null) {
			mFOS.close();
		}

	}

}
