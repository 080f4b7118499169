/*
 * Tests the convert and merge flows and the info dialogs, driven through AppDriver on the sample
 * library plus the multi-file bin image from TestImages.multiBin. Convert and merge both open a
 * CreateFileFragment with a suggested file name. select_directory_button then writes the output
 * and returns to the browser with a result dialog, or shows an error dialog and stays. Written
 * files are checked against bytes from TestImages or by opening them again in the browser. Options
 * menu items are read from the toolbar's menu, and context menu items through
 * AppDriver.contextMenu.
 */
package se.cynolor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.syrevio.TestImages;
import se.syrevio.cynolor.R;

@RunWith(RobolectricTestRunner.class)
public class ConvertMergeTest {
    private File start;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        start = Environment.getExternalStorageDirectory();
        TestImages.library(start);
        TestImages.multiBin(start);
        app = new AppDriver();
    }

    private Menu optionsMenu() {
        // isVisible on these items shows what the toolbar offers for the image that is open at the
        // time.
        return ((Toolbar) app.activity.findViewById(R.id.toolbar)).getMenu();
    }

    private EditText filename() {
        return app.current().getView().findViewById(R.id.filename_edit);
    }

    private void assertOpensLikeTheDisc(String image) {
        app.tap(image);
        assertEquals(image, Arrays.asList("docs", "readme.txt"), app.listing());
        app.back();
    }

    @Test
    public void convertFromTheOptionsMenuWritesAnIsoOfTheDataTrack() throws Exception {
        // Inside a raw image convert and discinfo are offered, while merge_bin is hidden.
        app.tap("clone.img");
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.convert).isVisible());
        assertTrue(menu.findItem(R.id.discinfo).isVisible());
        assertFalse(menu.findItem(R.id.merge_bin).isVisible());
        app.clickMenu(R.id.convert);
        assertTrue(app.current() instanceof CreateFileFragment);
        // The suggested name is the image's base name with ".iso": clone.img becomes clone.iso.
        assertEquals("clone.iso", filename().getText().toString());
        app.clickButton(R.id.select_directory_button);
        assertTrue(app.current() instanceof BrowserFragment);
        assertEquals(app.activity.getString(R.string.conversion_complete) + "\n"
                + app.activity.getString(R.string.wrote) + " clone.iso", AppDriver.dialogText());
        // The output must equal, byte for byte, the ISO that TestImages builds, so conversion
        // keeps only the data the sample disc holds.
        assertArrayEquals(TestImages.iso(), Files.readAllBytes(new File(start, "clone.iso").toPath()));
        // Back leaves clone.img for the start folder, where the new clone.iso is listed and can be
        // opened.
        app.back();
        assertOpensLikeTheDisc("clone.iso");
    }

    @Test
    public void convertFromTheContextMenuAsksBeforeOverwriting() throws Exception {
        // Convert is hidden for a file that is already an ISO and shown for a bin.
        assertFalse(app.contextMenu("disc.iso").findItem(R.id.convert).isVisible());
        assertTrue(app.contextMenu("game.bin").findItem(R.id.convert).isVisible());
        // A placeholder game.iso makes the save meet an existing file.
        TestImages.write(start, "game.iso", "old");
        app.clickContext("game.bin", R.id.convert);
        assertEquals("game.iso", filename().getText().toString());
        app.clickButton(R.id.select_directory_button);
        // The overwrite question is the latest dialog, titled file_exists. Its positive button
        // replaces "old" with the full ISO once idle runs the work.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.activity.getString(R.string.file_exists), AppDriver.dialogText().split("\n")[0]);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertArrayEquals(TestImages.iso(), Files.readAllBytes(new File(start, "game.iso").toPath()));
    }

    @Test
    public void fileSaverRejectsAnEmptyNameAndAGoneFolderAndBackClimbsThenCloses() throws Exception {
        File gone = new File(start, "gone");
        TestImages.write(gone, "x.txt", "x");
        app.tap("game.bin");
        app.clickMenu(R.id.convert);
        // An empty name is refused with invalid_filename as both title and message, and the saver
        // stays open.
        filename().setText("");
        app.clickButton(R.id.select_directory_button);
        assertEquals(app.activity.getString(R.string.invalid_filename) + "\n"
                + app.activity.getString(R.string.invalid_filename), AppDriver.dialogText());
        // The saver is moved into gone, and gone is then deleted, so the folder on screen no
        // longer exists when saving.
        app.tap("gone");
        new File(gone, "x.txt").delete();
        gone.delete();
        filename().setText("a.iso");
        app.clickButton(R.id.select_directory_button);
        // A folder that no longer exists is reported as read-only.
        assertEquals(app.activity.getString(R.string.directory_is_readonly) + "\n"
                + app.activity.getString(R.string.directory_is_readonly), AppDriver.dialogText());
        // Back first climbs from gone to its parent inside the saver, and only the second back
        // closes it. That returns to the browser at game.bin's root.
        app.back();
        assertTrue(app.current() instanceof CreateFileFragment);
        app.back();
        assertTrue(app.current() instanceof BrowserFragment);
        assertEquals(Arrays.asList("docs", "readme.txt"), app.listing());
    }

    @Test
    public void mergeWritesOneBinAndCueThatOpenLikeTheOriginal() throws Exception {
        assertTrue(app.contextMenu("multi (Track 1).bin").findItem(R.id.merge_bin).isVisible());
        app.clickContext("multi (Track 1).bin", R.id.merge_bin);
        assertTrue(app.current() instanceof CreateFileFragment);
        // The suggested merged name replaces "(Track 1)" with "(Merged)": "multi (Track 1).bin"
        // becomes "multi (Merged).bin".
        assertEquals("multi (Merged).bin", filename().getText().toString());
        app.clickButton(R.id.select_directory_button);
        // The result dialog ends by listing both written files, the bin first and then the cue.
        assertTrue(AppDriver.dialogText().endsWith(" - multi (Merged).bin\n - multi (Merged).cue\n"));
        File bin = new File(start, "multi (Merged).bin");
        assertEquals(TestImages.rawWithAudio().length, bin.length());
        String cue = new String(Files.readAllBytes(new File(start, "multi (Merged).cue").toPath()));
        // The cue names the one merged bin, places the data track at 00:00:00, and starts the
        // audio track right after the data sectors. The frames field is dataSectors() as written,
        // so the expected string holds only while the data track fits in the first second, fewer
        // than 75 frames.
        assertEquals("FILE \"multi (Merged).bin\" BINARY\n  TRACK 01 MODE1/2352\n    INDEX 01 00:00:00\n"
                + "  TRACK 02 AUDIO\n    INDEX 01 00:00:" + TestImages.dataSectors() + "\n", cue);
        // Leaving the start folder with ".." and entering it again lists it afresh, now with the
        // merged files, which must open like the disc.
        app.tap("..");
        app.tap(start.getName());
        assertOpensLikeTheDisc("multi (Merged).bin");

        // With the track-1 bin itself open, merge_bin appears in the options menu and suggests the
        // same name.
        app.tap("multi (Track 1).bin");
        assertTrue(optionsMenu().findItem(R.id.merge_bin).isVisible());
        app.clickMenu(R.id.merge_bin);
        assertEquals("multi (Merged).bin", filename().getText().toString());
    }

    @Test
    public void aSaveThatCannotBeWrittenSaysSo() {
        String failed = app.activity.getString(R.string.error) + "\n"
                + app.activity.getString(R.string.conversion_failed);
        app.clickContext("multi (Track 1).bin", R.id.merge_bin);
        // A name inside a missing subfolder cannot be written. Merge and convert alike report
        // conversion_failed under error.
        filename().setText("missing/merged.bin");
        app.clickButton(R.id.select_directory_button);
        assertEquals(failed, AppDriver.dialogText());

        app.clickContext("game.bin", R.id.convert);
        filename().setText("missing/game.iso");
        app.clickButton(R.id.select_directory_button);
        assertEquals(failed, AppDriver.dialogText());
    }

    @Test
    public void mergeOfASingleFileImageSaysWhy() {
        // Merging a single-file image fails at once with a dialog giving the reason, and no saver
        // opens.
        app.clickContext("game.bin", R.id.merge_bin);
        assertEquals(app.activity.getString(R.string.cannot_merge) + "\n"
                + app.activity.getString(R.string.does_not_contain_multiple_files), AppDriver.dialogText());
        assertTrue(app.current() instanceof BrowserFragment);
    }

    @Test
    public void discInfoAndFileInfoDescribeTheImageAndEntries() {
        app.tap("game.bin");
        app.clickMenu(R.id.discinfo);
        // The disc info starts with the image name and the cue it was loaded from, followed by
        // per-track lines such as track 1's sector size and index.
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().startsWith("game.bin\nSource: game.cue\n"));
        assertTrue(AppDriver.dialogText().contains("Track 01\n    Sector size: 2352\n    Index 01 00:00:00"));

        app.clickMenu(R.id.fileinfo);
        // From the options menu, with no entry chosen, fileinfo describes the image root: an empty
        // name, size 0 and Flags 2, the same flags that the docs folder shows below.
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().startsWith("\n"
                + app.activity.getString(R.string.filesize) + ": 0\nFlags: 2"));
        assertTrue(app.contextMenu("readme.txt").findItem(R.id.fileinfo).isVisible());
        app.clickContext("readme.txt", R.id.fileinfo);
        // 21 bytes is the length of "Hello from the disc.\n", the text that ExtractTest reads back
        // from readme.txt.
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().startsWith("readme.txt\n"
                + app.activity.getString(R.string.filesize) + ": 21\n"));
        app.clickContext("docs", R.id.fileinfo);
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().startsWith("docs\n"
                + app.activity.getString(R.string.filesize) + ": 0\nFlags: 2\nFirstDataSector: "));
    }
}
