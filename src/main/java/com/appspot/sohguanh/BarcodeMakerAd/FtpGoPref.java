/*
 * A settings-screen dialog that, when confirmed with the positive button, reads the saved FTP
 * settings and barcode save folder from BarcodeMakerStore and starts BatchUploadService with them.
 * The store is opened lazily through getStore, reused for all the reads in one click, and closed
 * when the dialog is dismissed.
 */
package com.appspot.sohguanh.BarcodeMakerAd;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.appspot.sohguanh.BarcodeMakerAd.service.BatchUploadService;
import com.appspot.sohguanh.BarcodeMakerAd.store.BarcodeMakerStore;

public class FtpGoPref extends DialogPreference
{
    /**
     * Opened on demand by getStore and closed in onDismiss; null until getStore is first called.
     */
    private BarcodeMakerStore m_store = null;

    public FtpGoPref(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private BarcodeMakerStore getStore()
    {
        // Reopens a store that an earlier dismiss closed, so the preference can be confirmed again
        // after its dialog has already been shown once.
        if(m_store == null || !m_store.isOpen())
        {
            m_store = new BarcodeMakerStore(getContext());
        }
        return m_store;
    }

	@Override
	public void onClick(DialogInterface dialog, int which)
    {
        // Any other button starts nothing.
        if(which == DialogInterface.BUTTON_POSITIVE)
        {
            Intent batchUploadIntent = new Intent(BatchUploadService.BATCH_UPLOAD_INTENT, null, getContext(), BatchUploadService.class);
            batchUploadIntent.putExtra("type", 1);
            Bundle bundle = new Bundle();
            bundle.putString("pic_folder", getStore().getFtpBarcodeSaveFolder());
            bundle.putString("ftp_url", getStore().getFtpUrl());
            bundle.putString("ftp_user", getStore().getFtpUser());
            bundle.putString("ftp_password", getStore().getFtpPassword());
            bundle.putString("ftp_folder", getStore().getFtpFolder());
            batchUploadIntent.putExtra("ftp", bundle);
            getContext().startService(batchUploadIntent);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if(m_store != null)
        {
            m_store.close();
        }
    }
}
