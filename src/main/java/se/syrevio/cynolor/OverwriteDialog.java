/*
 * Asks the user whether an existing file may be replaced while a worker thread waits for the
 * answer. shouldOverwrite posts a message that shows the dialog on the handler's thread, then
 * blocks on a one-permit semaphore that the OK button releases. The choice lands in three flags,
 * and the two "all" flags answer later calls without asking until resetState clears them.
 */
package se.syrevio.cynolor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.Semaphore;

public class OverwriteDialog {

	private static final int SHOW_DIALOG = 291;

	/**
	 * Holds one permit between calls: shouldOverwrite drains it, waits for OK to release one, then
	 * gives that one back.
	 */
	private Semaphore overwriteSemaphore = new Semaphore(1);
	private boolean overwriteAll = false;
	private boolean overwriteOnce = false;
	private boolean skipAll = false;
	private String currentFilename = "";

	/**
	 * A Handler built without a looper binds to the thread that creates this object, so that
	 * thread needs a looper and is the one that runs showOverwriteDialog.
	 */
	private final DlgHandler dlgHandler = new DlgHandler();

	private final Context context;

	public OverwriteDialog(Context context) {
		this.context = context;
	}

	public void setCurrentFileName(String filename) {
		this.currentFilename = filename;
	}

	private void showOverwriteDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		Resources res = context.getResources();

		alert.setTitle(currentFilename + ":" + res.getText(R.string.file_exists));
		alert.setCancelable(false);

		// The order matters, because the click listener maps indices 0 to 3 to these choices by
		// position.
		CharSequence[] choices = new CharSequence[4];
		{
			choices[0] = res.getText(R.string.skip);
			choices[1] = res.getText(R.string.skip_all);
			choices[2] = res.getText(R.string.overwrite);
			choices[3] = res.getText(R.string.overwrite_all);
		}

		// Picking a row only sets flags; nothing is decided until OK releases the semaphore. Row 0
		// (skip) is preselected.
		alert.setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					overwriteOnce = false;
					overwriteAll = false;
					skipAll = false;
					break;
				case 1:
					overwriteOnce = false;
					overwriteAll = false;
					skipAll = true;
					break;
				case 2:
					overwriteOnce = true;
					overwriteAll = false;
					skipAll = false;
					break;
				case 3:
					overwriteOnce = true;
					overwriteAll = true;
					skipAll = false;
					break;
				}
			}
		});
		alert.setPositiveButton(R.string.okay_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				overwriteSemaphore.release();
			}
		});
		alert.show();
	}

	/**
	 * Blocks the calling thread until OK is pressed, so it must not run on the handler's thread,
	 * which has to show the dialog. Example: with neither "all" flag set, if the user presses OK
	 * on the preselected first row, overwriteOnce stays false from the reset below and the file is
	 * skipped.
	 */
	boolean shouldOverwrite() {
		boolean overwriteDecision = false;
		overwriteOnce = false;

		if (overwriteAll) {
			overwriteDecision = true;
		} else if (!skipAll) {
			try {
				// Clears any leftover permit so that the acquire below really waits for this
				// dialog's OK.
				overwriteSemaphore.drainPermits();
				dlgHandler.sendEmptyMessage(SHOW_DIALOG);
				this.overwriteSemaphore.acquire();
				// Returns the permit so the count is one again for the next call and for
				// resetState's check.
				this.overwriteSemaphore.release();
			} catch (InterruptedException e) {
				/* Treat this as a single skip and make sure
				 * no other files are overwritten
				 * until the user makes a choice. */
				overwriteAll = false;
				skipAll = false;
				overwriteOnce = false;
			}

			overwriteDecision = overwriteOnce;
		}

		return overwriteDecision;
	}

	public void resetState() {
		/* Forget the choices made for earlier files. */
		this.skipAll = false;
		this.overwriteAll = false;
		this.overwriteOnce = false;

		// The check only logs; it does not restore the permit count.
		if (this.overwriteSemaphore.availablePermits() != 1) {
			System.out.println("AVAILABLE PERMITS NOT ONE");
		}
	}

	/**
	 * handleMessage ignores every code other than SHOW_DIALOG.
	 */
	private class DlgHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DIALOG:
				showOverwriteDialog();
			}
		}
	}
}
