/*
 * A folder preference whose dialog shows a path field with Browse, OK and Cancel buttons from its
 * own layout. onBindDialogView fills the field from the persisted string, Browse opens a
 * folder-only FileChooserDialog whose pick is written into the field, and only OK persists the
 * field's text. Unsaved field text survives instance-state saving only when the preference is not
 * persistent, through SavedState. A BarcodeMakerStore is opened lazily by getStore and closed
 * whenever the dialog is dismissed.
 */
package com.appspot.sohguanh.BarcodeMakerAd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.appspot.sohguanh.BarcodeMakerAd.store.BarcodeMakerStore;

import java.io.File;

public class BarcodeSaveFolderPref extends DialogPreference {
	private static String FILENAME_DEFAULT = "";
	protected Button m_btnOk;
	protected Button m_btnCancel;
	protected Button m_btnBrowse;
	protected String m_filename;
	protected EditText m_edtFilename;
	protected FileChooserDialog m_fileChooserDialog;
	private BarcodeMakerStore m_store;

	public BarcodeSaveFolderPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout must contain btnOk, btnCancel, btnBrowse and edtFilename, which
		// onBindDialogView looks up by id.
		setDialogLayoutResource(R.layout.save_folder);
	}

	protected BarcodeMakerStore getStore() {
		// Reopens when the store was closed, as onDismiss does, so each caller gets an open store
		// even after an earlier dialog closed it.
		if (m_store == null || !m_store.isOpen())
			m_store = new BarcodeMakerStore(this.getContext());
		return m_store;
	}

	protected AlertDialog getProgressDialog(String Title, View progressView) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this.getContext());
		alertDialogBuilder.setView(progressView);
		alertDialogBuilder.setTitle(Title);
		// Null button text leaves the progress dialog without positive or negative buttons.
		alertDialogBuilder.setPositiveButton(null, 
				null);
		alertDialogBuilder.setNegativeButton(null, null);	
		return alertDialogBuilder.create();
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		m_btnOk = (Button) view.findViewById(R.id.btnOk);
		m_btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only this path writes the preference; Cancel and Browse change at most the text
				// field.
				persistString(m_edtFilename.getText().toString());
				getDialog().dismiss();
			}
		});

		m_btnCancel = (Button) view.findViewById(R.id.btnCancel);
		m_btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});

		// Reread on every bind, so the field starts from the last persisted value rather than from
		// text left in a cancelled dialog.
		m_filename = this.getPersistedString(FILENAME_DEFAULT);
		m_edtFilename = (EditText) view.findViewById(R.id.edtFilename);
		m_edtFilename.setText(m_filename);

		m_btnBrowse = (Button) view.findViewById(R.id.btnBrowse);
		m_btnBrowse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new chooser is made per click; its start folder below comes from m_filename as
				// read at bind time, not from text typed or picked since.
				m_fileChooserDialog = new FileChooserDialog(
						BarcodeSaveFolderPref.this.getContext());
				m_fileChooserDialog.setFolderOnly(true);
				m_fileChooserDialog
						.setOnFileSelectedListener(new FileChooserDialog.FileSelectedListener() {
							public void fileSelected(FileChooserDialog.FileSelectedEvent obj) {
								// The picked folder only fills the field; it is persisted only if
								// the user then presses OK.
								m_edtFilename.setText(obj.getSelectedFile());
							}
						}
				);

				// Start browsing from the folder containing the saved path, if it has one
				if (m_filename != null && m_filename.length() > 0
						&& m_filename.lastIndexOf(File.separator) >= 0)
					m_fileChooserDialog.setStartPath(
									new File(m_filename.substring(0, 
											m_filename.lastIndexOf(File.separator))));
				m_fileChooserDialog.show();
			}
		});
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Pairs with getStore, which reopens a closed store on next use.
		if (m_store != null)
			m_store.close();
	}
 
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Removes the builder's default message and buttons because the layout supplies its own OK
		// and Cancel.
		builder.setMessage(null);
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		if (restorePersistedValue) {
			m_filename = this.getPersistedString(FILENAME_DEFAULT);
		} else {
			// With no stored value the default from onGetDefaultValue is written; defaultValue is
			// null when the preference declares none.
			persistString((String) defaultValue);
		}
	}

	@Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	private static class SavedState extends Preference.BaseSavedState {
		String value;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public SavedState(Parcel source) {
			super(source);
			value = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(value);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference relies on its stored value, so unsaved field text is dropped
		// here.
		if (isPersistent())
			return superState;

		final SavedState myState = new SavedState(superState);
		if (m_edtFilename != null)
			myState.value = m_edtFilename.getText().toString();
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// States not built by this class, including a bare super state, go straight to the
		// superclass.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		// m_edtFilename is set only in onBindDialogView, which the restored dialog calls when it
		// was showing.
		if (m_edtFilename != null)
			m_edtFilename.setText(myState.value);
	}	

}
