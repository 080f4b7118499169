package se.cynolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.syrevio.TestImages;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void startListsTheStartFolderFoldersFirst() throws Exception {
        File start = Environment.getExternalStorageDirectory();
        TestImages.write(start, "b.iso", TestImages.iso());
        TestImages.write(new File(start, "Zeta"), "inner.txt", "x");
        TestImages.write(start, "a.txt", "text");

        AppDriver app = new AppDriver(false);
        assertEquals(AppDriver.PERMISSIONS[0], shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(app.activity.getSupportFragmentManager().findFragmentByTag("BROWSER"));

        app.answerPermission(PackageManager.PERMISSION_GRANTED);
        assertNotNull(app.activity.getSupportFragmentManager().findFragmentByTag("BROWSER"));
        List<String> listed = app.listing();
        assertTrue(listed.toString(), listed.containsAll(Arrays.asList("Zeta", "a.txt", "b.iso")));
        assertTrue(listed.indexOf("Zeta") < listed.indexOf("a.txt"));
        assertEquals(start.getPath(), app.activity.getSupportActionBar().getTitle().toString());
    }
}
