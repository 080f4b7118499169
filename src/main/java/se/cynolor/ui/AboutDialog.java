/*
 * Builds the app's About box as a dialog fragment: an alert with the app icon, the app name and
 * version as title, the about text, and one OK button.
 */
package se.cynolor.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import se.syrevio.cynolor.R;

public class AboutDialog extends AppCompatDialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.appicon)
				.setTitle(getString(R.string.app_name) + " " + getString(R.string.app_version))
				.setMessage(R.string.about_text);

		// The empty listener is enough, because AlertDialog closes itself after any button press.
		builder.setPositiveButton(R.string.okay_button, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int i)
			{
			}
		});

		return builder.create();
	}
}
