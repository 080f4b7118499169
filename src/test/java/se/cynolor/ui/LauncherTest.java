/*
 * Tests the launcher's start-up and its top-level menus: the storage permission request, with the
 * browser appearing only after a grant, then the about dialog, the preferences screen's
 * pref_allownonrandom switch, and the ending that follows a denied permission. AppDriver(false)
 * leaves the permission request unanswered, so the test answers it with answerPermission.
 */
package se.cynolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.syrevio.TestImages;
import se.syrevio.cynolor.Preferences;
import se.syrevio.cynolor.R;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void startListsTheStartFolderFoldersFirst() throws Exception {
        File start = Environment.getExternalStorageDirectory();
        TestImages.write(start, "b.iso", TestImages.iso());
        // Zeta comes after a.txt by name, so listing it first shows that folders go before files.
        TestImages.write(new File(start, "Zeta"), "inner.txt", "x");
        TestImages.write(start, "a.txt", "text");

        AppDriver app = new AppDriver(false);
        // Before any answer, the launcher has asked for the storage permission and has not yet
        // added the BROWSER fragment.
        assertEquals(AppDriver.PERMISSIONS[0], shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(app.activity.getSupportFragmentManager().findFragmentByTag("BROWSER"));

        app.answerPermission(PackageManager.PERMISSION_GRANTED);
        assertNotNull(app.activity.getSupportFragmentManager().findFragmentByTag("BROWSER"));
        List<String> listed = app.listing();
        assertTrue(listed.toString(), listed.containsAll(Arrays.asList("Zeta", "a.txt", "b.iso")));
        assertTrue(listed.indexOf("Zeta") < listed.indexOf("a.txt"));
        assertEquals(start.getPath(), app.activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aboutShowsNameVersionAndTextAndItsButtonCloses() {
        AppDriver app = new AppDriver();
        app.clickMenu(R.id.button_about);
        // The about dialog is held by a DialogFragment under the ABOUT_DIALOG tag. It is an
        // appcompat AlertDialog, so its title view is found by the appcompat id.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) app.activity.getSupportFragmentManager()
                .findFragmentByTag("ABOUT_DIALOG")).getDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(app.activity.getString(R.string.app_name) + " " + app.activity.getString(R.string.app_version),
                title.getText().toString());
        assertEquals(app.activity.getString(R.string.about_text), message.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void allowingNonRandomAccessInThePreferencesOpensAnImageInsideAZip() throws Exception {
        TestImages.library(Environment.getExternalStorageDirectory());
        AppDriver app = new AppDriver();
        app.tap("pack.zip");
        app.tap("images");

        app.clickMenu(R.id.button_open_preferences);
        // Robolectric does not start the requested activity itself, so the test builds Preferences
        // from the same intent.
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
        Preferences preferences = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        ListView list = preferences.getListView();
        // Clicking the first row turns pref_allownonrandom on.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(((CheckBoxPreference) preferences.findPreference("pref_allownonrandom")).isChecked());

        // Back in the launcher, the setting applies on the next tap without reopening the folder:
        // inner.iso now opens with the disc listing.
        app.tap("inner.iso");
        assertEquals(Arrays.asList("docs", "readme.txt"), app.listing());
    }

    @Test
    public void deniedPermissionEndsTheAppThroughItsDialog() {
        AppDriver app = new AppDriver(false);
        app.answerPermission(PackageManager.PERMISSION_DENIED);
        assertNull(app.activity.getSupportFragmentManager().findFragmentByTag("BROWSER"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(app.activity.getString(R.string.cannot_continue_without_permission), message.getText().toString());
        // A denial only shows the dialog. The activity finishes once the positive button is
        // pressed and idle runs.
        assertFalse(app.activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertTrue(app.activity.isFinishing());
    }
}
