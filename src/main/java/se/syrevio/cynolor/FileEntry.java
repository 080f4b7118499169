/*
 * Wraps a file for one row of a listing and adds selection, visibility, a custom name and an icon
 * override. Name, size and type questions go straight to the wrapped AbstractFile. getIconRes and
 * formatSize turn that into an icon resource and a readable size.
 */
package se.syrevio.cynolor;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import se.cynolor.ui.BrowserFragment;
import se.syrevio.util.Util;
import se.syrevio.core.image.AbstractFile;

/**
 * One row in a listing. It wraps an AbstractFile with UI state: selection, selectable flag, hidden
 * flag, custom name and icon override.
 */
public class FileEntry {
    private boolean selected = false;
    private boolean selectable = true;
    private boolean hidden = false;
    /**
     * 0 means no override; getIconRes then picks an icon from the file's type and name.
     */
    private int iconRes = 0;
    private AbstractFile archive;
    private String customName;

    public FileEntry(AbstractFile archive) {
        this.archive = archive;
    }

    public String getArchiveName() {
        return archive.getName();
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setCustomName(String name) {
        this.customName = name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getDisplayName() {
        if(customName != null) {
            return customName;
        }

        return getArchiveName();
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public long getSize() {
        return archive.getSize();
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSymlink() {
        return archive.isSymlink();
    }

    public boolean isSpecialFile() {
        return archive.isSpecialFile();
    }

    public boolean isFolder() {
        return archive.isDirectory();
    }

    public AbstractFile getArchive() {
        return archive;
    }

    public String getSymlinkTarget() { return archive.getSymlinkTarget(); }

    /**
     * A cleared selectable flag hides any stored selection. toggleSelected still flips the stored
     * value, which shows again if the entry becomes selectable.
     */
    public boolean isSelected() {
        return selectable && selected;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Divides by 1024 per step and stops at the first unit under 1024, with up to two decimals.
     * 1023 gives "1023 B" and 1536 gives "1.5 KB". 1048576 gives "1 MB", because 1024 KB is not
     * under 1024. 2 x 1024^4 reaches 2048 at GB and ends as "2 TB".
     */
    public String formatSize() {
        String[] units = {"KB", "MB", "GB"};
        long size = getSize();
        String value;
        if (size >= 1024) {
            float fsize = (float) size;
            NumberFormat fmt = new DecimalFormat("0.##");
            value = null;
            for (String unit : units) {
                fsize = fsize / 1024;
                if (fsize < 1024) {
                    value = fmt.format(fsize) + " " + unit;
                    break;
                }
            }
            if (value == null) {
                value = fmt.format(fsize / 1024) + " TB";
            }
        } else {
            value = size + " B";
        }

        return value;
    }

    public void toggleSelected() {
        selected = !selected;
    }

    /**
     * A positive iconRes is returned as the icon resource itself. Otherwise the checks run in
     * order and the first match wins. 0 means no icon.
     */
    public int getIconRes() {
        if(this.iconRes > 0) {
            return this.iconRes;
        }

        if (isSymlink()) {
            return R.drawable.warning;
        }

        if (isSpecialFile()) {
            return R.drawable.warning;
        }

        if (isFolder()) {
            return R.drawable.folder;
        }

        if (Util.endsWithAnyIgnoreCase(getArchiveName(), BrowserFragment.ISO_EXTENSIONS)) {
            return R.drawable.file_cdimage;
        }

        if (Util.endsWithAnyIgnoreCase(getArchiveName(), BrowserFragment.BIN_EXTENSIONS)) {
            return R.drawable.file_cdimage;
        }

        if (Util.endsWithAnyIgnoreCase(getArchiveName(), BrowserFragment.ZIP_EXTENSIONS)) {
            return R.drawable.file_cfolder;
        }

        return 0;
    }

    /**
     * True only when the wrapped file is a StorageRoot.
     */
    public boolean isStorage() {
        return archive instanceof StorageRoots.StorageRoot;
    }
}
