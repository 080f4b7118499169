package se.cynolor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;

import se.syrevio.core.image.AbstractFile;
import se.syrevio.cynolor.BrowserViewModel;
import se.syrevio.cynolor.FileEntry;
import se.syrevio.cynolor.R;

/**
 * Adapter over the same FileEntry list it hands to ArrayAdapter, so getItemAt and getEntries read
 * the list the base class displays.
 */
public class FileListAdapter extends ArrayAdapter {
	public static class EntryComparator implements Comparator {

		@Override
		public int compare(Object object1, Object object2) {
			return compareEntries((FileEntry) object1, (FileEntry) object2);
		}

		/**
		 * Folders come before files; within each group entries order by archive name.
		 * String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
		 */
		public int compareEntries(FileEntry lhs, FileEntry rhs) {
			// Folders are sorted before files
			if (lhs.isFolder() && !rhs.isFolder()) {
				return -1;
			} else if (!lhs.isFolder() && rhs.isFolder()) {
				return 1;
			} else {
				return lhs.getArchiveName().compareTo(rhs.getArchiveName());
			}
		}

	}

	private Context context;
	private BrowserViewModel viewModel;
	
	/**
	 * Returns an empty list when nothing is selected. Order follows the adapter list, not the
	 * order of selection.
	 */
	public ArrayList<AbstractFile> getSelectedFiles() {
		ArrayList<AbstractFile> result = new ArrayList<>();
		for (FileEntry e: getEntries()) {
			if (e.isSelected()) {
				result.add(e.getArchive());
			}
		}
		return result;
	}
	
	

	private int layoutResId;
	private ArrayList<FileEntry> entries;

	FileListAdapter(Context context, BrowserViewModel model, int layoutResourceId,
                    ArrayList<FileEntry> data) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.viewModel = model;
		this.layoutResId = layoutResourceId;
		this.entries = data;
	}
	
	/**
	 * Render the view for a file list entry (either new or reused).
	 * @param item The view to render.
	 * @param entry The file entry to display.
	 * @param showSelectImage true if the image showing the selection status should be visible.
	 */
	public static void  bindView(View item, FileEntry entry, boolean showSelectImage) {
		// Get references to the UI elements
		Context context = item.getContext();
		TextView textviewFileName = item.findViewById(R.id.display_name);
		TextView textviewFileInfo = item.findViewById(R.id.file_info);
		ImageView checkmarkImage = item.findViewById(R.id.imageView1);
		ImageView fileIcon = item.findViewById(R.id.fileicon);

		// Set the display name
		textviewFileName.setText(entry.getDisplayName());

		// Set info text
		String fileInfo;
		// The first matching kind wins, so a symlink to a folder shows the symlink text.
		if (entry.isSymlink()) {
			fileInfo = context.getString(R.string.symlinkto) + " " + entry.getSymlinkTarget();
		} else if (entry.isSpecialFile()) {
			fileInfo = context.getString(R.string.specialfile);
		} else if (entry.isStorage()) {
			fileInfo = context.getString(R.string.storage);
		} else if (entry.isHidden()) {
			fileInfo = "";
		} else if (entry.isFolder()) {
			fileInfo = context.getString(R.string.folder);
		} else {
			fileInfo = entry.formatSize();
		}
		// Guards against a null size string so the text view never receives null.
		if (fileInfo == null) {
			fileInfo = "";
		}
		textviewFileInfo.setText(fileInfo);

		// Show checkmark if selectable and in selection mode
		boolean useCheckmark = showSelectImage && entry.isSelectable();
		if (useCheckmark) {
			checkmarkImage.setVisibility(View.VISIBLE);
			checkmarkImage.setImageResource(entry.isSelected()?
					R.drawable.btn_check_on:R.drawable.btn_check_off);
		} else {
			checkmarkImage.setVisibility(View.GONE);
		}

		// Show or hide file icon depending on file type
		int iconRes = entry.getIconRes();

		// A resource id of 0 means no icon, and GONE hides the view so it takes no space.
		if (iconRes == 0) {
			fileIcon.setVisibility(View.GONE);
		} else {
			fileIcon.setImageResource(iconRes);
			fileIcon.setVisibility(View.VISIBLE);
		}
	}

	public FileEntry getItemAt(int i) {
		return entries.get(i);
	}

	public ArrayList<FileEntry> getEntries() {
		return entries;
	}
	/**
	 * Selection mode is kept in the view model's flag, not in the adapter. notifyDataSetChanged
	 * redraws the rows so the checkmarks appear.
	 */
	public void enableSelection() {
		viewModel.selectionMode = true;
		notifyDataSetChanged();
	}
	/**
	 * Every selected flag is cleared, so entering selection mode again starts with nothing
	 * selected.
	 */
	public void clearSelection() {
		viewModel.selectionMode = false;

		for (FileEntry e: entries) {
			e.setSelected(false);
		}
		notifyDataSetChanged();
	}

	public boolean isSelectionMode() {
		return viewModel.selectionMode;
	}

	@Override
	public Object getItem(int i)
	{
		return getItemAt(i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View mView = convertView;
		// Create new view
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			mView = vi.inflate(layoutResId, null);
		}

		bindView(mView, entries.get(position), isSelectionMode());
		return mView;
	}
}
