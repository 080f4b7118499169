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
	public Dialog d(Bundle savedInstanceState)
	{
		// The title is the app name and app version strings joined by a single space.
		AlertDialog.Builder builder = new AlertDialog.Builder(q())
				.c(R.drawable.appicon)
				.a(a(R.string.app_name) + " " + a(R.string.app_version))
				.b(R.string.about_text);

		// The listener does nothing, so pressing the button only closes the dialog.
		builder.b(R.string.okay_button, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int i)
			{
			}
		});

		return builder.b();
	}
}
