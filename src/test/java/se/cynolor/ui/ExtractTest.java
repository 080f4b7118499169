/*
 * Tests extraction from an image. The extract button opens a PickFolderFragment, a folder is
 * browsed to or made with the new-folder dialog, and select_directory_button starts the copy,
 * which ends with a summary dialog. It covers extracting everything or only the selected entries,
 * skipping files already present, the picker's navigation and a failing new folder, and the
 * progress dialog's cancel and its state across a saved and restored activity. Most steps go
 * through AppDriver and its idle. extractionProgress instead clicks directly and waits in real
 * time, so the progress dialog can appear before the work completes.
 */
package se.cynolor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.syrevio.TestImages;
import se.syrevio.cynolor.R;

@RunWith(RobolectricTestRunner.class)
public class ExtractTest {
    private File start;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        start = Environment.getExternalStorageDirectory();
        TestImages.library(start);
        app = new AppDriver();
    }

    private String buttonText(int buttonId) {
        return ((Button) app.current().getView().findViewById(buttonId)).getText().toString();
    }

    /**
     * The dialog's view is the name field, and its positive button creates the folder. The picker
     * then moves into the new folder, as pickNewFolder's title check shows.
     */
    private void newFolder(String name) {
        app.clickButton(R.id.new_folder_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    /** In the folder picker that the extract button opened: a new folder "out", picked. */
    private File pickNewFolder() {
        assertTrue(app.current() instanceof PickFolderFragment);
        newFolder("out");
        File out = new File(start, "out");
        assertEquals(out.getPath(), app.activity.getSupportActionBar().getTitle().toString());
        app.clickButton(R.id.select_directory_button);
        return out;
    }

    private byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void extractAllWritesTheWholeImageAndSumsUp() throws Exception {
        app.tap("disc.iso");
        app.tap("docs");
        // With nothing selected the button reads "extract all". Although the browser is in docs,
        // the whole image is extracted, including readme.txt from the root.
        assertEquals(app.activity.getString(R.string.button_extract_all), buttonText(R.id.extract_button));
        app.clickButton(R.id.extract_button);
        File out = pickNewFolder();
        assertTrue(app.current() instanceof BrowserFragment);

        assertArrayEquals("Hello from the disc.\n".getBytes(), read(new File(out, "readme.txt")));
        assertEquals(5750, read(new File(out, "docs/notes.txt")).length);
        // The summary counts 2 files, readme.txt and docs/notes.txt, and 1 folder, docs.
        assertEquals(app.activity.getString(R.string.extraction_done_title) + "\n2 "
                + app.activity.getString(R.string.files_extracted) + "\n1 "
                + app.activity.getString(R.string.folders_created), AppDriver.dialogText());

        // The same again: the files are there, so they are skipped and counted.
        app.clickButton(R.id.extract_button);
        // The picker opens at the start folder again, and the tap moves it into out.
        app.tap("out");
        app.clickButton(R.id.select_directory_button);
        // On the second run both files already exist, so the summary counts them as skipped, with
        // no space before the number.
        assertTrue(AppDriver.dialogText().contains(app.activity.getString(R.string.skipped) + ":2"));
    }

    @Test
    public void selectedEntriesAloneAreExtracted() throws Exception {
        app.tap("disc.iso");
        // Selection mode changes both labels: extract now applies to the selection, and the select
        // button clears it.
        app.clickButton(R.id.select_button);
        assertEquals(app.activity.getString(R.string.button_extract_selected), buttonText(R.id.extract_button));
        assertEquals(app.activity.getString(R.string.button_deselect_all), buttonText(R.id.select_button));
        // In selection mode a tap selects readme.txt instead of opening it.
        app.tap("readme.txt");
        app.clickButton(R.id.extract_button);
        File out = pickNewFolder();
        assertEquals(Arrays.asList("readme.txt"), Arrays.asList(out.list()));

        // The first press clears the selection and resets the label. A second press followed by
        // back ends with selection mode off while still inside the image, so docs then opens
        // normally.
        app.clickButton(R.id.select_button);
        assertEquals(app.activity.getString(R.string.button_select_files), buttonText(R.id.select_button));
        app.clickButton(R.id.select_button);
        app.back();
        assertEquals(app.activity.getString(R.string.button_extract_all), buttonText(R.id.extract_button));
        assertFalse(app.current().getFileAdapter().isSelectionMode());
        app.tap("docs");
        assertEquals(Arrays.asList("..", "notes.txt"), app.listing());
    }

    @Test
    public void folderPickerBrowsesMakesFoldersAndBackClimbsThenCloses() throws Exception {
        TestImages.write(new File(start, "Folder A"), "x.txt", "x");
        app.tap("disc.iso");
        app.clickButton(R.id.extract_button);
        app.tap("Folder A");
        assertEquals(Arrays.asList("..", "x.txt"), app.listing());
        // made is created in Folder A and the picker moves into it. Back returns to Folder A,
        // where a second "made" already exists, so only a toast reports the failure.
        newFolder("made");
        assertTrue(new File(start, "Folder A/made").isDirectory());
        app.back();
        newFolder("made");
        assertEquals(app.activity.getString(R.string.new_folder_dlg_failed), ShadowToast.getTextOfLatestToast());
        // Back climbs from Folder A to the start folder while the picker stays open. The next back
        // closes it, returning to the image's root.
        app.back();
        assertTrue(app.listing().contains("disc.iso"));
        assertTrue(app.current() instanceof PickFolderFragment);
        app.back();
        assertTrue(app.current() instanceof BrowserFragment);
        assertEquals(Arrays.asList("docs", "readme.txt"), app.listing());
    }

    /** Extracts the disc into a new folder "out" and returns the progress dialog once it shows. */
    private ProgressDialog extractionProgress() throws Exception {
        app.tap("disc.iso");
        app.clickButton(R.id.extract_button);
        newFolder("out");
        ((Button) app.current().getView().findViewById(R.id.select_directory_button)).performClick();
        // The dialog shows once the task has run for half a second.
        Thread.sleep(900);
        // Only the main looper is idled, not AppDriver.idle, which would also run every queued
        // background task.
        shadowOf(Looper.getMainLooper()).idle();
        // The progress dialog lives in a DialogFragment under this tag, which is how the later
        // tests find it or check that it is gone.
        DialogFragment fragment = (DialogFragment) app.activity.getSupportFragmentManager()
                .findFragmentByTag("PROGRESS_DIALOG");
        ProgressDialog dialog = (ProgressDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void progressDialogCancelStopsTheExtraction() throws Exception {
        ProgressDialog dialog = extractionProgress();
        // The negative button cancels. After idle the dialog fragment is removed, a summary titled
        // extraction_canceled_title shows, and out is still empty.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.idle();
        assertNull(app.activity.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG"));
        assertTrue(AppDriver.dialogText().startsWith(app.activity.getString(R.string.extraction_canceled_title) + "\n"));
        assertEquals(0, new File(start, "out").list().length);
    }

    @Test
    public void appClosedWhileTheProgressShowsIsRestoredFromItsSavedState() throws Exception {
        extractionProgress();
        Bundle state = new Bundle();
        // Android 8 and older save the state before the activity stops, with the dialog still there.
        app.controller.pause().saveInstanceState(state).stop();
        // The bundle goes through a Parcel as the system would send it, so everything saved in it
        // must survive parceling.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The test class's loader is given so that the app's parcelable classes can be read back.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        CynoLorLauncherActivity again = Robolectric.buildActivity(CynoLorLauncherActivity.class).setup(restored).get();
        app.idle();
        // A resumed BROWSER fragment in the rebuilt activity shows that the restore completed with
        // the progress dialog's state in the bundle.
        assertTrue(again.getSupportFragmentManager().findFragmentByTag("BROWSER").isResumed());
    }
}
