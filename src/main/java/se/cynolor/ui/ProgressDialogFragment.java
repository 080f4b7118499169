/*
 * Shows a horizontal progress dialog for a running job and updates it from BaseViewModel.Progress
 * snapshots. onCreateDialog builds the dialog and reads the first snapshot from the
 * "progress_data" argument. It adds a cancel button when that snapshot has onCancel. Later
 * snapshots go to updateProgress, which does nothing until the dialog exists. The cached title and
 * maximum let it skip setters when those values have not changed.
 */
package se.cynolor.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;

import java.text.NumberFormat;

import se.syrevio.cynolor.BaseViewModel;
import se.syrevio.cynolor.R;

public class ProgressDialogFragment extends DialogFragment
{

    private ProgressDialog progressDialog;
    // True until the percent format has been set.
    private boolean percentFormatPending = true;
    /**
     * -1 makes the first determinate update call setMax.
     */
    private int lastMax = -1;

    /**
     * Starts at 0, so the first update sets the title unless titleRes is also 0.
     */
    private int lastTitleRes;

    public void updateProgress(BaseViewModel.Progress data) {
        if (progressDialog == null) {
            return;
        }
        if (data.titleRes != lastTitleRes) {
            progressDialog.setTitle(data.titleRes);
            lastTitleRes = data.titleRes;
        }
        progressDialog.setMessage(data.message);
        // While indeterminate, the bar shows no counts. Otherwise data.max is
        // the maximum and data.progress the position.
        progressDialog.setIndeterminate(data.indeterminate);

        if (!data.indeterminate) {
            if (percentFormatPending) {
                progressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
                percentFormatPending = false;
            }
            if (lastMax != data.max) {
                progressDialog.setMax(data.max);
                lastMax = data.max;
            }
            progressDialog.setProgress(data.progress);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // Back presses and taps outside do not dismiss the dialog, so the optional cancel button
        // is the only way for the user to end it.
        setCancelable(false);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Both labels start off. The first determinate update turns on the percent label, and the
        // count label stays off.
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(null);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Disable search key
                // Only the first search key press is consumed. Repeats return false and are not
                // handled here.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        BaseViewModel.Progress data = null;
        if (args != null) {
            data = (BaseViewModel.Progress) args.getSerializable("progress_data");
        }
        if (data != null) {
            progressDialog.setTitle(data.titleRes);
            lastTitleRes = data.titleRes;

            // A cancel button is added only when onCancel is supplied, and pressing it runs
            // onCancel.
            if (data.onCancel != null) {

                final Runnable onCancel = data.onCancel;
                progressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel.run();

                    }
                });
            }

            // Apply the saved progress once the dialog has been shown.
            final int progress = data.progress;
            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    ProgressDialog pd = (ProgressDialog) dialog;
                    pd.setProgress(progress);
                }
            });

            // progressDialog is already set, so the message, the indeterminate state and the
            // maximum from the first snapshot are all applied.
            updateProgress(data);
        } else {
            Log.d("pd", "No data");
        }
        return progressDialog;

    }

}
