/*
 * Checks that a multi-bin merge cancelled before it starts still copies the first track, writes no
 * cue sheet, and leaves no extra handle open on that track's file.
 */
package se.syrevio.cynolor.extract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.syrevio.TestImages;
import se.syrevio.core.image.CdImage;
import se.syrevio.core.image.FileSource;

@RunWith(RobolectricTestRunner.class)
public class MergeBinTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aCancelledMergeEndsWithTheTrackItCopiesAndWritesNoCue() throws Exception {
        File dir = tmp.getRoot();
        File track = TestImages.multiBin(dir);
        CdImage image = new CdImage(new FileSource(track));
        // Counted after the image is opened, so the final comparison covers only handles the task
        // itself might leave open.
        int handles = TestImages.openHandles(track);
        MergeBinTask task = new MergeBinTask(null, image, new File(dir, "merged.bin"));
        task.cancel(false);
        task.doInBackground();
        // The merged file matches Track 1's length, so the cancel takes effect only after that
        // track is copied.
        assertEquals(track.length(), new File(dir, "merged.bin").length());
        assertFalse(new File(dir, "merged.cue").exists());
        assertEquals(handles, TestImages.openHandles(track));
    }
}
