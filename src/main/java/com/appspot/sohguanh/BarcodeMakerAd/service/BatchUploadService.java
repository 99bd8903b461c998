/*
 * Runs an FTP batch upload in the background when the service is started with the batch-upload
 * action. onStartCommand checks the action, the "type" extra and that the "ftp" bundle holds all
 * five string entries. It then hands that bundle to batchUploadFtp, whose AsyncTask connects, logs
 * in, changes to the remote folder and uploads each regular file found directly in the local
 * folder. An exception from that sequence is kept in the task and shown as a toast on the main
 * thread in onPostExecute, which then stops the service after success or failure alike.
 */
package com.appspot.sohguanh.BarcodeMakerAd.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.appspot.sohguanh.BarcodeMakerAd.R;
import com.appspot.sohguanh.BarcodeMakerAd.store.BarcodeMakerStore;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.File;
import java.io.IOException;

/* BatchUploadService - uploads the files of a barcode folder to an FTP server
 */
public class BatchUploadService extends Service {
	/**
	 * Compared case-insensitively in onStartCommand; a start intent with any other action is
	 * ignored.
	 */
	public static final String BATCH_UPLOAD_INTENT = "com.appspot.sohguanh.BarcodeMakerAd.batch_upload_intent";
	/**
	 * Null until getStore first runs; closed in onDestroy.
	 */
	private BarcodeMakerStore m_store;
	
	public static String TAG = BatchUploadService.class.getSimpleName();
	
	/**
	 * Returns the cached store, building a new one when none exists or isOpen reports it closed.
	 */
	private BarcodeMakerStore getStore(){
		if ((m_store != null) && (m_store.isOpen())){
			//do nothing
		}else{
			m_store = new BarcodeMakerStore(this);
		}
		return m_store;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service is driven only through start
		// intents.
		return null;
	}

	@Override
	public void onCreate() {}

	@Override
	public void onDestroy() {
		if ((m_store != null)){
			m_store.close();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts a sticky service; the action then stays
		// null and the request is skipped.
		String action = null;
		if (intent != null){
			action = intent.getAction();
		}
		
		if ((action != null) && (BATCH_UPLOAD_INTENT.equalsIgnoreCase(action))){
			System.out.println("BatchUploadService receive request to do batch upload");
			// A missing "type" extra defaults to 1, so an intent without it is treated as an FTP
			// upload; any other value does nothing.
			int type = intent.getIntExtra("type", 1);
			
			if (type == 1){
				System.out.println("ftp upload");
				Bundle b = intent.getBundleExtra("ftp");
				if (b != null){
					// If any of the five entries is missing, the request is dropped silently and
					// no stopSelf runs, so the service keeps running.
					if (
							(b.getString("pic_folder") != null) && 
				 			(b.getString("ftp_url") != null) && 
				 			(b.getString("ftp_user") != null) && 
				 			(b.getString("ftp_password") != null) && 
				 			(b.getString("ftp_folder") != null)){
						//Proceed to upload
						batchUploadFtp(getBaseContext(), b);
					}	
				}
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, passing a null
		// intent that the check above absorbs.
		return START_STICKY;
	}
	
	/**
	 * Returns at once; the upload runs on a worker thread and the task stops the service when it
	 * finishes.
	 */
	private void batchUploadFtp(Context ctx, Bundle b){
		AsyncTask<Bundle, Void, Void> uploadTask = new AsyncTask<Bundle, Void, Void>(){
			// Set on the worker thread in doInBackground and read in onPostExecute, which
			// AsyncTask runs on the main thread after the background work ends.
			private Exception m_error;

			@Override
			protected void onPreExecute() {}
			
			@Override
			protected Void doInBackground(Bundle... params) {
				
				FTPClient client = new FTPClient();
				
				try{
					 client.connect(params[0].getString("ftp_url"));
					 if (client.isConnected()){
						 // A failure in login, changeDirectory, setType or setPassive throws and
						 // skips every later step, landing in the catch blocks below.
						 client.login(params[0].getString("ftp_user"), params[0].getString("ftp_password"));
						 client.changeDirectory(params[0].getString("ftp_folder"));
						 client.setType(FTPClient.TYPE_BINARY);
						 client.setPassive(true);
						 
						 // Nothing is uploaded unless login succeeded, yet logout and disconnect
						 // still run.
						 if (client.isAuthenticated()){
							 File folder = new File(params[0].getString("pic_folder"));
							 // listFiles returns null when the path is not a readable directory,
							 // so that case and an empty folder both upload nothing.
							 File[] files = folder.listFiles();
							 if ((files != null) && (files.length > 0)){
								 for (File f : files){
									 // Subfolders are skipped, not walked; only top-level files go
									 // into the current remote folder.
									 if (!f.isDirectory()){
										 client.upload(new File(f.getAbsolutePath()));
									 }
								 }
							 }
						 }
						 client.logout();
						 // disconnect(false) closes without sending QUIT, since logout has already
						 // ended the session.
						 client.disconnect(false);
					 }
				} catch (FTPException fe) {
					if (fe != null){
						System.out.println(fe.getMessage());
						m_error = fe;
					}
				} catch (FTPIllegalReplyException fie) {
					if (fie != null){
						System.out.println(fie.getMessage());
						m_error = fie;
					}
				} catch (FTPAbortedException fae) {
					if (fae != null){
						System.out.println(fae.getMessage());
						m_error = fae;
					}
				} catch (FTPDataTransferException fde) {
					if (fde != null){
						System.out.println(fde.getMessage());
						m_error = fde;
					}
				} catch (IOException ioe) {
					if (ioe != null){
						System.out.println(ioe.getMessage());
						m_error = ioe;
					}
				} catch (Exception e) {
					// Runtime failures are recorded here too, so any error from the sequence
					// reaches the toast; one catch runs per attempt.
					if (e != null){
						System.out.println(e.getMessage());
						m_error = e;
					}
				} finally {
					try {
						// Runs after success and failure alike, so a connection left open by an
						// exception is closed; an error here is only printed and never replaces
						// m_error.
						if (client.isConnected()){
							client.disconnect(false);
						}
					} catch (Exception e) {
						System.out.println(e.getMessage());
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// A failed upload is reported to the user.
				if (m_error != null){
					// The failure message is formatted into the ftp_upload_failed string resource.
					Toast.makeText(BatchUploadService.this, getString(R.string.ftp_upload_failed, m_error.getMessage()), Toast.LENGTH_LONG).show();
				}
				// stopSelf with no start id stops the service even if another start request
				// arrived during the upload.
				stopSelf();
			}
			
		};
		
		// b becomes params[0] in doInBackground.
		uploadTask.execute(b);
	}
		
}
