package com.appspot.sohguanh.BarcodeMakerAd;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * FTP upload settings, kept in the default preferences file where BarcodeMakerStore reads them; the
 * last row starts the upload.
 */
public class FtpPref extends PreferenceActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The preference rows come from the ftp_pref resource; this activity adds no logic of its own.
    addPreferencesFromResource(R.xml.ftp_pref);
  }
}
