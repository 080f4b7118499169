package se.cynolor.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.arch.lifecycle.ViewModelProvider;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import se.syrevio.cynolor.FileEntry;

/**
 * Starts the launcher as Android does (created, started, resumed, the storage permission granted
 * as the user grants it) and drives it as a user would. Background tasks wait in a queue until
 * idle() runs them.
 */
public class AppDriver {
    public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public final PausedExecutorService background = new PausedExecutorService();
    public final ActivityController<CynoLorLauncherActivity> controller;
    public final CynoLorLauncherActivity activity;

    /** Starts the launcher; with grant, the user then grants the permission that it asks for. */
    public AppDriver(boolean grant) {
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The view model factory keeps the first Application it is given, and each test has its own.
        try {
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        controller = Robolectric.buildActivity(CynoLorLauncherActivity.class).setup();
        activity = controller.get();
        if (grant) {
            answerPermission(PackageManager.PERMISSION_GRANTED);
        }
    }

    public AppDriver() {
        this(true);
    }

    public void answerPermission(int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        }
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {result});
        idle();
    }

    /** Runs the queued background tasks and the main looper until both are empty. */
    public void idle() {
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        } while (background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the message dialog on top, title and message joined by a new line. */
    public static String dialogText() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        return shadow.getTitle() + "\n" + shadow.getMessage();
    }

    public BaseBrowserFragment current() {
        Fragment f = activity.getSupportFragmentManager().getPrimaryNavigationFragment();
        return (BaseBrowserFragment) f;
    }

    public List<String> listing() {
        List<String> names = new ArrayList<>();
        for (FileEntry e : current().getFileAdapter().getEntries()) {
            names.add(e.getDisplayName());
        }
        return names;
    }

    private int position(String name) {
        int position = listing().indexOf(name);
        if (position < 0) {
            throw new AssertionError(name + " is not in " + listing());
        }
        return position;
    }

    public void tap(String name) {
        ListView list = current().listView;
        int position = position(name);
        list.performItemClick(null, position, position);
        idle();
    }

    public void clickButton(int id) {
        current().getView().findViewById(id).performClick();
        idle();
    }

    public void back() {
        activity.onBackPressed();
        idle();
    }

    public boolean clickMenu(int id) {
        boolean handled = shadowOf(activity).clickMenuItem(id);
        idle();
        return handled;
    }

    /** The entry's context menu, as the list builds it for a long press. */
    public ContextMenuBuilder contextMenu(String name) {
        int position = position(name);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        AdapterContextMenuInfo info = new AdapterContextMenuInfo(null, position, position);
        menu.setCurrentMenuInfo(info);
        current().onCreateContextMenu(menu, current().listView, info);
        return menu;
    }

    public void clickContext(String name, int id) {
        MenuItem item = contextMenu(name).findItem(id);
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        idle();
    }

    public void screenshot(File png) throws IOException {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
