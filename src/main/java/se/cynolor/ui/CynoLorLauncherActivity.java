/*
 * Hosts the browser: it builds the toolbar and places drawer, waits for storage permission, then
 * adds the main BrowserFragment and feeds the drawer from PlacesViewModel. Picker and save screens
 * are swapped in over the browser on the back stack. Their results come back by popping the stack
 * and calling the browser fragment found by its tag. Back presses and drawer item clicks go to the
 * primary navigation fragment when it implements the matching interface. Fragments drive one
 * tagged progress dialog through setProgress and lock or unlock the drawer while busy.
 */
package se.cynolor.ui;

import android.Manifest;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import lib.startup.check.helper.PermissionHelper;
import se.syrevio.cynolor.BaseViewModel;
import se.syrevio.cynolor.FileEntry;
import se.syrevio.cynolor.PlacesViewModel;
import se.syrevio.cynolor.Preferences;
import se.syrevio.cynolor.R;

public class CynoLorLauncherActivity extends AppCompatActivity
		implements PermissionHelper.PermissionCallback, AdapterView.OnItemClickListener
{
	/**
	 * True when the activity is recreated; the fragment manager then restores the existing
	 * BrowserFragment, so startBrowsing must not add a second one.
	 */
	private boolean restoredFromState;
	/**
	 * Cached handle to the dialog tagged PROGRESS_DIALOG; it is looked up by tag again whenever it
	 * is null, as in a recreated activity.
	 */
	private ProgressDialogFragment progressDialog;

	/**
	 * Requested with request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] PERMISSIONS = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * The new fragment replaces the container's content and goes on the back stack, so popping
	 * brings the browser back. Making it the primary navigation fragment routes back presses and
	 * drawer taps to it. The four animations cover enter, exit and their reverse on pop.
	 */
	private void replaceWithFragment(Fragment f, Bundle args)
	{
		final FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction t = fm.beginTransaction();
		t.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
				android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		if (args != null)
			f.setArguments(args);
		t.replace(R.id.TableLayout1, f, "PICK_FOLDER");
		t.setPrimaryNavigationFragment(f);
		t.addToBackStack(null);
		t.commit();
	}

	/**
	 * commitNow attaches the fragment at once rather than later. The drawer observer is set up on
	 * every call, whether restored or not.
	 */
	private void startBrowsing()
	{
		if (!restoredFromState)
		{
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction t = fm.beginTransaction();
			BrowserFragment f = new BrowserFragment();

			// Add the newly created fragment.
			t.add(R.id.TableLayout1, f, "BROWSER");
			t.setPrimaryNavigationFragment(f);
			t.commitNow();
		}

		observeDevices();
	}

	private void observeDevices()
	{
		final PlacesDrawer drawer = (PlacesDrawer)findViewById(R.id.places);
		PlacesViewModel vm = ViewModelProviders.of(this).get(PlacesViewModel.class);
		vm.places.observe(this, new Observer<ArrayList<FileEntry>>()
		{
			@Override
			public void onChanged(ArrayList<FileEntry> data)
			{
				if (drawer != null)
					drawer.setDevices(data);
			}
		});

		drawer.getDeviceView().setOnItemClickListener(this);
	}

	/**
	 * Returns false after starting a request; the result arrives later in
	 * onRequestPermissionsResult, which starts browsing when permission is granted.
	 */
	private boolean checkStoragePermission()
	{
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted
			ActivityCompat.requestPermissions(this,
					PERMISSIONS,
					1);

			return false;
		}
		return true;
	}

	/**
	 * A null start path leaves the fragment without arguments.
	 */
	public void openFolderPicker(String startPath)
	{
		Bundle b = null;
		if (startPath != null)
		{
			b = new Bundle();
			b.putString("defaultDirectory", startPath);
		}
		replaceWithFragment(new PickFolderFragment(), b);
	}

	/**
	 * accessMode travels as pickId and comes back through showSaveFile; a null saveFile is stored
	 * as null, and the fragment then leaves the name field alone.
	 */
	public void openFileSaver(String saveFolder, String saveFile, int accessMode)
	{
		Bundle b = new Bundle();
		b.putInt("pickId", accessMode);
		b.putString("defaultFilename", saveFile);
		if (saveFolder != null)
			b.putString("defaultDirectory", saveFolder);

		replaceWithFragment(new CreateFileFragment(), b);
	}

	/**
	 * Null dismisses the dialog, the first non-null value creates it with the progress serialized
	 * into its arguments, and later values update it in place.
	 */
	public void setProgress(BaseViewModel.Progress progress)
	{
		final FragmentManager fm = getSupportFragmentManager();

		// Update progress dialog.
		if (progressDialog == null)
			progressDialog = (ProgressDialogFragment)fm.findFragmentByTag("PROGRESS_DIALOG");

		if (progress == null)
		{
			// Dismiss dialog (if it exists)
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		else if (progressDialog == null)
		{
			Bundle b = new Bundle();
			b.putSerializable("progress_data", progress);
			progressDialog = new ProgressDialogFragment();
			progressDialog.setArguments(b);
			progressDialog.show(fm, "PROGRESS_DIALOG"); // DialogFragment.show() will take care of adding the fragment in a transaction

		}
		else
		{
			progressDialog.updateProgress(progress);
		}
	}

	/**
	 * Pops synchronously first so the browser fragment is current again before it receives the
	 * picked path; nothing is delivered if no fragment is tagged BROWSER.
	 */
	public void showDirectory(String path)
	{
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStackImmediate();

		BrowserFragment browser = (BrowserFragment)fm.findFragmentByTag("BROWSER");
		if (browser != null)
			browser.onDirectoryPicked(path);
	}

	public void showSaveFile(String directory, String filename, int pickId)
	{
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStackImmediate();

		BrowserFragment browser = (BrowserFragment)fm.findFragmentByTag("BROWSER");
		if (browser != null)
			browser.onPicked(directory, filename, pickId);
	}

	/**
	 * PermissionHelper callback; browsing starts only if storage permission is also held,
	 * otherwise the request begun by checkStoragePermission takes over.
	 */
	@Override
	public void onPermissionReady()
	{
		if (checkStoragePermission())
			startBrowsing();
	}

	/**
	 * Unlike showDirectory, this pops asynchronously and delivers no result.
	 */
	public void closePicker()
	{
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack();
	}

	public void closeDialog()
	{
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack();
	}

	public void showAboutDialog()
	{
		FragmentManager fm = getSupportFragmentManager();
		AboutDialog f = new AboutDialog();
		f.show(fm, "ABOUT_DIALOG");
	}

	public void openPreferences()
	{
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(getBaseContext(), Preferences.class));
		startActivity(intent);
	}

	/**
	 * Called after each completed listing; re-enables the device list disabled by lockInterface
	 * and closes the drawer.
	 */
	public void unlockAndCloseDrawer()
	{
		final PlacesDrawer drawer = (PlacesDrawer)findViewById(R.id.places);
		if (drawer != null)
			drawer.setEnabled(true);

		final DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		if (drawerLayout != null)
			drawerLayout.closeDrawer(Gravity.START);
	}

	/**
	 * An open drawer takes the back press first, then a BackHandler fragment, which handles it
	 * entirely; only otherwise does the default behaviour run.
	 */
	@Override
	public void onBackPressed()
	{
		final DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START))
		{
			drawerLayout.closeDrawer(Gravity.START);
		}
		else
		{
			Fragment current = getSupportFragmentManager().getPrimaryNavigationFragment();
			if (current != null && current instanceof BackHandler)
			{
				((BackHandler)current).onBack();
			}
			else
			{
				super.onBackPressed();
			}
		}
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.appicon);
		setSupportActionBar(toolbar);

		final DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (drawer.isDrawerOpen(Gravity.START))
					drawer.closeDrawer(Gravity.START);
				else
					drawer.openDrawer(Gravity.START);
			}
		});

		// Recorded before startBrowsing runs, since startBrowsing reads it.
		restoredFromState = savedInstanceState != null;

		if (((PermissionHelper) null).check(this) && checkStoragePermission())
			startBrowsing();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Hides the file-specific items and shows the app-level ones each time the menu is
		// rebuilt, as after invalidateOptionsMenu in showListing.
		new MenuInflater(this).inflate(R.menu.browseroptions, menu);

		menu.findItem(R.id.convert).setVisible(false);
		menu.findItem(R.id.fileinfo).setVisible(false);
		menu.findItem(R.id.discinfo).setVisible(false);
		menu.findItem(R.id.show_storage).setVisible(true);
		menu.findItem(R.id.button_about).setVisible(true);
		menu.findItem(R.id.button_open_preferences).setVisible(true);

		return true;
	}

	/**
	 * Receives taps from the drawer's device list, wired in observeDevices, and hands them to the
	 * current fragment.
	 */
	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long itemId)
	{
		Fragment current = getSupportFragmentManager().getPrimaryNavigationFragment();
		if (current != null && current instanceof AdapterView.OnItemClickListener)
			((AdapterView.OnItemClickListener)current).onItemClick(av, v, position, itemId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.show_storage:
				DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
				if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.START))
					drawerLayout.openDrawer(Gravity.START);
				break;

			case R.id.button_about:
				showAboutDialog();
				return true;

			case R.id.button_open_preferences:
				openPreferences();
				return true;
		}

		return false;
	}

	/**
	 * Only request code 1 is handled. An empty result, as on cancel, counts as denied, and denial
	 * ends the activity once the user confirms the error dialog.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startBrowsing();
				}
				else
				{
					new AlertDialog.Builder(this)
						.setIcon(R.drawable.appicon)
						.setTitle(R.string.error)
						.setMessage(R.string.cannot_continue_without_permission)
						.setPositiveButton(R.string.okay_button, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								CynoLorLauncherActivity.this.finish();
							}
						})
						.create()
						.show();
				}
				return;
			}
		}
	}

	/**
	 * dismissAllowingStateLoss is used because state may already be saved at this point; clearing
	 * the field makes the next setProgress look the dialog up again or create it anew.
	 */
	public void onStop()
	{
		FragmentManager fm = getSupportFragmentManager();

		progressDialog = (ProgressDialogFragment)fm.findFragmentByTag("PROGRESS_DIALOG");
		if (progressDialog != null)
		{
			Log.d("LauncherActivity", "Dismissing progress dialog (onDestroy)");
			progressDialog.dismissAllowingStateLoss();
			progressDialog = null;
		}

		super.onStop();
	}

	/**
	 * Called by the browser fragment while busy; only the places list inside the drawer is
	 * disabled.
	 */
	public void lockInterface()
	{
		Log.d("LauncherActivity", "Lock interface");
		// Disable drawer
		final PlacesDrawer drawer = (PlacesDrawer)findViewById(R.id.places);
		if (drawer != null)
			drawer.setEnabled(false);
	}

	public void unlockInterface()
	{
		Log.d("LauncherActivity", "Unlock interface");

		// Enable drawer
		final PlacesDrawer drawer = (PlacesDrawer)findViewById(R.id.places);
		if (drawer != null)
			drawer.setEnabled(true);
	}
}
