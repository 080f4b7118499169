/*
 * Browses folders and disc images and starts three kinds of jobs on them: extracting files,
 * converting a disc to ISO and merging a disc's bins into one file. Menu and context actions store
 * a source on the matching job view model and open the activity's file saver through launchPicker.
 * The chosen location comes back to onPicked together with nextAction, which picks the job.
 * Extraction goes through the activity's folder picker, and the chosen path arrives at
 * onDirectoryPicked. Every job first takes the shared busy lock with viewModel.beginBusy, and the
 * job gets a runnable that calls endBusy.
 */
package se.cynolor.ui;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import se.syrevio.util.Util;
import se.syrevio.core.image.AbstractFile;
import se.syrevio.core.image.CdImage;
import se.syrevio.core.image.FileSource;
import se.syrevio.iso.IsoFileEntry;
import se.syrevio.cynolor.BrowserViewModel;
import se.syrevio.cynolor.ConvertToIsoViewModel;
import se.syrevio.cynolor.ExtractFilesViewModel;
import se.syrevio.cynolor.FileEntry;
import se.syrevio.cynolor.MergeBinViewModel;
import se.syrevio.cynolor.R;

public class BrowserFragment extends BaseBrowserFragment {

    /**
     * Created in onCreate. Each of these view models reports its messages, toasts and progress to
     * the observers registered there.
     */
    ExtractFilesViewModel extractViewModel;
    ConvertToIsoViewModel convertViewModel;
    MergeBinViewModel mergeViewModel;

    /**
     * nextAction comes back to onPicked, where 1 converts to ISO and 2 merges bins. The start
     * directory is set only for a writable folder with a non-empty path. Otherwise null is passed.
     */
    private void launchPicker(String defaultName, int nextAction) {
        String startDir = null;

        if (viewModel.getCurrentFolder().canWrite()) {
            // Set the default directory on the file saver dialog to the currently
            // opened file or folder.
            startDir = viewModel.getCurrentFolder().getPath();
            if (startDir == null || startDir.equals("")) {
                startDir = null;
            }
        }
        // getActivity is null once the fragment is detached, and then no saver opens and onPicked
        // is never reached.
        CynoLorLauncherActivity activity = (CynoLorLauncherActivity)getActivity();
        if (activity != null) {
            activity.openFileSaver(startDir, defaultName, nextAction);
        }
    }

    private static final String logger = "BrowserFragment";

    /**
     * Returns a disc only when the current item is an IsoFileEntry backed by a CdImage. Null hides
     * the disc menu items and stops the disc actions.
     */
    private CdImage getSelectedDisc() {
        // Only the current folder is checked, not a long-pressed row, so a disc is found only
        // while browsing inside an ISO entry.
        if (!(viewModel.getCurrentFolder() instanceof IsoFileEntry)) {
            return null;
        }
        AbstractFile backingFile = viewModel.getCurrentFolder().getBackingFile();
        if (backingFile != null) {
            if (!(backingFile instanceof CdImage)) {
                return null;
            }
            return (CdImage) viewModel.getCurrentFolder().getBackingFile();
        } else {
            return null;
        }
    }

    /**
     * Runs before each context action, so the adapter leaves selection mode and the buttons get
     * their normal labels back.
     */
    private void exitSelectionIfActive() {

        // If in selection mode, temporarily exit it
        if (getFileAdapter().isSelectionMode()) {
            clearSelection();
        }
    }

    /**
     * enableSelection notifies the adapter, so every row is redrawn with a checkmark for
     * selectable entries.
     */
    private void enterSelection() {
        extractButton.setText(R.string.button_extract_selected);
        selectButton.setText(R.string.button_deselect_all);
        getFileAdapter().enableSelection();
    }

	/**
	 * updateButtons runs first and resets the labels, but only at volume level. The adapter then
	 * clears each entry's selected flag and turns selection mode off.
	 */
	private void clearSelection() {
        updateButtons();
        getFileAdapter().clearSelection();
	}

	private boolean isSelecting() {
		return getFileAdapter().isSelectionMode();
	}

	/**
	 * Takes the archives of the selected entries at the time of the call. When nothing is selected
	 * the array is empty, and extractItem reports that as no selection.
	 */
	private AbstractFile[] getSelectedItems() {
		return getFileAdapter().getSelectedFiles().toArray(new AbstractFile[0]);
	}

	private String getCurrentPath() { return getCurrentItem().getPath(); }

	/**
	 * Lists the children of the current item's root. Returns null when there is none or listing
	 * fails, and extractItem treats that as an empty selection.
	 */
	private AbstractFile[] getRootChildren() {
        AbstractFile root = getRootItem();
        if (root != null) {
            try {
                return root.listFiles();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		return null;
	}

    private AbstractFile getCurrentItem() {
        return viewModel.getCurrentFolder();
    }

    private AbstractFile getRootItem() {
        return getCurrentItem().getRoot();
    }

    /**
     * A new runnable is made for each job. It is the only path from a started job back to endBusy
     * in this class.
     */
    private Runnable createUnlockRunnable() {
	    return new Runnable() {
            @Override
            public void run() {
                viewModel.endBusy();
            }
        };
    }

	/**
	 * Merging proceeds only when getMergeError is 0. Any other value is the string resource of the
	 * reason, shown under cannot_merge. The name comes from the descriptor file when there is one,
	 * so "Game.cue" gives "Game (Merged).bin".
	 */
	private void mergeDisc(CdImage cdImage) {
	    // Merge the disc into a single .bin file.
        mergeViewModel.source = cdImage;
		// The same int is both the check and the resource id of the reason passed to
		// showResourceDialog.
		int mergeError = cdImage.getMergeError();
		if (mergeError > 0) {
            showResourceDialog(R.string.cannot_merge, mergeError);
            return;
		}
		// Without a descriptor file the image's own base name is used instead.
		AbstractFile descriptorFile = cdImage.getDescriptorFile();
        String defaultName = null;
        if (descriptorFile != null) {
            defaultName = descriptorFile.getBaseName() + " (Merged).bin";
        } else {
            defaultName = cdImage.getBaseName() + " (Merged).bin";
        }

        // Action 2 makes onPicked call mergeBins, and mergeViewModel already holds this image as
        // its source.
        launchPicker(defaultName, 2);

	}

	/**
	 * Accepts a CdImage itself or an item backed by a CdImage. Anything else, including null, gives
	 * null.
	 */
	private CdImage toDisc(AbstractFile archive) {
        if (archive == null) {
            return null;
        }
        if (archive instanceof CdImage) {
            return (CdImage) archive;
        } else {
            AbstractFile backingFile = archive.getBackingFile();
            if (backingFile != null && backingFile instanceof CdImage) {
                return (CdImage) backingFile;
            }
        }
        return null;
    }

    /**
     * The source is stored before the picker opens because onPicked gets only the output location.
     * For example, base name Disc gives the default name Disc.iso.
     */
    private void convertItem(AbstractFile item) {
        convertViewModel.source = item;
        launchPicker(item.getBaseName() + ".iso", 1);
    }

	/**
	 * In selection mode the selected items are extracted along with the current path. Otherwise
	 * every child of the root is extracted and path stays null. The busy lock is taken only when
	 * there is something to extract. If the lock is already held, the request is logged and
	 * dropped.
	 */
	private void extractItem(AbstractFile outputDirectory) {
        AbstractFile[] files;
        String path = null;

        if (isSelecting()) {
            files = getSelectedItems();
            path = getCurrentPath();
        } else {
            files = getRootChildren();
        }
        if (files == null || files.length == 0) {
            Toast.makeText(getActivity(), R.string.no_selection, Toast.LENGTH_SHORT).show();
        } else {
            if (!viewModel.beginBusy()) {
                Log.e(logger, "Failed to lock interface");
                return;
            }
            extractViewModel.extractFiles(outputDirectory, path, files, createUnlockRunnable());
        }
	}

    @Override
    public void onDestroy() {
	    super.onDestroy();
        Log.d(logger, "onDestroy");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        Log.d(logger, "onCreate");
        viewModel.canOpenFiles = true;
        // Obtained with this fragment as scope, so the same instances are returned after a
        // configuration change.
        extractViewModel = ViewModelProviders.of(this).get(ExtractFilesViewModel.class);
        convertViewModel = ViewModelProviders.of(this).get(ConvertToIsoViewModel.class);
        mergeViewModel = ViewModelProviders.of(this).get(MergeBinViewModel.class);

        // The three view models feed the same message, toast and progress observers. With this
        // fragment as lifecycle owner, updates stop once it is destroyed.
        extractViewModel.messageEvents.observe(this, messageObserver());
        extractViewModel.resourceEvents.observe(this, toastObserver());
        extractViewModel.progressLiveData.observe(this, progressObserver());

        convertViewModel.messageEvents.observe(this, messageObserver());
        convertViewModel.resourceEvents.observe(this, toastObserver());
        convertViewModel.progressLiveData.observe(this, progressObserver());

        mergeViewModel.messageEvents.observe(this, messageObserver());
        mergeViewModel.resourceEvents.observe(this, toastObserver());
        mergeViewModel.progressLiveData.observe(this, progressObserver());
    }

    /**
     * Convert shows only for a plain data track, merge only when the files can be merged, and file
     * info only for files. With no current item, the menu is left as it was.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        AbstractFile currentItem = viewModel.getCurrentFolder();
		if (currentItem == null) {
            return;
        }
        boolean isFile = currentItem.isFile();

        boolean convertVisible = false;
        boolean mergeVisible = false;
        boolean discInfoVisible = false;

        // A disc enables disc info. Convert and merge then depend on checks made on the image
        // itself.
        CdImage cdImage = getSelectedDisc();
        if (cdImage != null) {
            discInfoVisible = true;

            if (cdImage.isPlainDataTrack()) {
                convertVisible = true;
            }
            if (cdImage.getMergeError() == 0) {
                mergeVisible = true;
            }
        }

        menu.findItem(R.id.convert).setVisible(convertVisible);
        menu.findItem(R.id.merge_bin).setVisible(mergeVisible);
        // File info follows the current item, not the disc, so it can show outside a disc image.
        menu.findItem(R.id.fileinfo).setVisible(isFile);
        menu.findItem(R.id.discinfo).setVisible(discInfoVisible);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);

        Log.d(logger, "onViewCreated");

        // Both buttons are handled by onClick below, which tells them apart by identity.
        selectButton.setOnClickListener(this);
        extractButton.setOnClickListener(this);

    }

    /**
     * Both strings are checked before the busy lock is taken, so a rejected pick leaves the
     * interface unlocked. For example, an empty file name only shows invalid_filename.
     */
    public void onPicked(String outputDirectory, String outputFileName, int nextAction) {
        if (outputDirectory == null || outputDirectory.equals("")) {
            Toast.makeText(getActivity(), R.string.invalid_directory, Toast.LENGTH_LONG).show();
            return;
        }
        if (outputFileName == null || outputFileName.equals("")) {
            Toast.makeText(getActivity(), R.string.invalid_filename, Toast.LENGTH_LONG).show();
            return;
        }

        File file = new File(outputDirectory, outputFileName);

        // If another job holds the lock, the pick is logged and dropped, and the sources stored
        // earlier stay on the view models.
        if (!viewModel.beginBusy()) {
            Log.e(logger, "Failed to lock interface");
            return;
        }
        switch (nextAction) {
            case 1:
                convertViewModel.convertToIso(file, createUnlockRunnable());
                break;

            case 2:
                mergeViewModel.mergeBins(file, createUnlockRunnable());
                break;

            default:
                // No job starts here to release the lock taken above, so it is released at once.
                viewModel.endBusy();
                Log.d(logger, "Got unexpected pickId" + nextAction);
                break;
        }
    }

    @Override
    public void onChanged(BrowserViewModel.OpenEvent event) {
        // Check if this refers to a disc that should be merged
        if (event == null) {
            return;
        }
        // Every non-null event releases the lock, such as the one taken before openFile in the
        // context merge_bin case.
        viewModel.endBusy();
        // Kind 2 is the value that the context merge_bin action passes to openFile, so only those
        // opens go on to mergeDisc.
        if (event.kind != 2) {
            return;
        }
        CdImage cdImage = toDisc(event.archive);
        if (cdImage != null) {
            mergeDisc(cdImage);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

		// Items that the base class handles never reach the checks below.
		if (super.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle item selection
        if (item.getItemId() == R.id.fileinfo) {
            AbstractFile currentItem = viewModel.getCurrentFolder();
            showFileInfo(currentItem);
            return true;
        }

        // Methods below need a disc image
        CdImage disc = getSelectedDisc();
        // Without a disc, every remaining item is reported as handled and nothing happens.
        if (disc == null) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.merge_bin:
                mergeDisc(disc);
                return true;

            case R.id.convert:
                convertItem(disc);
                return true;
            case R.id.discinfo:
                showInfoDialog(disc);
                return true;

            default:
                return true;
        }
    }

    @Override
    protected void updateButtons() {
	    // The buttons show only at volume level, and their labels are reset on each call.
	    // clearSelection relies on this to undo the labels set in enterSelection.
	    int visibility;

		// Show or hide the extract buttons
        if (viewModel.getCurrentFolder().isVolume()) {
            selectButton.setText(R.string.button_select_files);
            extractButton.setText(R.string.button_extract_all);
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        extractButton.setVisibility(visibility);
        selectButton.setVisibility(visibility);
        showFolder(viewModel.getCurrentFolder());
    }

    /**
     * The select button's label follows the mode that this switches to.
     */
    public void toggleSelection() {
        if (getFileAdapter() != null && getFileAdapter().isSelectionMode()) {
            clearSelection();
        } else {
            enterSelection();
        }
    }

    /**
     * onDirectoryPicked takes the chosen path and runs extractItem with it.
     */
    public void onExtractAllClicked() {
        CynoLorLauncherActivity activity = (CynoLorLauncherActivity)getActivity();
        if (activity != null) {
            activity.openFolderPicker(null);
        }
    }

    public void onDirectoryPicked(String value) {
        if (value == null || value.equals("")) {
            Toast.makeText(getActivity(), R.string.invalid_directory, Toast.LENGTH_LONG).show();
            return;
        }
        // Wrapping the path as a FileSource gives extractItem the AbstractFile that it expects.
        AbstractFile outputDirectory = new FileSource(value);
        extractItem(outputDirectory);
    }

    /**
     * Each action first leaves selection mode. For merge_bin the disc is opened first, and the
     * merge continues in onChanged. The request is dropped if the interface is already busy.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {

        if (super.onContextItemSelected(item)) {
            return true;
        }


		// A row that cannot be resolved is still reported as handled, so no other handler sees the
		// item.
		FileEntry contextItem = getContextItem(item.getMenuInfo());
        if (contextItem == null) {
            return true;
        }
		switch (item.getItemId()) {
            case R.id.browse: {
                exitSelectionIfActive();
                viewModel.openEntry(contextItem.getArchive(), true, -1, listView.getFirstVisiblePosition());
                return true;
            }
			case R.id.convert: {
                exitSelectionIfActive();
                convertItem(contextItem.getArchive());
                return true;
			}
			case R.id.merge_bin: {

                exitSelectionIfActive();
                // While busy, the request is dropped but still consumed.
                if (!viewModel.beginBusy()) {
                    return true;
                }
                // Kind 2 marks this open as a merge. onChanged then releases the lock and passes
                // the opened archive to mergeDisc.
                viewModel.openFile(contextItem.getArchive(), 2, null);
                return true;
            }

			
			default:
				return true;
		}
	}

    @Override
    public void onBack() {
	    // Back first leaves selection mode, and only a press made outside selection mode goes up
	    // to the base class.
	    if (getFileAdapter() != null && getFileAdapter().isSelectionMode()) {
	        clearSelection();
	    } else {
	        super.onBack();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == selectButton) {
            toggleSelection();
        } else if (view == extractButton) {
            onExtractAllClicked();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
		FileEntry contextItem = getContextItem(menuInfo);
        if (contextItem == null) {
            return;
        }
		// Hidden entries keep every item the base class added, unchanged.
		if (contextItem.isHidden()) {
            return;
        }

		AbstractFile file = contextItem.getArchive();

        // If we can't guarantee random access to the file, it's not possible
        // to browse it properly.
		boolean browsable = file.isRandomAccess() ||
                viewModel.prefs.getBoolean("pref_allownonrandom", false);

        // For example, a file without random access, with pref_allownonrandom off, hides browse,
        // convert and merge together. A random-access .bin file always shows merge.
        boolean mergeVisible = false;
        boolean convertVisible = false;

        if (browsable) {

            String name = file.getName();
            mergeVisible = Util.endsWithIgnoreCase(name, ".bin");

            if (Util.endsWithAnyIgnoreCase(name, BIN_EXTENSIONS)) {
                // Show Convert to ISO
                convertVisible = true;
            } else {
                boolean browsableExtension = Util.endsWithAnyIgnoreCase(name, ISO_EXTENSIONS) ||
                        Util.endsWithAnyIgnoreCase(name, ZIP_EXTENSIONS);
                if (!browsableExtension) {
                    // Unknown file extension
                    browsable = false;
                }
            }
        }
        // Show the context menu items that are relevant for this file.
        if (!browsable) {
            // Items are only ever hidden here, so an item the base class made visible stays
            // visible when its check passes.
            menu.findItem(R.id.browse).setVisible(false);
        }
        if (!convertVisible) {
            menu.findItem(R.id.convert).setVisible(false);
        }
        if (!mergeVisible) {
            menu.findItem(R.id.merge_bin).setVisible(false);
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        // Set the title of the action bar
        if (getActivity() != null) {
            // Set again on each resume because the other browser fragments set titles of their
            // own.
            getActivity().setTitle(R.string.app_name);
        }
    }
}
