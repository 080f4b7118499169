/*
 * Entry screen that shows the license agreement and sends each of its three buttons to image
 * browsing, preferences or an about dialog. onCreate inflates the layout, looks up each button and
 * registers the activity itself as their click listener. onClick then matches the clicked view
 * against the stored buttons to pick the action. Browsing is started for a result, but
 * onActivityResult does nothing with it. showAboutDialog is static and needs only a Context, so it
 * can be called without an instance of this activity.
 */
package se.syrevio.cynolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.divideandconquer.Eula;

/**
 * Menu holder activity, this is the app entry point
 */
public class CynoLorLauncherActivity extends Activity implements View.OnClickListener {
	/**
	 * Kept as fields so onClick can tell the buttons apart by reference.
	 */
	Button openIsoButton;
	Button preferencesButton;
	Button aboutButton;

	/* Called when the activity is first created */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        openIsoButton = (Button)findViewById(R.id.button_openiso);
        openIsoButton.setOnClickListener(this);

        preferencesButton = (Button)findViewById(R.id.button_open_preferences);
        preferencesButton.setOnClickListener(this);

        aboutButton = (Button)findViewById(R.id.button_about);
        aboutButton.setOnClickListener(this);

        Eula.show(this);
    }

    /** Start iso-browsing */
    private void browse(){
    	final Intent browseIntent = new Intent();
    	browseIntent.putExtra("activityMode", 3);
    	browseIntent.setComponent(new ComponentName(getApplicationContext(), IsoBrowserActivity.class));
    	// Request code 24 comes back in onActivityResult, which currently ignores every result.
    	startActivityForResult(browseIntent, 24);
    }


    /** Called when the selection activity is done */
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	}

	/** Show about-text */
	public static void showAboutDialog(final Context context){
    	final AlertDialog.Builder alert = new AlertDialog.Builder(context);

    	alert.setTitle(context.getText(R.string.app_name));
    	alert.setMessage(context.getText(R.string.app_version));
    	alert.setIcon(R.drawable.appicon);
    	// The about text goes in a TextView set as the dialog's custom view, below the version
    	// string used as the message.
    	final TextView aboutText = new TextView(context);
    	aboutText.setText(context.getText(R.string.about_text).toString());
    	aboutText.setVisibility(View.VISIBLE);
    	alert.setView(aboutText);

    	// The listener is empty; the AlertDialog button still closes the dialog, so the button
    	// only dismisses it.
    	alert.setNegativeButton(R.string.okay_button, new DialogInterface.OnClickListener() {
      	public void onClick(final DialogInterface dialog, final int whichButton) {
      	}
    	});

    	alert.show();
    }

	/** Go to the preference activity */
	public void showPreferences(){
    	final Intent showPreferences = new Intent();
	    showPreferences.setComponent(new ComponentName(getBaseContext(), Preferences.class));
	    startActivity(showPreferences);
	}

	/** Called when user is pressing any button */
	public void onClick(final View v) {
        // Views are compared by identity; a view that is none of the three buttons does nothing.
        if(v == openIsoButton){
        	browse();
        }
        else if(v == preferencesButton){
        	showPreferences();
        }
        else if(v == aboutButton){
        	showAboutDialog(this);
        }
	}
}
