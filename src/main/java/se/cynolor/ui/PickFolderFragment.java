package se.cynolor.ui;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import se.syrevio.cynolor.R;

/**
 * A fragment used to select a folder.
 */
public class PickFolderFragment extends BaseBrowserFragment {

    /**
     * Return the currently browsed folder to the activity.
     */
    private void selectCurrentFolder() {
        CynoLorLauncherActivity activity = (CynoLorLauncherActivity)getActivity();
        if (activity!= null && viewModel != null) {
            activity.showDirectory(viewModel.getCurrentFolder().getPath());
        }
    }

    @Override
    protected void updateButtons() {
        // Show the folder buttons only for a folder that can be written.
        int visibility = View.GONE;
        // Elsewhere both buttons are hidden, so selectCurrentFolder runs only while a writable
        // folder is shown.
        if (viewModel.getCurrentFolder().canWrite()) {
            visibility = View.VISIBLE;
        }
        selectDirectoryButton.setVisibility(visibility);
        newFolderButton.setVisibility(visibility);
        showFolder(viewModel.getCurrentFolder());
    }

    @Override
    public void onBack() {
        CynoLorLauncherActivity activity = (CynoLorLauncherActivity)getActivity();

        if (activity == null || viewModel == null) {
            return;
        }
        // Back climbs one folder. Only when goBack has nowhere left to go is the picker closed.
        if (viewModel.goBack()) {
            // Went to the parent folder
        } else {
            // Nothing left to go back to
            activity.closePicker();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == selectDirectoryButton) {
            selectCurrentFolder();
        } else {
            // Other clicks, such as the new-folder button, go to the base class.
            super.onClick(view);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuItem browseItem = menu.findItem(R.id.browse);
        MenuItem convertMenuItem = menu.findItem(R.id.convert);
        // Browse and convert are hidden while picking a folder. Both items must exist before
        // either is hidden.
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
            getActivity().setTitle(R.string.pick_folder);
        }
    }
}
