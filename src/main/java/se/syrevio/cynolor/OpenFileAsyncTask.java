/*
 * Opens a file in the background as a browsable AbstractFile, choosing the handler from the
 * filename's suffix. Cooked images and non-audio raw CD images are parsed as ISO9660 and yield
 * their root directory; with openCdImage off, raw images are returned unparsed. Zip archives are
 * wrapped, and other names are not opened at all. onPreExecute starts a two-second timer whose
 * tick goes through publishProgress, so a spinner appears on the UI thread only for slow opens.
 * Failures are stored rather than thrown, and onPostExecute and onCancelled both dismiss the
 * dialog and pass the result and this task to IsoBrowserActivity.onAbstractFileOpened, which reads
 * the flags through the getters.
 */
package se.syrevio.cynolor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import se.syrevio.utils.ISO9660.ISO9660;
import se.syrevio.utils.Useful;
import se.syrevio.utils.io.AbstractFile;
import se.syrevio.utils.io.CDImageFile;
import se.syrevio.utils.io.CDTrackInfo;
import se.syrevio.utils.io.ZipArchiveFile;

public class OpenFileAsyncTask extends AsyncTask<AbstractFile, Integer, AbstractFile> {

	/**
	 * Serves as the dialog context, the source of strings and the receiver of the result callback.
	 */
	private IsoBrowserActivity isoBrowserInstance = null;

	/** Open CD Image files as ISO files. */
	private boolean openCdImage = true;

	/**
	 * Set when the name matches no supported suffix, so a null result can be told apart from a
	 * failed open through didNotEvenTry.
	 */
	private boolean didNotEvenTry = false;

	private ProgressDialog pDialog = null;

	/**
	 * Created in onPreExecute; dismissDialog cancels it so that a tick still pending cannot post
	 * after the task ends.
	 */
	private Timer showDelayTimer;

	private final static int PROGRESS_SHOW = 1;

	/**
	 * Holds whatever doInBackground caught, including Errors, since it catches Throwable; stays
	 * null when the open succeeded or was not attempted.
	 */
	private Throwable catchedException;

	private AbstractFile didNotTryFile = null;

	/**
	 * The task never uses this itself; it travels to the activity along with scrollPosition.
	 */
	private boolean addToHistory;

	private int scrollPosition;

	public OpenFileAsyncTask(IsoBrowserActivity context, boolean addToHistory, int scrollPosition) {
		this.isoBrowserInstance = context;
		this.addToHistory = addToHistory;
		this.scrollPosition = scrollPosition;
	}

	/**
	 * The spinner cannot be cancelled by the user, so only dismissDialog closes it.
	 */
	private void showDialog() {
		pDialog = new ProgressDialog(isoBrowserInstance);
		pDialog.setTitle(R.string.opening_file);
		pDialog.setMessage(isoBrowserInstance.getText(R.string.loading) + "...");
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
	            // Returning true consumes the key event, and only a SEARCH press with repeat count
	            // 0 returns true.
	            return ( (keyCode == KeyEvent.KEYCODE_SEARCH) )
	                   && event.getRepeatCount() == 0;
	        }
	    });

		pDialog.show();
	}

	private void dismissDialog() {
		// Cancelling first stops a tick that has not fired yet; pDialog is still null when the
		// open finished within the delay, because the dialog was never built.
		this.showDelayTimer.cancel();
		if (pDialog != null) {
			pDialog.dismiss();
		}
	}

	/**
	 * Runs on the Timer's own thread; publishProgress hands the request to onProgressUpdate on the
	 * UI thread, where a dialog may be shown.
	 */
	class DialogShowDelayTask extends TimerTask {
		@Override
		public void run() {
			publishProgress(PROGRESS_SHOW);
		}
	}

	@Override
	protected void onPreExecute() {
		showDelayTimer = new Timer();
		// The delay is in milliseconds, so an open that takes under two seconds finishes without
		// any dialog.
		showDelayTimer.schedule(new DialogShowDelayTask(), 2000);
	}

	@Override
	protected AbstractFile doInBackground(AbstractFile... params) {
		// Only the first argument is opened, so the caller must pass at least one file.
		AbstractFile fileToOpen = params[0];
		AbstractFile openedFile = null;
		try {
			openedFile = openSupportedFile(fileToOpen, openCdImage);
		} catch (Throwable e) {
			e.printStackTrace();
			this.catchedException = e;
		}
		return openedFile;
	}

	/**
	 * Parses the file as an ISO9660 volume and returns its root directory, turning a missing root
	 * into a user-facing load error.
	 */
	private AbstractFile openIsoFile(AbstractFile isoFile)
			throws IsoBrowserActivity.IsoBrowserException, FileNotFoundException,
			IOException, ISO9660.ISO9660Exception {
		AbstractFile openedFile = null;
		ISO9660 iso = new ISO9660(isoFile);
		if (iso != null) {
			openedFile = iso.getRootDirectory();
		}
		if (iso == null || openedFile == null) {
			throw new IsoBrowserActivity.IsoBrowserException(isoBrowserInstance,
					R.string.file_load_error,
					R.string.failed_to_open_image);
		}
		return openedFile;
	}

	private AbstractFile openSupportedFile(AbstractFile file,
			boolean openCdImage) throws IsoBrowserActivity.IsoBrowserException,
			FileNotFoundException, IOException, ISO9660.ISO9660Exception {
		AbstractFile openedFile = null;

		// The suffix checks are tried in order, so a name that matches several lists takes the
		// first branch.
		final String filename = file.getName();

		// Cooked ISO Images
		if (Useful.iEndsWithOneOf(filename,
								  IsoBrowserActivity.cookedImageFileTypes)) {
			openedFile = openIsoFile(file);

		// CD Images
		} else if (Useful.iEndsWithOneOf(filename,
										 IsoBrowserActivity.rawImageFiletypes)) {
			CDImageFile imageFile;
			try {
				imageFile = new CDImageFile(file);
			} catch (IOException e) {
				throw new IsoBrowserActivity.IsoBrowserException(isoBrowserInstance,
						R.string.file_load_error,
						R.string.failed_to_open_image, e);
			}

			// Could not read image file
			CDTrackInfo trackInfo = imageFile.getTrackInfo();
			if (trackInfo == null) {
				throw new IsoBrowserActivity.IsoBrowserException(isoBrowserInstance,
						R.string.file_load_error,
						R.string.failed_to_recognize_file);
			}

			// Mode M0 raises image_is_audio. Any other mode is parsed as ISO when openCdImage is
			// true; otherwise the CDImageFile itself is the result.
			switch (trackInfo.mode) {
			// We cannot do much with audio
			case M0:
				throw new IsoBrowserActivity.IsoBrowserException(isoBrowserInstance,
						R.string.file_load_error,
						R.string.image_is_audio);
			default:
				if (openCdImage) {
					openedFile = openIsoFile(imageFile);
				} else {
					openedFile = imageFile;
				}
				break;
			}

		// Zip Archives
		} else if (Useful.iEndsWithOneOf(filename, IsoBrowserActivity.zipFileTypes)) {
			try {
				openedFile = new ZipArchiveFile(file);
			} catch (IOException e) {
				throw new IsoBrowserActivity.IsoBrowserException(R.string.file_load_error, R.string.failed_to_perform_action, e);
			}

		} else {
			// Unsupported names raise no exception and return null; the caller separates this from
			// a failure with didNotEvenTry and getDidNotTryFile.
			didNotEvenTry = true;
			didNotTryFile = file;
		}

		return openedFile;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// PROGRESS_SHOW is the only value published, and only the delay timer publishes it.
		switch (values[0]) {
		case PROGRESS_SHOW:
			showDialog();
			break;
		}
	}

	@Override
	protected void onPostExecute(AbstractFile result) {
		dismissDialog();
		// result is null after a caught failure or an unsupported name; the task is passed along
		// so the activity can read the exception and the flags.
		this.isoBrowserInstance.onAbstractFileOpened(result, this);
	}

	@Override
	protected void onCancelled() {
		dismissDialog();

		// Cancellation is reported as a null result through the same callback as a finished open.
		this.isoBrowserInstance.onAbstractFileOpened(null, this);
	}

	public boolean shouldAddToHistory() {
		return this.addToHistory;
	}

	public Throwable getCatchedException() {
		return catchedException;
	}

	/**
	 * doInBackground reads this value, so it must be set before execute to take effect.
	 */
	public void setOpenCdImage(boolean openCdImage) {
		this.openCdImage = openCdImage;
	}

	public boolean didNotEvenTry() {
		return this.didNotEvenTry;
	}

	public AbstractFile getDidNotTryFile() {
		return this.didNotTryFile;
	}

	public int getScrollPosition() {
		return this.scrollPosition;
	}
}
