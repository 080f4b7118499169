/*
 * Asks for a file name in the browsed folder and passes the folder path, the name and
 * viewModel.pickId to the activity's showSaveFile. The name field and the create button appear
 * only in a writable folder. A name with no dot gets the default extension, and an existing file
 * needs confirmation before the save goes ahead. Back climbs to the parent folder, and at the top
 * level it closes the dialog.
 */
package se.cynolor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import java.io.File;

import se.syrevio.cynolor.R;

public class CreateFileFragment extends BaseBrowserFragment {

    private void onCreateFileClicked() {
        // Checks run in order: empty name, extension, writability, then existence. resId holds the
        // first failure, and 0 means no error.
        String filename = filenameEdit.getText().toString();
        int resId = 0;

        if (filename.equals("")) {
            resId = R.string.invalid_filename;
        } else {
            // Append default extension if needed
            if (viewModel.defaultFileExtension != null && filename.lastIndexOf(".") == -1) {
                // For example, with a default of ".txt", "notes" becomes "notes.txt". "my.notes"
                // stays as it is, because any dot counts as an extension.
                filename += viewModel.defaultFileExtension;
            }
            if (!viewModel.getCurrentFolder().canWrite()) {
                resId = R.string.directory_is_readonly;
            } else {
                // Check if file exists
                final File file = new File(viewModel.getCurrentFolder().getPath(), filename);
                if (!file.exists()) {
                    createFile(filename);
                } else {
                    // A final copy is needed because the anonymous listener cannot capture
                    // filename, which is reassigned above.
                    final String name = filename;
                    // Confirm overwrite
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    alert.setTitle(R.string.file_exists);
                    alert.setMessage(getString(R.string.overwrite) + " " + file.getName() + "?");

                    alert.setPositiveButton(R.string.overwrite, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            createFile(name);
                        }
                    });

                    // Cancel does nothing, so the name field keeps its text for another try.
                    alert.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });
                    alert.show();
                }
            }
        }
        if (resId != 0) {
            // An error occurred, display dialog with the error description.
            showResourceDialog (resId, resId);
        }
    }

	/**
	 * pickId is passed to the activity along with the folder path and file name.
	 */
	private void createFile(String filename) {
        // The overwrite dialog calls this later, when the fragment may be detached, so a null
        // activity or view model makes it do nothing.
        CynoLorLauncherActivity activity = (CynoLorLauncherActivity)getActivity();
        if (activity != null && viewModel != null) {
            activity.showSaveFile(viewModel.getCurrentFolder().getPath(), filename, viewModel.pickId);
        }
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the label on the select button to "create file".
        selectDirectoryButton.setText(R.string.create_file);
    }

    @Override
    protected void updateButtons() {
        // Show the buttons and the file name field only for a folder that can be written.
        int visibility = View.GONE;
        if (viewModel.getCurrentFolder().canWrite()) {
            visibility = View.VISIBLE;
        }
        selectDirectoryButton.setVisibility(visibility);
        newFolderButton.setVisibility(visibility);
        filenameEdit.setVisibility(visibility);
        showFolder(viewModel.getCurrentFolder());
    }

    @Override
    public void onBack() {
        CynoLorLauncherActivity activity = (CynoLorLauncherActivity)getActivity();

        if (activity == null || viewModel == null) {
            return;
        }
        // goBack is false when there is no parent left, and only then does the dialog close.
        if (viewModel.goBack()) {
            // Went to the parent folder
        } else {
            // Nothing left to go back to
            activity.closeDialog();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == selectDirectoryButton) {
            // Handle the "Create file" button click.
            onCreateFileClicked();
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuItem browseItem = menu.findItem(R.id.browse);
        MenuItem convertMenuItem = menu.findItem(R.id.convert);
        // Browse and convert are hidden together, and only when the menu has both items.
        if (browseItem != null && convertMenuItem != null) {
            browseItem.setVisible(false);
            convertMenuItem.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set the title of the action bar
        if (getActivity() != null) {
            getActivity().setTitle(R.string.select_filename);
        }
    }
}
