/*
 * Abstract file handle for some concrete storage, to be backed by a subclass. The base class
 * derives the base name, extension, description text and child lookup from the abstract accessors
 * getName, getSize, isSymlink and listFiles. Optional capabilities default to false or null until
 * a subclass overrides them: writing, symlinks, special files, volumes, roots, backing files and
 * directory creation.
 */
package se.syrevio.core.image;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Comparator;

import se.syrevio.cynolor.R;
import se.syrevio.util.Util;

public abstract class AbstractFile {

    /**
     * Shared by every instance of every subclass, so the ids from getPositionId form one sequence
     * for all files.
     */
    private static long idCounter = 0;

    public abstract FileLocator getLocator();

    public abstract String getName();

    public String getBaseName()
    {
        return Util.stripExtension(this.getName());
    }

    public String getExtension()
    {
        return Util.extension(this.getName());
    }

    public abstract String getPath();

    public abstract long getSize();

    public abstract AbstractFile getParent();

    /**
     * Returns the current counter value and then advances it, so successive calls on any files
     * yield 0, 1, 2 and so on.
     */
    public long getPositionId() {
        return idCounter++;
    }

    public abstract AbstractFile[] listFiles() throws IOException;

    public abstract boolean isDirectory();

    public abstract SeekableInputStream openInputStream() throws IOException;

    public abstract OutputStream openOutputStream() throws IOException;

    public abstract boolean exists();

    public abstract boolean isRandomAccess();

    public abstract boolean canRead();

    public AbstractFile getRoot() { return null; }

    public AbstractFile getBackingFile() { return null; }

    public boolean canWrite()
    {
        return false;
    }

    public boolean isFile()
    {
        return !isDirectory();
    }

    public boolean isSymlink()
    {
        return false;
    }

    public String getDisplayPath() {
        return getPath();
    }

    public boolean mkdir()
    {
        return false;
    }

    public boolean isVolume()
    {
        return false;
    }

    /**
     * Reports exactly one kind of detail. Special files take precedence over symlinks, and
     * symlinks over size. For example, a plain 1024-byte file gives the filesize text followed by
     * ": 1024".
     */
    public String getDescription(Context context)
    {
        String description = "";
        if(this.isSpecialFile())
        {
            description += context.getText(R.string.specialfile);
        }
        else if(this.isSymlink())
        {
            description += context.getText(R.string.symlinkto) + " " + this.getSymlinkTarget();
        }
        else
        {
            description += context.getText(R.string.filesize) + ": " + this.getSize();
        }
        return description;
    }

    public String getSymlinkTarget() {
        return null;
    }

    public boolean isSpecialFile() {
        return false;
    }

    public Comparator getComparator()
    {
        return null;
    }

    /**
     * Scans children in listFiles order and returns the first whose name matches, exactly or
     * ignoring case as requested. An IOException from the listing and an absent name both give
     * null.
     */
    public AbstractFile findChild(String name, boolean caseInsensitive)
    {
        AbstractFile[] children;
        try
        {
            children = this.listFiles();
        }
        catch(IOException e)
        {
            return null;
        }
        for(AbstractFile candidate : children)
        {
            if (caseInsensitive && candidate.getName().equalsIgnoreCase(name))
            {
                return candidate;
            } else if (!caseInsensitive && candidate.getName().equals(name))
            {
                return candidate;
            }
        }
        Log.d("AbstractFile", "Could not find file");
        return null;
    }
}
