/*
 * Lets the user start a data synchronisation, choosing with two checkboxes whether to send the
 * order and whether to refresh articles, and shows its progress. The button passes the activity,
 * both choices and the handler to Sync.sincronitzarDades. The handler then receives messages: NAME
 * updates the label, PROGRESS moves the bar, and END or ERROR shows a dialog. Views are looked up
 * in onViewCreated, so the handler relies on them being set before any message arrives.
 */
package com.calrotec.sysscan;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrotec.sysscan.etc.Sync;

public class SyncFragment extends Fragment
{
	TextView		textViewNom;
	ProgressBar		progressSync	= null;
	CheckBox		checkBoxEnviarComanda;
	CheckBox		checkBoxActualitzarArticles;	
	Button			buttonSync;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_sync, container, false);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		checkBoxEnviarComanda = view.findViewById(R.id.checkBoxEnviarComanda);
		checkBoxActualitzarArticles = view.findViewById(R.id.checkBoxActualitzarArticles);

		buttonSync = view.findViewById(R.id.buttonSync);
		buttonSync.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With neither box ticked the click does nothing and the button stays enabled.
				if( checkBoxEnviarComanda.isChecked() || checkBoxActualitzarArticles.isChecked() )
				{
					// Disabled before the call so a second tap cannot start another sync; only the
					// END case in the handler enables it again.
					buttonSync.setEnabled(false);					
					Sync.sincronitzarDades
							(
								getActivity( ),
								handler,
								checkBoxEnviarComanda.isChecked( ),
								checkBoxActualitzarArticles.isChecked( )
							);
				}
			}
		});
		textViewNom = view.findViewById(R.id.textViewNom);
		progressSync = view.findViewById(R.id.progressSync);
	}

	/**
	 * The message may be a string resource id (Integer) or literal text (String). The Integer cast
	 * is tried first, and any failure falls back to the String cast. For example, "Error" fails
	 * the first cast and is then shown as it is.
	 */
	private void dialegOK(Object message)
	{
		// With the user on another tab the fragment has no activity to show the dialog in
		if (getActivity() == null)
			return;
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		try
		{
			dialog.setMessage(getText((Integer) message));
		}
		catch (Exception e1)
		{
			try
			{
				dialog.setMessage((String) message);
			}
			catch (ClassCastException e2)
			{
				e2.printStackTrace();
			}
		}
		// A null Message gives the OK button no extra action, so tapping it only dismisses the
		// dialog.
		dialog.setButton("OK", (Message) null);
		dialog.show();
	}

	/**
	 * Handler() binds to the looper of the thread that creates the fragment, so handleMessage runs
	 * there and can update the views directly.
	 */
	Handler	handler	= new Handler()
					{
						@Override
						public void handleMessage(Message message)
						{
							switch (message.what)
							{
								case Sync.NAME :
									// obj must be a String for NAME and an Integer for PROGRESS;
									// the casts throw ClassCastException on any other type.
									textViewNom.setText((String) message.obj);
									break;
								case Sync.PROGRESS :
									progressSync.setProgress((Integer) message.obj);
									break;
								case Sync.END :
									dialegOK(message.obj);
									textViewNom.setText("");
									progressSync.setProgress(0);
									buttonSync.setEnabled(true);
									// Only the article checkbox is cleared after END; the order
									// checkbox keeps its state. ERROR below only shows the
									// message, and the button stays disabled until an END message.
									checkBoxActualitzarArticles.setChecked(false);
									break;
								case Sync.ERROR :
									dialegOK(message.obj);
									break;
							}
						}
					};
}
