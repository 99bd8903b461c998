/*
 * A single-choice picker dialog. Callers set the option strings, the initial selection, the title
 * and a listener, then call show. show builds and displays a fresh AlertDialog from those values
 * instead of displaying this instance. Tapping a row only records its index. OK reports the option
 * and its index to the listener through an OptionSelectedEvent, and Cancel cancels the built
 * dialog. With null or empty options, show displays nothing.
 */
package com.appspot.sohguanh.BarcodeMakerAd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.EventListener;
import java.util.EventObject;

public class OptionChooserDialog extends AlertDialog
{
	private static String TAG = "OptionChooserDialog";
	private String[]      m_options;
	private String        m_title;
	/**
	 * Index of the checked row. It sets the list's initial check and is overwritten on every tap,
	 * so it must be a valid index into m_options by the time OK is pressed.
	 */
	private int           m_selectedPos;
	private OptionSelectedListener m_optionSelectedListener;
	
	public void setOnOptionSelectedListener(OptionSelectedListener listener)
	{
		m_optionSelectedListener = listener;
	}
	
	public void setSelectedPos(int i)
	{
		m_selectedPos = i;
	}

	
	/**
	 * This String overload only stores the title. The title takes effect when show builds the
	 * dialog.
	 */
	public void setTitle(String title)
	{
		m_title = title;
	}

	public void setData(String[] data)
	{
		m_options = data;
	}

	public OptionChooserDialog(Context context)
	{
		super(context);
	}
	
	public OptionChooserDialog(Context context, int theme) 
	{
     super(context, theme);
	}
	
	public OptionChooserDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
     super(context, cancelable, cancelListener);
	}
	
	private void createDialog()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		
		builder.setTitle(m_title);
		if (m_options != null && m_options.length != 0)
		{
			builder.setSingleChoiceItems(m_options, m_selectedPos, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					m_selectedPos = which;
				}
			});
			
			// OK reads m_selectedPos at press time, so it reports the last row tapped, or the
			// initial selection if no row was tapped.
			builder.setPositiveButton(getContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
						if (m_optionSelectedListener!= null) 
						{
							// The option text is passed as the event source, and the event
							// constructor casts it back to String.
							m_optionSelectedListener.optionSelected(new OptionSelectedEvent(m_options[m_selectedPos], m_selectedPos));
						}
				}
			});
			
			builder.setNegativeButton(getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
			
			builder.show();
		}
	}
	

    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
    }
    
    @Override
	public void show()
	{
		createDialog();
	}

	interface OptionSelectedListener extends EventListener
	{
		public void optionSelected(OptionSelectedEvent event);
	}

	class OptionSelectedEvent extends EventObject
	{
		private String  m_selectedOption;
		private int     m_selectedOptionPos;
		
		public String getSelectedOption()
		{
			return m_selectedOption;
		}

		public int getSelectedOptionPos()
		{
			return m_selectedOptionPos;
		}

		/**
		 * The source must be a String because it becomes the selected option. For example, an
		 * event built from "B" and 1 reports "B" at position 1.
		 */
		public OptionSelectedEvent(Object source, int i)
		{
			super(source);
			m_selectedOption     = (String)source;
			m_selectedOptionPos  = i;
		} 
	}
}
