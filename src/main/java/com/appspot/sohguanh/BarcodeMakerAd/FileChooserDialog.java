/*
 * A file or folder browser: show() never shows this dialog itself but builds a new AlertDialog
 * listing the start folder, and each press of the back/next button builds another one for
 * m_prevPath. Tapping a list entry only records a choice (a folder or the go-up entry moves
 * m_prevPath, a file sets m_selectedFile), and nothing is navigated until back/next is pressed. OK
 * reports m_prevPath in folder-only mode, or the tapped file otherwise, to the
 * FileSelectedListener as a FileSelectedEvent.
 */
package com.appspot.sohguanh.BarcodeMakerAd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

public class FileChooserDialog extends AlertDialog {
	private static String TAG = "FileChooserDialog";
	/**
	 * Static, so every constructor overwrites it with the localized go_up text for all instances;
	 * clicks compare list entries against it to spot the go-up row.
	 */
	private static String GO_BACK = "[Go back to folder]";
	private File m_startPath = new File("/");
	/**
	 * The folder that back/next opens and that OK reports in folder-only mode.
	 */
	private File m_prevPath = new File("/");
	private String[] m_fileList;
	private FileSelectedListener m_fileSelectedListener;
	private String m_selectedFile;
	private boolean m_folderOnly = false;
    private Context m_context;

    public FileChooserDialog(Context context) {
		super(context);
        m_context = context;
		GO_BACK = m_context.getResources().getString(R.string.go_up);
	}

	public FileChooserDialog(Context context, int theme) {
		super(context, theme);
        m_context = context;
		GO_BACK = m_context.getResources().getString(R.string.go_up);
	}

	public FileChooserDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);	
        m_context = context;
		GO_BACK = m_context.getResources().getString(R.string.go_up);
	}

	interface FileSelectedListener extends EventListener {
       public void fileSelected(FileSelectedEvent obj);
    }
	
    class FileSelectedEvent extends EventObject
    {
    	private String m_selectedFile;
    	public String getSelectedFile() {
    		return m_selectedFile;
    	}
    	
        public FileSelectedEvent(Object source) {
            super(source);
            // The source must be the path String, or this cast throws ClassCastException.
            m_selectedFile = (String)source;
         }
    }
	
    public String getSelectedFile() {
		return m_selectedFile;
	}

    public void setStartPath(File sp) {
    	// Setting both means OK pressed before any tap reports the start folder in folder-only
    	// mode.
    	m_startPath = sp;
    	m_prevPath = sp;
    }
    
    public void setOnFileSelectedListener(FileSelectedListener fsl)
    {
    	m_fileSelectedListener = fsl;
    }
    
    public void setFolderOnly(boolean fo)
    {
    	m_folderOnly = fo;
    }
    
    public boolean getFolderOnly()
    {
    	return m_folderOnly;
    }
	 
    private void loadFileList(String startPath) {
        File startLoadPath = new File(startPath);       
        if(startLoadPath.exists())
        {
            FilenameFilter filter = new FilenameFilter() { 
                 public boolean accept(File dir, String filename) {
                     File sel = new File(dir, filename);
                     // Hides entries whose names start with a dot.
                     if(!filename.startsWith("."))
                     {
                         return true;
                     }
                     else
                         return false;
                 }            
            };
   
            String[] tempFileArr = startLoadPath.list(filter);
       
            // list returns null when the path is not a directory or cannot be read; that case and
            // an empty folder both give an empty list with no go-up entry.
            if(tempFileArr != null && tempFileArr.length != 0)
            {
            	//Get list of files and sort them alphabetically
            	List<String> tempList = new LinkedList<String>();
                for(String i : tempFileArr )
                    tempList.add(i);
                Collections.sort(tempList, new Comparator<String>()
                {
					@Override
					public int compare(String o1, String o2) {
						// Plain String.compareTo is case-sensitive, so "Zeta" sorts before
						// "alpha".
						return o1.compareTo(o2);
					}
                });
                
                //Put sorted list of files back into the array
                int counter = 0;
                for(String i : tempList ) 
                    tempFileArr[counter++] = i;
                
                // The go-up entry is prepended only below the root: for "/sdcard" holding files a
                // and b the list is [go-up, a, b], while for "/" there is no go-up row.
                if(startLoadPath.getParentFile() != null) //If there is a parent folder
                { 
                    m_fileList = new String[tempFileArr.length+1];
                    m_fileList[0] = GO_BACK;
                    for(int i=0;i<tempFileArr.length;i++)
                    {
                        m_fileList[i+1] = tempFileArr[i];
                    }
                }
                else
                {
                    m_fileList = new String[tempFileArr.length];
                    for(int i=0;i<tempFileArr.length;i++)
                    {
                        m_fileList[i] = tempFileArr[i];
                    }
                }
            }
            else
            	m_fileList = new String[0];
		}
        else
        	m_fileList = new String[0];
    }

    private void createDialog(final String startPath) {
		loadFileList(startPath);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		
		if(!m_folderOnly)
			builder.setTitle(m_context.getResources().getString(R.string.choose_file));
		else if(m_folderOnly)
			builder.setTitle(m_context.getResources().getString(R.string.choose_folder));

		if(m_fileList != null)
		{
			// -1 leaves no item checked when each list is built.
			builder.setSingleChoiceItems(m_fileList, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//If click happened on folder then add the folder name
							File sel;
							// Example at "/sdcard": tapping go-up sets m_prevPath to "/", and
							// tapping folder DCIM sets it to "/sdcard/DCIM"; either takes effect
							// only when back/next rebuilds the dialog.
							if(GO_BACK.equalsIgnoreCase(m_fileList[which]))
								m_prevPath = new File(startPath).getParentFile();
							else
							{
								sel = new File(startPath, m_fileList[which]);
								if (sel.isDirectory()) {
		                            m_prevPath = new File(startPath+"/"+m_fileList[which]);									
								} else {
									m_selectedFile = startPath+"/"+m_fileList[which];
								}
							}
						}
					});

			builder.setNegativeButton(m_context.getResources().getString(R.string.back_next),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Pressing this button closes the current list and builds a new dialog
							// for m_prevPath, which is still the current folder when nothing was
							// tapped.
							createDialog(m_prevPath.getPath());			
						}
					})
					.setNeutralButton(m_context.getResources().getString(R.string.cancel), 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setPositiveButton(m_context.getResources().getString(R.string.ok), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Nothing is reported unless m_prevPath is an existing directory;
								// in file mode the tapped file is reported only if one was tapped.
								if(m_prevPath.isDirectory()) {
									if(m_folderOnly)
									{
										m_selectedFile = m_prevPath.getPath();
										if(m_fileSelectedListener!=null)
										{
								    		m_fileSelectedListener.fileSelected(new FileSelectedEvent(m_selectedFile));
										}
									}
									else
									{
										if(m_selectedFile!=null&&!"".equalsIgnoreCase(m_selectedFile))
											if(m_fileSelectedListener!=null)
									    		m_fileSelectedListener.fileSelected(new FileSelectedEvent(m_selectedFile));
									}
								}
							}
						})
						;
			builder.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void show() {
		// super.show() is never called, so only the builder-made dialogs appear.
		createDialog(m_startPath.getPath());
	}
}
