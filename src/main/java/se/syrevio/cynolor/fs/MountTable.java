/*
 * Reads the process's mount table once, at construction, and lets callers look up the filesystem
 * type mounted at an exact directory. Each line of /proc/self/mounts becomes a MountEntry holding
 * device, mount point and type. If the file is unreadable, the table stays empty.
 */
package se.syrevio.cynolor.fs;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MountTable {

    /**
     * Stays empty when the mount file cannot be read, in which case findByPath always returns
     * null.
     */
    private ArrayList<MountEntry> entries = new ArrayList<>();

    public MountTable() {
        loadMounts();
    }

    private ArrayList<MountEntry> parseEntries(ArrayList<String> lines) {
        ArrayList<MountEntry> result = new ArrayList<>();
        for (String line : lines) {
            MountEntry entry = parseEntry(line);
            if (entry != null)
                result.add(entry);
        }
        return result;
    }

    public class MountEntry {
        final String device;
        final String mountPoint;
        public final String fsType;

        MountEntry(String device, String mountPoint, String fsType) {
            this.device = device;
            this.mountPoint = mountPoint;
            this.fsType = fsType;
        }
    }

    private MountEntry parseEntry(String line) {
        // A line such as "/dev/block/sda1 /mnt/media_rw/sdcard1 vfat rw 0 0" gives device, mount
        // point and type. Lines with fewer than four space-separated fields do not match and are
        // dropped.
        Matcher m = Pattern.compile("^([^ ]+) ([^ ]+) ([^ ]+) .*").matcher(line);
        if (!m.matches())
            return null;
        return new MountEntry(m.group(1), m.group(2), m.group(3));
    }

    private void loadMounts() {
        File table = new File("/proc/self/mounts");
        if (!table.exists() || !table.canRead()) {
            Log.d("Mounts", "Cannot read " + table.getAbsolutePath());
            return;
        }

        ArrayList<String> lines = readLines(table);
        entries = parseEntries(lines);
    }

    private ArrayList<String> readLines(File file) {
        ArrayList<String> lines = new ArrayList<>();
        try {
            BufferedReader r = new BufferedReader(new FileReader(file));
            String line;
            while ((line = r.readLine()) != null) {
                lines.add(line);
            }
            r.close();
        } catch (IOException e) {
            // Lines read before the error are still returned and parsed.
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * An exact string comparison with the absolute path: a subdirectory of a mount point, or a
     * path that differs only by a trailing slash, finds no entry.
     */
    public MountEntry findByPath(File dir) {
        for (MountEntry e : entries) {
            if (e.mountPoint.equals(dir.getAbsolutePath()))
                return e;
        }
        return null;
    }
}
