/*
 * Builds the list of storage volumes offered to the user by merging four discovery passes: the
 * platform storage API, storage paths from environment variables, child directories of common
 * mount roots that sit on their own device, and a fixed list of SD card paths. Each pass yields
 * StorageRoot objects tagged internal or external. listStorages concatenates the passes, merges
 * roots with equal files, sorts internal roots first, and turns each root into a FileEntry named
 * with its total size. Callers obtain the shared instance through getInstance.
 */
package se.syrevio.cynolor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.syrevio.core.image.AbstractFile;
import se.syrevio.core.image.FileSource;
import se.syrevio.cynolor.fs.MountTable;
import se.syrevio.cynolor.fs.StatReader;
import se.syrevio.cynolor.fs.StatResult;

public class StorageRoots {

    /**
     * Filesystem types that hold no user files; scanMountedDevices drops a candidate whose mount
     * table entry has one of these types, even though the candidate has its own device id.
     */
    private static final String[] PSEUDO_FS_TYPES = { "tmpfs", "devpts", "proc", "sysfs", "cgroup", "debugfs" };

    /**
     * Drives both order and naming: INTERNAL roots sort ahead of EXTERNAL ones and are labelled
     * "Internal", "Internal 2" and so on.
     */
    enum StorageType {
        INTERNAL,
        EXTERNAL
    }

    /**
     * Parent directories whose immediate children scanMountedDevices tests as possible mount
     * points; only one level below each is examined.
     */
    private static final String[] MOUNT_ROOTS = { "/mnt", "/storage", "/removable", "/data" };

    @SuppressLint("SdCardPath")
    private static final String[] KNOWN_SD_PATHS = {
        // Known SD card locations
        "/removable/microsd",
        "/storage/sdcard0",
        "/storage/sdcard1",
        "/storage/extsdcard",
        "/storage/sdcard0/external_sdcard",
        "/storage/external_SD",
        "/storage/ext_sd",
        "/storage/removable/sdcard1",
        "/storage/extSdCard",
        "/storage/UsbDriveA",
        "/storage/microsd",
        "/mnt/extsdcard",
        "/mnt/sdcard/external_sd",
        "/mnt/sdcard/ext_sd",
        "/mnt/external_sd",
        "/mnt/media_rw/sdcard1",
        "/mnt/emmc",
        "/data/sdext",
        "/data/sdext2",
        "/data/sdext3",
        "/data/sdext4",
        "/sdcard1",
        "/sdcard2",
    };

    private StorageRoots() {
    }

    /**
     * The HashSet merges roots whose files are equal, and adding never replaces an element already
     * present, so when two passes found the same path the first one added wins, together with its
     * storage type. The sort compares only the type, so roots of the same type keep the HashSet's
     * iteration order.
     */
    private ArrayList<StorageRoot> dedupeAndSort(ArrayList<StorageRoot> roots) {
        HashSet<StorageRoot> uniqueRoots = new HashSet<>(roots);
        ArrayList<StorageRoot> result = new ArrayList<>(uniqueRoots);
        Collections.sort(result);
        return result;
    }

    /**
     * Every path is tagged EXTERNAL, whichever variable it came from.
     */
    private ArrayList<StorageRoot> scanPaths(String[] paths) {
        ArrayList<StorageRoot> result = new ArrayList<>();
        for (String path : paths) {
            File file = canonicalize(new File(path));
            if (isUsable(file)) {
                result.add(new StorageRoot(file, StorageType.EXTERNAL));
            }
        }
        return result;
    }

    private static StorageRoots instance;

    /**
     * Created on the first call and reused by every later call.
     */
    public static StorageRoots getInstance() {
        if (instance == null)
            instance = new StorageRoots();
        return instance;
    }

    /**
     * Identity rests on the wrapped File alone, so the same path found by different passes
     * collapses to one root.
     */
    class StorageRoot extends FileSource implements Comparable {
        private StorageType storageType;

        StorageRoot(File file, StorageType storageType) {
            super(file);
            this.storageType = storageType;
        }

        /**
         * Returns -1 when this root is INTERNAL and the other is EXTERNAL, 1 for the reverse, and
         * 0 when both have the same type.
         */
        public int compareType(StorageRoot other) {
            if (storageType == other.storageType)
                return 0;
            if (storageType == StorageType.INTERNAL)
                return -1;
            return 1;
        }

        @SuppressWarnings("deprecation")
        public long getTotalBytes() {
            // API 18 added getTotalBytes. Older levels multiply block size by block count, casting
            // to long first: 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000, which
            // would overflow int.
            StatFs fst = new StatFs(getPath());
            if (Build.VERSION.SDK_INT >= 18)
                return fst.getTotalBytes();
            else
                return (long) fst.getBlockSize() * fst.getBlockCount();
        }

        @Override
        public int compareTo(Object o) {
            return compareType((StorageRoot) o);
        }

        @Override
        public boolean equals(Object obj) {
            // Any FileSource with an equal File counts as equal, which agrees with hashCode below.
            if (obj instanceof FileSource) {
                return getFile().equals(((FileSource)obj).getFile());
            }
            return super.equals(obj);
        }

        @Override
        public int hashCode() {
            return getFile().hashCode();
        }
    }

    private void logRoots(String tag, ArrayList<StorageRoot> roots) {
        for (StorageRoot r : roots) {
            Log.d("ROOTS", tag + ": Found root: " + r.getFile().getAbsolutePath() + "("
                    + (r.storageType == StorageType.INTERNAL ? "Internal" : "External"));
        }
    }

    /**
     * Null-safe, so a failed lookup can be passed straight in.
     */
    private boolean isUsable(File f) {
        return ((f != null) && f.exists() && f.canRead());
    }

    private String[] getEnvPaths(String key) {
        String path = System.getenv(key);
        if (path == null || path.isEmpty())
            return new String[]{};
        // A value such as "/storage/sdcard1:/storage/usbdisk" yields two paths; an unset or empty
        // variable yields none.
        return path.split(":");
    }

    private File canonicalize(File f) {
        try {
            // Resolves symlinks and "." or ".." so a volume reached by different paths compares
            // equal. On IOException the file is returned unchanged.
            return f.getCanonicalFile();
        } catch (IOException e) {
            return f;
        }
    }

    private ArrayList<StorageRoot> findAppExternalRoots(Context context) {
        ArrayList<StorageRoot> result = new ArrayList<>();

        {
            File dir = Environment.getExternalStorageDirectory();
            if (isUsable(dir)) {
                StorageType storageType;
                // Emulated primary storage is backed by the device's internal storage, so it is
                // labelled internal rather than removable.
                if (Environment.isExternalStorageEmulated())
                    storageType = StorageType.INTERNAL;
                else
                    storageType = StorageType.EXTERNAL;
                result.add(new StorageRoot(canonicalize(dir), storageType));
            }
        }

        // For "/storage/emulated/0/Android/data/app/files", group 1 is "/storage/emulated/0". For
        // "/storage/ABCD-1234/Android/data/app/files", only the second pattern matches, giving
        // "/storage/ABCD-1234".
        Pattern internal = Pattern.compile("^(/storage/emulated/[0-9]+)($|/.*)");
        Pattern external = Pattern.compile("^(/storage/[^/]+)($|/.*)");
        for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
            // getExternalFilesDirs returns null for a volume that is currently unavailable.
            if (dir == null)
                continue;
            Log.d("ROOTS", "External Files Dir: " + dir.getAbsolutePath());
            Matcher intRec = internal.matcher(dir.getAbsolutePath());
            // The internal pattern is tried first because the external one would also match
            // "/storage/emulated" and tag it EXTERNAL.
            if (intRec.matches()) {
                File path = canonicalize(new File(intRec.group(1)));
                Log.d("ROOTS", "Parsed path: " + path.getAbsolutePath());
                if (isUsable(path))
                    result.add(new StorageRoot(path, StorageType.INTERNAL));
            } else {
                Matcher exRec = external.matcher(dir.getAbsolutePath());
                if (exRec.matches()) {
                    File path = canonicalize(new File(exRec.group(1)));
                    Log.d("ROOTS", "Parsed path: " + path.getAbsolutePath());
                    if (isUsable(path))
                        result.add(new StorageRoot(path, StorageType.EXTERNAL));
                }
            }
        }
        logRoots("API", result);
        return result;
    }

    private ArrayList<StorageRoot> findEnvRoots() {
        String[] external = getEnvPaths("EXTERNAL_STORAGE");
        String[] secondary = getEnvPaths("SECONDARY_STORAGE");
        String[] emulated = getEnvPaths("EMULATED_STORAGE_TARGET");
        ArrayList<StorageRoot> results = new ArrayList<>();
        // Variables are scanned in this fixed order, and the order decides which duplicate
        // dedupeAndSort keeps.
        results.addAll(scanPaths(external));
        results.addAll(scanPaths(secondary));
        results.addAll(scanPaths(emulated));
        logRoots("ENV", results);
        return results;
    }

    private ArrayList<StorageRoot> scanMountedDevices() {
        ArrayList<StorageRoot> result = new ArrayList<>();
        MountTable mountTable = new MountTable();
        List pseudoFsTypes = Arrays.asList(PSEUDO_FS_TYPES);
        for (String baseDirName : MOUNT_ROOTS) {
            Log.d("ROOTS", "Checking " + baseDirName);
            final File baseDir = new File(baseDirName);
            if (!baseDir.exists() || !baseDir.canRead())
                continue;
            // The parent's device id is the reference: a child whose st_dev differs lives on a
            // separate filesystem mounted at that child.
            StatResult rootStat = StatReader.stat(baseDir.getAbsolutePath());
            if (rootStat == null) {
                Log.d("ROOTS", "Failed to stat " + baseDir.getAbsolutePath());
                continue;
            }
            File[] children = baseDir.listFiles();
            if (children == null)
                continue;
            for (File dir : children) {
                if (!dir.isDirectory() || !dir.canRead()) {
                    Log.d("ROOTS", "Skipping " + dir.getAbsolutePath());
                    continue;
                }
                // Canonicalized before stat and the mount lookup, so a symlinked child is judged
                // by its target, and its real path is compared with the mount points.
                dir = canonicalize(dir);
                StatResult stat = StatReader.stat(dir.getAbsolutePath());
                if (stat == null) {
                    Log.d("ROOTS", "Failed to stat " + dir.getAbsolutePath());
                    continue;
                }
                // With /storage on device 1 and /storage/sdcard1 on device 2, sdcard1 is kept. A
                // plain subdirectory shares device 1 and is skipped.
                if (stat.dev != rootStat.dev) {
                    // This one has its own device - looks promising
                    MountTable.MountEntry mountEntry = mountTable.findByPath(dir);
                    // A path absent from the mount table is not filtered out.
                    if (mountEntry != null && pseudoFsTypes.contains(mountEntry.fsType)) {
                        Log.d("ROOTS", "Blacklisted filesystem type: " + mountEntry.fsType);
                        continue;
                    }
                    Log.d("ROOTS", "Found device: " + dir.getAbsolutePath());
                    Log.d("ROOTS", "Device id is " + stat.dev + ", rdev is " + stat.rdev);
                    result.add(new StorageRoot(dir, StorageType.EXTERNAL));
                } else {
                    Log.d("ROOTS", "Does not look like an (active) device: " + dir.getAbsolutePath());
                }
            }
        }
        logRoots("TRAWLED", result);
        return result;
    }

    private ArrayList<StorageRoot> findKnownSdRoots() {
        ArrayList<StorageRoot> result = new ArrayList<>();
        for (String path : KNOWN_SD_PATHS) {
            File root = canonicalize(new File(path));
            if (isUsable(root))
                result.add(new StorageRoot(root, StorageType.EXTERNAL));
        }
        logRoots("KNOWN", result);
        return result;
    }

    /**
     * Passes are concatenated in this order, so the API pass takes priority when the same path
     * turns up again later.
     */
    public ArrayList<FileEntry> listStorages(Context context) {
        ArrayList<StorageRoot> roots = new ArrayList<>();
        roots.addAll(findAppExternalRoots(context));
        roots.addAll(findEnvRoots());
        roots.addAll(scanMountedDevices());
        roots.addAll(findKnownSdRoots());
        int counter = 0;
        ArrayList<FileEntry> result = new ArrayList<>();
        for (StorageRoot r : dedupeAndSort(roots)) {
            FileEntry e = new FileEntry(r);
            e.setIconRes(R.drawable.baseline_sd_storage_black_36);
            String customName;
            if (r.storageType == StorageType.INTERNAL) {
                // Counts only internal roots: with two of them, the names are "Internal" and
                // "Internal 2".
                counter += 1;
                customName = "Internal";
                if (counter > 1)
                    customName += " " + counter;
            } else {
                customName = e.getArchiveName();
            }
            // getTotalBytes runs StatFs on every listed root while the list is built.
            customName += " (" + Formatter.formatFileSize(context, r.getTotalBytes()) + ")";
            e.setCustomName(customName);
            result.add(e);
        }
        return result;
    }

    /**
     * Returns the first location that exists and can be read, trying the data directory, then
     * primary external storage, then the filesystem root. Returns null when none qualifies.
     */
    public AbstractFile findReadableRoot() {
        AbstractFile[] fallbacks = {
                new FileSource(Environment.getDataDirectory()),
                new FileSource(Environment.getExternalStorageDirectory()),
                new FileSource("/"),
        };
        for (AbstractFile f : fallbacks) {
            if (f.exists() && f.canRead())
                return f;
        }
        return null;
    }
}
