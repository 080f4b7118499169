package se.syrevio.cynolor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;

import java.util.concurrent.Semaphore;

/**
 * Shows a dialog for the user to input error handling actions 
 * when an error occurs, such as a failed transaction.
 */
public class ErrorDialog {
	private static final int ERRORDLG_SHOW = 1;
	/**
	 * Starts with one permit. shouldContinue takes it, then blocks on a second acquire until a
	 * dialog button releases it, then gives it back so the next call starts with one again.
	 */
	private Semaphore waitSemaphore = new Semaphore(1);
	private Context context;
	private Handler showDialogHandler;
	
	/**
	 * Written on the UI thread and read by the waiting thread. The semaphore release and acquire
	 * order these accesses.
	 */
	boolean shouldContinueAll = false;
	boolean shouldContinueOnce = false;

	private CharSequence title = null;
	private CharSequence message = null;

	/**
	 * Initializes a new instance of the ErrorDialog
	 * @param context	The context to display the dialog in.
	 */
	public ErrorDialog(Context context){
		this.context = context;
		
		// A Handler created without a Looper binds to the constructing thread's looper, so
		// construct this on the UI thread.
		this.showDialogHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what){
				case ERRORDLG_SHOW:
					showDialog();
					break;
				}

			}
		};
	}

	private void showDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setMessage(message);

		final CheckBox skipAllCheckBox = new CheckBox(context);
		skipAllCheckBox.setText(R.string.skip_all);
		alert.setView(skipAllCheckBox);
		// Only the buttons release the semaphore. Letting back dismiss the dialog would leave the
		// caller blocked.
		alert.setCancelable(false);
		alert.setPositiveButton(R.string.skip,
			new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					shouldContinueOnce = true;
					// If we've selected to continue always.
					if (skipAllCheckBox.isChecked()){
						shouldContinueAll = true;
					}
					else
						shouldContinueAll = false;
					waitSemaphore.release();
				}
			});

		alert.setNegativeButton(R.string.abort,
			new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					shouldContinueOnce = false;
					shouldContinueAll = false;
					waitSemaphore.release();
				}
			});

		alert.show();
	}   
	
	/**
	 * Read user choice after showing dialog.
	 * A call to sleep this thread until the dialog
	 * has been closed occurs as well as if the operation
	 * has been run once before and the user decided Skip All.
	 * @return	If we should skip or abort the current task.
	 */
	public boolean shouldContinue(){
		if (!shouldContinueAll)
		{
			shouldContinueOnce = false;

			try {
				waitSemaphore.acquire();
				showDialogHandler.sendEmptyMessage(ERRORDLG_SHOW);
				waitSemaphore.acquire();
				waitSemaphore.release();
			} catch (InterruptedException e) {
				shouldContinueOnce = false;
			}

			if (!shouldContinueOnce && !shouldContinueAll)
				return false;
		}

		return true;
	}

	/**
	 * Sets the error message text displayed in the dialog.
	 * @param message	Error message, describing the error.
	 */
	public void setMessage(CharSequence message){
		this.message = message;
	}

	/**
	 * Sets the title for the error dialog box.
	 * @param title	Error Dialog title.
	 */
	public void setTitle(CharSequence title){
		this.title = title;
	}
}
