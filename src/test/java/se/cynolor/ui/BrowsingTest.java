/*
 * Tests what a user sees while browsing, driven through AppDriver against the sample library that
 * TestImages writes into Robolectric's external storage before each test. It covers folder
 * listings and scroll restore, the storage drawer, the title bar path, opening every image format,
 * and the error dialogs for images that cannot be opened. Any extra files are written before the
 * AppDriver is built, so they are on disk when the permission is granted and the start folder is
 * first listed. Size formatting is checked directly on a FileEntry, without the UI.
 */
package se.cynolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.syrevio.TestImages;
import se.syrevio.core.image.FileSource;
import se.syrevio.cynolor.FileEntry;
import se.syrevio.cynolor.R;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    /**
     * The root listing expected of every sample disc image. There is no ".." entry at an image's
     * root, while a folder inside it, such as docs, starts with "..".
     */
    private static final List<String> DISC = Arrays.asList("docs", "readme.txt");
    private File start;

    @Before
    public void setUp() throws Exception {
        // The start folder the launcher lists first, as the title check at 319 shows.
        start = Environment.getExternalStorageDirectory();
        TestImages.library(start);
    }

    private DrawerLayout drawer(AppDriver app) {
        return app.activity.findViewById(R.id.drawer_layout);
    }

    /** Lets the drawer's slide run to its end, as drawing frames would. */
    private void settle(AppDriver app) {
        // Each computeScroll and idle pair stands in for one drawn frame, and sixty of them are
        // given for the slide to finish. DrawerLayout.isDrawerOpen only reports a settled open
        // drawer, so the asserts after settle need the animation done.
        for (int i = 0; i < 60; i++) {
            drawer(app).computeScroll();
            app.idle();
        }
    }

    private View navigationButton(AppDriver app) {
        // The navigation icon is found by type, as the first ImageButton child of the toolbar; the
        // throw turns a missing icon into a clear failure.
        ViewGroup toolbar = (Toolbar) app.activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    @Test
    public void sizesOf1024GigabytesAndMoreShowInTerabytes() {
        FileEntry entry = new FileEntry(new FileSource("big.iso") {
            @Override
            public long getSize() {
                // 2L << 40 is 2 × 2^40 bytes, that is 2048 gigabytes of 1024, so formatSize must
                // switch to terabytes and print "2 TB".
                return 2L << 40;
            }
        });
        assertEquals("2 TB", entry.formatSize());
    }

    @Test
    public void storagePlacesOpenFromTheDrawer() throws Exception {
        File other = new File(start, "Folder A");
        TestImages.write(other, "x.txt", "x");
        AppDriver app = new AppDriver();
        // Opening a subfolder first means that picking external storage in the drawer has to
        // navigate away from the current listing.
        app.tap("Folder A");
        assertEquals(Arrays.asList("..", "x.txt"), app.listing());

        navigationButton(app).performClick();
        settle(app);
        assertTrue(drawer(app).isDrawerOpen(Gravity.START));
        ListView places = app.activity.findViewById(R.id.device_list);
        assertTrue(places.getCount() > 0);
        int external = -1;
        for (int i = 0; i < places.getCount(); i++) {
            se.syrevio.cynolor.FileEntry e = (se.syrevio.cynolor.FileEntry) places.getItemAtPosition(i);
            // A place matches when its archive path equals the canonical form of start. external
            // stays -1 if none does, and the next assert reports it.
            if (e.getArchive().getPath().equals(start.getCanonicalPath())) external = i;
        }
        assertTrue("external storage is a place", external >= 0);
        places.performItemClick(null, external, external);
        // The click only queues work. idle loads the new listing, and settle lets the drawer
        // finish closing before isDrawerOpen is checked.
        app.idle();
        settle(app);
        assertTrue(app.listing().containsAll(Arrays.asList("Folder A", "disc.iso")));
        assertFalse(drawer(app).isDrawerOpen(Gravity.START));

        // The show_storage menu item reopens the drawer. With the drawer open, back closes it
        // instead of leaving the folder.
        app.clickMenu(R.id.show_storage);
        settle(app);
        assertTrue(drawer(app).isDrawerOpen(Gravity.START));
        app.back();
        settle(app);
        assertFalse(drawer(app).isDrawerOpen(Gravity.START));
    }

    @Test
    public void foldersOpenAndBackReturnsToTheScrollPosition() throws Exception {
        File folder = new File(start, "Folder A");
        TestImages.write(new File(folder, "Sub"), "deep.txt", "d");
        TestImages.write(folder, "file.txt", "f");
        // Forty extra files, f00.txt to f39.txt, make the root long enough to scroll to row 20.
        for (int i = 0; i < 40; i++) TestImages.write(start, String.format("f%02d.txt", i), "" + i);
        AppDriver app = new AppDriver();
        ListView list = app.current().listView;
        // Row 20 becomes the first visible row; the final assert expects back to restore exactly
        // this position.
        list.setSelection(20);
        app.idle();
        assertEquals(20, list.getFirstVisiblePosition());

        app.tap("Folder A");
        assertEquals(Arrays.asList("..", "Sub", "file.txt"), app.listing());
        assertEquals(folder.getPath(), app.activity.getSupportActionBar().getTitle().toString());
        // ".." goes up like back does. The root is then left again by taps, so the back presses at
        // 326 and 328 retrace Sub, then Folder A.
        app.tap("..");
        assertTrue(app.listing().contains("f39.txt"));
        app.tap("Folder A");
        app.tap("Sub");
        assertEquals(Arrays.asList("..", "deep.txt"), app.listing());

        app.back();
        assertEquals(Arrays.asList("..", "Sub", "file.txt"), app.listing());
        app.back();
        assertTrue(app.listing().contains("f39.txt"));
        assertEquals(20, app.current().listView.getFirstVisiblePosition());
    }

    @Test
    public void imagesOfEveryKindListTheirFiles() throws Exception {
        AppDriver app = new AppDriver();
        // For each format the image is opened, docs is entered, and two backs leave docs and then
        // the image, which must be listed again in its folder.
        for (String image : new String[] {"disc.iso", "game.bin", "clone.img", "alcohol.mdf", "nero.nrg"}) {
            app.tap(image);
            assertEquals(image, DISC, app.listing());
            app.tap("docs");
            assertEquals(image, Arrays.asList("..", "notes.txt"), app.listing());
            app.back();
            app.back();
            assertTrue(app.listing().contains(image));
        }
        app.tap("disc.iso");
        // At an image's root the title takes this bracketed form ending in ":/" instead of a
        // folder path.
        assertEquals("[TESTDISC]:/", app.activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void zipListsItsFilesButNotAnImageWithoutRandomAccess() throws Exception {
        AppDriver app = new AppDriver();
        app.tap("pack.zip");
        // A zip's root, like an image's, has no ".." entry.
        assertEquals(Arrays.asList("images", "note.txt"), app.listing());
        app.tap("images");
        assertEquals(Arrays.asList("..", "inner.iso"), app.listing());
        // With pref_allownonrandom left unchanged, an image inside a zip is refused with an error
        // dialog and the listing stays on the zip folder. LauncherTest turns the setting on and
        // opens the same file.
        app.tap("inner.iso");
        assertEquals(app.activity.getString(R.string.error) + "\n"
                + app.activity.getString(R.string.non_random_access_disabled), AppDriver.dialogText());
        assertEquals(Arrays.asList("..", "inner.iso"), app.listing());
    }

    @Test
    public void audioOnlyAndUnknownImagesShowTheirError() throws Exception {
        AppDriver app = new AppDriver();
        String expected = app.activity.getString(R.string.file_load_error) + "\n"
                + app.activity.getString(R.string.failed_to_open_image);
        // Both an audio-only image and an unrecognised one give the same title and message. The
        // folder listing survives the failure.
        app.tap("music.bin");
        assertEquals(expected, AppDriver.dialogText());
        app.tap("junk.bin");
        assertEquals(expected, AppDriver.dialogText());
        assertTrue(app.listing().contains("junk.bin"));
    }
}
