/*
 * Converts a CD image into a plain ISO file on a background thread, showing a progress dialog and
 * ending with an alert. Callers set the source with setSourceImage and the destination with
 * setTargetFile before execute; with no target, no dialog appears and the background step returns
 * at once. The background thread opens or reuses a CDImageFile, rejects audio and already-cooked
 * tracks, then copies the image stream to the target while publishing progress codes that
 * onProgressUpdate applies to the dialog on the UI thread. The success and errorMessage fields
 * carry the outcome to onPostExecute, while onCancelled reports a cancel.
 */
package se.syrevio.cynolor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import se.syrevio.utils.io.AbstractFile;
import se.syrevio.utils.io.CDImageFile;
import se.syrevio.utils.io.CDTrackInfo;

public class ConvertToIsoAsyncTask extends AsyncTask<Void, Integer, Void> {

	private AbstractFile fileToConvert = null;
	private File targetFile = null;
	private Context context;
	private ProgressDialog pDialog;
	private boolean success = false;
	/**
	 * Set on the background thread just before PROGRESS_UPDATEMSG is published, then read by
	 * onProgressUpdate on the UI thread.
	 */
	private CharSequence progressMessage;
	private CharSequence errorMessage = null;
	
	/**
	 * Codes passed as the first progress value; only PROGRESS_UPDATEPRIMARY carries a second
	 * value, the percentage done.
	 */
	private static final int PROGRESS_UPDATEMSG		= 1;
	private static final int PROGRESS_SETPRIMARYMAX	= 2;
	private static final int PROGRESS_UPDATEPRIMARY	= 4;
	
	public ConvertToIsoAsyncTask(Context context){
		super();
		this.context = context;
	}
	
	protected void onPreExecute(){
		if (targetFile != null){
			pDialog = new ProgressDialog(context);
			pDialog.setTitle(R.string.converting);
			pDialog.setMessage(context.getText(R.string.analyzing_image));
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Stays indeterminate during analysis until writeToIso publishes
			// PROGRESS_SETPRIMARYMAX.
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.setCanceledOnTouchOutside(false);

			// Turn off menu via search key
			pDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

					// Consumes the first search key press so it does not act while the dialog is
					// up; other keys get default handling.
					if(keyCode == KeyEvent.KEYCODE_SEARCH
							&& 	event.getRepeatCount() == 0)
					{
						return true;
					}
					return false;
				}
			});

			pDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, 
					context.getResources().getText(R.string.cancel_button), 
					new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancel(true);
				}
			});
			pDialog.show();

			// The button exists only after show(). Replacing its view listener keeps the dialog
			// open on click, so the title can switch to canceling while the copy loop notices the
			// cancel.
			final Button cancelButton = pDialog.getButton(ProgressDialog.BUTTON_NEGATIVE);
			if (cancelButton != null)
			{
				cancelButton.setOnClickListener(new Button.OnClickListener(){

					@Override
					public void onClick(View v) {
						cancel(true);
						cancelButton.setClickable(false);
						cancelButton.setEnabled(false);
						pDialog.setTitle(R.string.canceling);
					}
				});
			}
		}

	}
	
	@Override
	protected Void doInBackground(Void... params) {

		if (targetFile == null)
			return null;
		
		CDImageFile convertedImage = null;
		try {
			// A null result means the image was rejected and errorMessage is set, so nothing is
			// written and success stays false.
			convertedImage = openAndCheckFormat(fileToConvert);
			if (convertedImage != null){
				writeToIso(convertedImage);
			}
		}
		catch(Throwable ex){
			// General errors like IOException, OutOfMemoryError etc...
			errorMessage = ex.getMessage();
			success = false;
		}
		
		return null;
	}

	
	private CDImageFile openAndCheckFormat(AbstractFile fileToOpen){
		// The source is reused only if its class is exactly CDImageFile; otherwise it is opened,
		// and an IOException leaves image null with its message kept.
		CDImageFile image = null;
		// Check if we have an already opened image
		// This should then be the image we passed in.
		if (fileToConvert.getClass().equals(CDImageFile.class))
			image = (CDImageFile) fileToConvert;
		else{
			try {
				image = new CDImageFile(fileToConvert);
			}
			catch (IOException e) {
				errorMessage = e.getMessage();
				image = null;
			} 
		}

		// Check what kind of image this is      	
		if (image == null){
			image = null;
		}
		else {
			CDTrackInfo track = image.getTrackInfo();

			if (track == null) {
				errorMessage = context.getText(R.string.failed_to_recognize_file);
				return null;
			}

			// M0 and the cooked modes return null with a message; UNKNOWN sets a message but still
			// returns the image, so the copy is tried; other modes pass through unchanged.
			switch (track.mode){
			case M0:
				image = null;
				errorMessage = context.getText(R.string.image_is_audio);
				break;

			case M1COOKED:
			case M2COOKED:
				image = null;
				errorMessage = context.getText(R.string.image_already_iso);
				break;

			case UNKNOWN:
				errorMessage = context.getText(R.string.failed_to_recognize_file);
				break;

			default:
				break;
			}
		}

		return image;
	}

	private void writeToIso(CDImageFile image)
	throws 	IOException
	{		
		InputStream is = null;
		BufferedOutputStream os = null;

		try {
			// Switch to a determinate progress bar.
			publishProgress(PROGRESS_SETPRIMARYMAX);
			progressMessage = context.getText(R.string.writingisoto)
			+ " "
			+ targetFile.getName();
			publishProgress(PROGRESS_UPDATEMSG);

			@SuppressWarnings("unused")
			int read = 0;
			// Get what we think is the size of the track
			long sizeInFile = image.getTrackInfo().sizeInFile; 

			// If the track size is unknown, use the size of the image instead.
			if (sizeInFile < 0 || sizeInFile == 9999999)
				sizeInFile = image.length();
			if (sizeInFile <= 0)
				throw new IOException("Size is 0.");
			if (sizeInFile == 0)
				sizeInFile = 1;
			// Progress is bytes written times 100 / size; with 4194304 of 8388608 bytes written
			// this gives 50.
			final float percentage = 100f / sizeInFile;
			int nextShowProgress = 0;
			long bytesWritten = 0;
			final int SHOW_UPDATE_THRESHOLD = 500;
			is = image.openInputStream();           	
			os = new BufferedOutputStream(new FileOutputStream(targetFile), 8192);
			byte[] buffer = new byte[8192];
			// Write the file

			while ((read = is.read(buffer, 0, buffer.length)) != -1){
				os.write(buffer, 0 , read);
				bytesWritten += read;

				// Because of the post-increment, an update goes out on every 501st read, up to
				// about 4 MB with 8192-byte reads; cancellation is checked only then.
				if (nextShowProgress++ == SHOW_UPDATE_THRESHOLD)
				{
					publishProgress(PROGRESS_UPDATEPRIMARY, (int)(bytesWritten*percentage));
					nextShowProgress = 0;
					if (isCancelled())
						break;
				}
			}
			// Closed here, so a failure to write the last buffered bytes is reported as an error.
			os.close();
			// Also set when the loop stopped on cancel; AsyncTask then calls onCancelled instead
			// of onPostExecute.
			success = true;
		}
		catch(IOException e){
			errorMessage = e.getMessage();
		}
		finally {
			// Closes streams left open when an exception skipped the earlier close; close errors
			// here are ignored.
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			}
			catch (IOException closeException) {}
		}

	}

	protected void onProgressUpdate(Integer... progress) {
		// Runs on the UI thread; progress[0] selects which dialog change to make.
		switch (progress[0]){
		case PROGRESS_UPDATEMSG:
			pDialog.setMessage(progressMessage);
			break;

		case PROGRESS_SETPRIMARYMAX:
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			break;

		case PROGRESS_UPDATEPRIMARY:
			pDialog.setProgress(progress[1]);
			break;
		}
	}

	/**
	 * Runs only when not cancelled; a stored errorMessage takes precedence over the generic
	 * failure text.
	 */
	protected void onPostExecute(Void result){
		if (pDialog != null){
			pDialog.dismiss();
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		if (success){
			alert.setTitle(R.string.conversion_complete);
			alert.setMessage(context.getText(R.string.wrote)
					+ " "
					+ targetFile.getName()
			);
		}
		else {
			alert.setTitle(R.string.error);
			if (errorMessage != null)
				alert.setMessage(errorMessage);
			else
				alert.setMessage(R.string.conversion_failed);     	
		}
		alert.setPositiveButton(R.string.okay_button, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();

	}

	/**
	 * Called after cancel(true) in place of onPostExecute, so the user sees the cancel notice
	 * rather than a result.
	 */
	protected void onCancelled(){
		if (pDialog != null)
			pDialog.dismiss();

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.conversion_failed);
		alert.setMessage(R.string.conversion_canceled);
		alert.setPositiveButton(R.string.okay_button, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	/**
	 * Must be set before execute; a source that is not exactly a CDImageFile is opened on the
	 * background thread.
	 */
	public void setSourceImage(AbstractFile image) {
		this.fileToConvert = image;		
	}

	public void setTargetFile(File targetFile) {
		this.targetFile = targetFile;
	}
}
