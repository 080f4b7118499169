/*
 * Builds the sorted list entries for the directory set by setRoot off the UI thread, then reports
 * to IsoBrowserActivity.finalizeBrowseTo. Children are wrapped as AbstractFileListEntry and sorted
 * with FileArrayAdapter.DefaultFileComparator. A non-selectable ".." entry goes on top when a
 * parent exists. A two-second Timer publishes progress so that a spinner appears only for slow
 * listings, and both the finish path and the cancel path cancel the timer and dismiss any dialog
 * before calling back. The success flag and error message are kept in fields for the activity to
 * read.
 */
package se.syrevio.cynolor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import se.syrevio.utils.io.AbstractFile;

public class UpdateFileListAsyncTask extends AsyncTask<Void, Integer, Void> {

	/**
	 * Filled by doInBackground and handed out directly by getListEntries, so read it only after
	 * the callback.
	 */
	private ArrayList<AbstractFileListEntry> listEntries;
	/**
	 * Must be set before execute, because doInBackground and showDialog both dereference it.
	 */
	private AbstractFile root;
	private boolean success = false;
	private Context context;
	/**
	 * The listing never uses this; it is stored for the caller and is -1 when never set.
	 */
	private int scrollPosition = -1;
	/**
	 * Package-private; stays null on success and is set from the failure path otherwise.
	 */
	String errorMessage = null;
	private ProgressDialog pDialog = null;
	private Timer showDelayTimer;

	private final static int PROGRESS_SHOW = 1;

	public UpdateFileListAsyncTask(Context context) {
		this.context = context;
		this.listEntries = new ArrayList<AbstractFileListEntry>();
	}

	/**
	 * context is also cast to IsoBrowserActivity on completion, so it must be that activity.
	 */
	private void showDialog() {
		pDialog = new ProgressDialog(context);
		pDialog.setTitle(R.string.loading_folder);
		pDialog.setMessage(context.getText(R.string.loading) + " "
				+ root.getName() + "...");
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setIndeterminate(true);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);

		/* Consume all SEARCH key presses to make sure
		 * the browsers search dialog is not opened. */
		pDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode,
	                KeyEvent event) {
	            return ( (keyCode == KeyEvent.KEYCODE_SEARCH) )
	                   && event.getRepeatCount() == 0;
	        }
	    });
		pDialog.show();
	}

	class DialogShowDelayTask extends TimerTask {
		@Override
		public void run() {
			publishProgress(PROGRESS_SHOW);
		}
	}

	@Override
	protected void onPreExecute() {
		showDelayTimer = new Timer();
		// The delay is in milliseconds before the spinner may appear.
		showDelayTimer.schedule(new DialogShowDelayTask(), 2000);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// A null root, or a null array from listFiles, throws NullPointerException here, which
			// is caught below with a fixed message.
			for (final AbstractFile f : root.listFiles()) {
				listEntries.add(new AbstractFileListEntry(f));
			}
			// Sorting happens before the parent entry is added, so the comparator never moves
			// "..", which stays at index 0.
			Collections.sort(listEntries, new FileArrayAdapter.DefaultFileComparator());

			final AbstractFile parent = root.getParentFile();
			if (parent != null) {
				final AbstractFileListEntry parentEntry =
					new AbstractFileListEntry(parent);

				// Setup the back button for the listview
				parentEntry.setDisplayName("..");
				parentEntry.setSelectable(false);
				parentEntry.setCustomIconRes(R.drawable.prev_folder);
				parentEntry.markAsBackEntry(true);

				listEntries.add(0, parentEntry);
			}

			success = true;
		} catch (NullPointerException e) {
			errorMessage = "Failed to load the list of files.";
			success = false;
		} catch (IOException e) {
			// getMessage can return null, so errorMessage may stay null even when success is
			// false.
			errorMessage = e.getMessage();
			success = false;
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		switch (values[0]) {
		case PROGRESS_SHOW:
			// A delay tick that fired as the listing ended must not open a dialog nothing dismisses.
			if (getStatus() != Status.FINISHED)
				showDialog();
			break;
		}
	}

	@Override
	protected void onCancelled() {
		showDelayTimer.cancel();
		if (pDialog != null) {
			pDialog.dismiss();
		}
		((IsoBrowserActivity) context).finalizeBrowseTo(false, this);
	}

	@Override
	protected void onPostExecute(Void result) {
		showDelayTimer.cancel();
		if (pDialog != null) {
			pDialog.dismiss();
		}
		((IsoBrowserActivity) context).finalizeBrowseTo(success, this);
	}

	public void setRoot(AbstractFile root) {
		this.root = root;
	}

	public AbstractFile getRoot() {
		return this.root;
	}

	public ArrayList<AbstractFileListEntry> getListEntries() {
		return this.listEntries;
	}

	public void setScrollPosition(int scrollPosition) {
		this.scrollPosition = scrollPosition;
	}

	public int getScrollPosition() {
		return this.scrollPosition;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}
}
