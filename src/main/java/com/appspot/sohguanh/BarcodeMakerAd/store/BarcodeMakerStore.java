/*
 * Persists barcode-generation settings and reads FTP settings through two SharedPreferences files.
 * The file named after the class holds save folder, width, height, format and colour for both the
 * one-barcode and many-barcode modes, plus the input file and upload option; each put method
 * writes one key and commits it at once. The second file, under the app's default preference name,
 * is only read here, by the getFtp methods. Getters return fixed defaults for absent keys, and
 * static helpers hand out one shared Calendar and date format created on first use.
 */
package com.appspot.sohguanh.BarcodeMakerAd.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BarcodeMakerStore {
	public static String TAG = BarcodeMakerStore.class.getSimpleName();
	/**
	 * One instance is shared by all callers; SimpleDateFormat holds mutable state, so use from
	 * several threads at once needs outside locking.
	 */
	public static SimpleDateFormat s_sdf = null;
	/**
	 * One Calendar is shared across all callers, so a caller that changes its time changes it for
	 * everyone.
	 */
	public static Calendar 		s_cal = null;
	
	/**
	 * Class-named file and the editor every put method writes through.
	 */
	private SharedPreferences m_appInfo;
	private Editor m_appInfoEditor;
	/**
	 * Default preference file, read only by the getFtp methods.
	 */
	private SharedPreferences m_ftpInfo;
	private Editor m_ftpInfoEditor;
	

	public static Calendar getCalendar(){
		if (s_cal == null){
			s_cal = Calendar.getInstance();
		}	
		return s_cal;
	}
	
	public static SimpleDateFormat getDateFormat(){
		if (s_sdf == null){
			// Month names follow the default locale at first call; because the instance is cached,
			// a later locale change is not picked up.
			s_sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
		}
		return s_sdf;
	}
	
	/**
	 * Takes one editor from each file and keeps it, so every put call reuses the same editor.
	 */
	public BarcodeMakerStore(Context context) {
		try {
			m_appInfo = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			m_appInfoEditor = m_appInfo.edit();
			m_ftpInfo = context.getSharedPreferences("com.appspot.sohguanh.BarcodeMakerAd_preferences", Context.MODE_PRIVATE);
			m_ftpInfoEditor = m_ftpInfo.edit();
			
		}catch (SQLiteException e) {
		}
	}
	
	/**
	 * commit writes synchronously, blocking the calling thread until the class-named file is
	 * saved.
	 */
	public void writeToDisk(){
		m_appInfoEditor.commit();
	}
	
	/**
	 * Always true, so getStore in the upload service reuses a store once it has been made.
	 */
	public boolean isOpen(){
		return true;
	}
	
	/**
	 * Preferences need no closing, so there is nothing to release.
	 */
	public void close(){
		//do nothing
	}
	
	public void putManyBarcodeSaveFolder(String manyBCSaveFolder){
		m_appInfoEditor.putString("manyBCSaveFolder", manyBCSaveFolder);
		writeToDisk();
	}
	
	public String getManyBarcodeSaveFolder(){
		// An empty string means no folder has been saved yet.
		return m_appInfo.getString("manyBCSaveFolder","");
	}
	
	public void putManyBarcodeWidth(int manyBCColorWdth){
		m_appInfoEditor.putInt("manyBCWidth", manyBCColorWdth);
		writeToDisk();
	}
	
	public int getManyBarcodeWidth(){
		// Width and height default to 200 when never set.
		return m_appInfo.getInt("manyBCWidth", 200);
	}	
	
	public void putManyBarcodeHeight(int manyBCHt){
		m_appInfoEditor.putInt("manyBCHeight", manyBCHt);
		writeToDisk();
	}
	
	public int getManyBarcodeHeight(){
		return m_appInfo.getInt("manyBCHeight", 200);
	}	
	
	public void putManyBarcodeFormat(int manyBCFormat){
		m_appInfoEditor.putInt("manyBCFormat", manyBCFormat);
		writeToDisk();
	}
	
	public int getManyBarcodeFormat(){
		// Returns 6 when nothing has been stored.
		return m_appInfo.getInt("manyBCFormat", 6);
	}	
	
	public void putManyBarcodeColor(int manyBCColor){
		m_appInfoEditor.putInt("manyBCColor", manyBCColor);
		writeToDisk();
	}
	
	public int getManyBarcodeColor(){
		// Colour is stored as a packed ARGB int, with Color.BLACK as the default.
		return m_appInfo.getInt("manyBCColor", Color.BLACK);
	}	
	
	public void putManyBarcodeInputFile(String inputFile){
		m_appInfoEditor.putString("inputFile", inputFile);
		writeToDisk();
	}
	
	public String getManyBarcodeInputFile(){
		return m_appInfo.getString("inputFile","");
	}
	
	/**
	 * One-barcode settings use separate keys from the many-barcode ones, so the two modes keep
	 * independent values.
	 */
	public void putOneBarcodeSaveFolder(String oneBarcodeSaveFolder){
		m_appInfoEditor.putString("oneBCSaveFolder", oneBarcodeSaveFolder);
		writeToDisk();
	}
	
	public String getOneBarcodeSaveFolder(){
		return m_appInfo.getString("oneBCSaveFolder","");
	}
	
	public void putOneBarcodeWidth(int oneBarcodeWdth){
		m_appInfoEditor.putInt("oneBCWidth", oneBarcodeWdth);
		writeToDisk();
	}
	
	public int getOneBarcodeWidth(){
		return m_appInfo.getInt("oneBCWidth", 200);
	}	
	
	public void putOneBarcodeHeight(int oneBCHt){
		m_appInfoEditor.putInt("oneBCHeight", oneBCHt);
		writeToDisk();
	}
	
	public int getOneBarcodeHeight(){
		return m_appInfo.getInt("oneBCHeight", 200);
	}	
	
	public void putOneBarcodeFormat(int oneBCFormat){
		m_appInfoEditor.putInt("oneBCFormat", oneBCFormat);
		writeToDisk();
	}
	
	public int getOneBarcodeFormat(){
		return m_appInfo.getInt("oneBCFormat", 6);
	}	
	
	public void putOneBarcodeColor(int oneBCColor){
		m_appInfoEditor.putInt("oneBCColor", oneBCColor);
		writeToDisk();
	}
	
	public int getOneBarcodeColor(){
		return m_appInfo.getInt("oneBCColor", Color.BLACK);
	}	
	
	public void putUserUploadOption(int userUploadOption){
		m_appInfoEditor.putInt("user_upload_option", userUploadOption);
		writeToDisk();
	}
	
	public int getUserUploadOption(){
		// Defaults to 0 when unset.
		return m_appInfo.getInt("user_upload_option", 0);
	}	

 	/**
 	 * Every FTP getter returns an empty string, never null, for an absent key, so callers must
 	 * test for emptiness rather than null.
 	 */
 	public String getFtpBarcodeSaveFolder(){
 		return m_ftpInfo.getString("ftpBarcodeFolderSave", "");
 	}

 	public String getFtpUrl(){
 		return m_ftpInfo.getString("ftpUrl", "");
 	}

 	public String getFtpUser(){
 		return m_ftpInfo.getString("ftpUser", "");
 	}

 	public String getFtpPassword(){
 		return m_ftpInfo.getString("ftpPassword", "");
 	}

 	public String getFtpFolder(){
 		return m_ftpInfo.getString("ftpFolder", "");
 	}
	
}
