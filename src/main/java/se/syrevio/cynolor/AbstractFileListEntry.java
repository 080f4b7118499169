package se.syrevio.cynolor;

import se.syrevio.utils.io.AbstractFile;

/**
 * Wrapper class to add additional state information such as selection status to a file listing item.
 * @see AbstractFile
 */
public class AbstractFileListEntry {

    /**
     * Size thresholds use binary units, and the division below truncates: 1536 bytes gives "1 kB"
     * and 1048575 gives "1023 kB".
     */
    private static final int GB_MUL = 1024*1024*1024;
	private static final int MB_MUL = 1024*1024;
	private static final int kB_MUL = 1024;
	private AbstractFile file;
	private boolean selected = false;
	private boolean selectable = true;
	private boolean hasCustomIcon = false;
	private boolean isBackEntry = false;
	private int customIconRes;
	private String nameOverride;


	/**
	 * Leaves file null, so every accessor except getName (when a display name is set) throws
	 * NullPointerException until a file is supplied.
	 */
	public AbstractFileListEntry(){}

	/**
	 * Constructor that creates an AbstractFileListEntry with an AbstractFile.
	 * @param file
	 */
	public AbstractFileListEntry(AbstractFile file)
	{
		this.file = file;
	}

	public String getName(){
		return nameOverride != null ? nameOverride:file.getName();
	}

	public String getPath(){
		return file.getPath();
	}

	public long length(){
		return file.length();
	}

	public boolean isSymbolicLink(){
		return file.isSymbolicLink();
	}

	public boolean isSpecialFile(){
		return file.isSpecialFile();
	}

	public boolean isDirectory(){
		return file.isDirectory();
	}

	public AbstractFile getFile(){
		return file;
	}

	public String readSymbolicLink(){
		return file.readSymbolicLink();
	}

	/**
	 * Override what name to show on-screen
	 * when displaying this entry.
	 * @param name	Display name.
	 */
	public void setDisplayName(String name){
		this.nameOverride = name;
	}

	public void setSelected(boolean selected){
		this.selected = selected;
	}

	public boolean hasCustomIcon(){
		return hasCustomIcon;
	}

	public int getCustomIconRes(){
		return this.customIconRes;
	}

	/**
	 * Also raises hasCustomIcon, and nothing clears that flag again.
	 */
	public void setCustomIconRes(int resid){
		customIconRes = resid;
		hasCustomIcon = true;
	}

	/**
	 * An entry that is not selectable always reports unselected, but its selected flag is kept and
	 * shows again if it becomes selectable.
	 */
	public boolean isSelected(){
		return selectable && selected;
	}

	public boolean isSelectable(){
		return selectable;
	}

	/**
	 * Marks a file as a back-entry.
	 * This is used to show which entry is used to
	 * navigate to the previous directory. 
	 * 
	 * By default, this is false for each instance 
	 * of AbstractFileListEntry.
	 * @param isBackEntry
	 */
	public void markAsBackEntry(boolean isBackEntry){
		this.isBackEntry = isBackEntry;
	}

	public boolean isBackEntry(){
		return isBackEntry;
	}

	public void setSelectable(boolean selectable){
		this.selectable = selectable;
	}

	/**
	 * Gets the size of the file that this entry represents, appended
	 * with a byte size denomination.
	 * @return String	The size of the file, formatted.
	 */
	public String getFormattedLength(){

		// Example: 3221225472 bytes is exactly three GB_MUL, so this returns "3 GB".
		final long length = length();
		if (length >= GB_MUL){
			return (length / GB_MUL) + " GB";
		}

		if (length >= MB_MUL){
			return (length / MB_MUL) + " MB";
		}

		if (length >= kB_MUL){
			return (length / kB_MUL) + " kB";
		}

		return length + " B";
	}

	/**
	 * Flips the stored flag even when the entry is not selectable.
	 */
	public void toggleSelected() {
		selected = !selected;
	}
}
