/*
 * Loads one folder's entries off the UI thread. doInBackground wraps each child in a FileEntry,
 * sorts them and puts a ".." entry for a readable parent in front. onPostExecute then reports
 * either the list or the error to the callback on the UI thread. The scroll position is passed
 * unchanged to onLoaded, and a cancelled task reports onLoaderCancelled instead.
 */
package se.syrevio.cynolor.extract;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import se.syrevio.cynolor.FileEntry;
import se.syrevio.cynolor.R;
import se.syrevio.cynolor.ResourceException;
import se.cynolor.ui.FileListAdapter;
import se.syrevio.core.image.AbstractFile;

public class FolderLoader extends AsyncTask<Void, Void, Void>
{
	public interface Callback
	{
		void onLoaded(AbstractFile folder, ArrayList<FileEntry> files, int scrollPosition);
		void onError(Throwable ex);
		void onLoaderCancelled();
	}

	private final Callback callback;
	private ArrayList<FileEntry> files;
	private AbstractFile folder;
	private Throwable error;
	private int scrollPosition;

	public FolderLoader(Callback callback, AbstractFile folder, int scrollPosition)
	{
		this.callback = callback;
		this.folder = folder;
		this.scrollPosition = scrollPosition;
		this.files = new ArrayList<>();
	}

	protected Void loadEntries(Void... v)
	{
		try
		{
			for (AbstractFile child : folder.listFiles())
			{
				files.add(new FileEntry(child));
			}

			Collections.sort(files, new FileListAdapter.EntryComparator());

			// Add a ".." entry for the parent folder at the top.
			final AbstractFile parent = folder.getParent();
			if (parent != null && parent.canRead())
			{
				final FileEntry prev = new FileEntry(parent);
				prev.setCustomName("..");
				prev.setSelectable(false);
				prev.setIconRes(R.drawable.prev_folder);
				// Hidden entries get no context menu in BaseBrowserFragment and open without
				// going on the back stack.
				prev.setHidden(true);
				// Inserted after sorting, so it stays at index 0 whatever order the comparator
				// gives.
				files.add(0, prev);
			}
		}
		catch (NullPointerException e)
		{
			// A NullPointerException raised while listing becomes a resource-based error message;
			// IOExceptions are passed on as they are.
			error = new ResourceException(R.string.error, R.string.error_loading_folder);
		}
		catch (IOException e)
		{
			error = e;
		}

		return null;
	}

	/**
	 * Only one callback fires, and an error discards any entries gathered before it.
	 */
	protected void deliverResult(Void v)
	{
		if (error != null)
			callback.onError(error);
		else
			callback.onLoaded(folder, files, scrollPosition);
	}

	@Override
	protected Void doInBackground(Void... v)
	{
		return loadEntries(v);
	}

	@Override
	protected void onCancelled()
	{
		callback.onLoaderCancelled();
	}

	@Override
	protected void onPostExecute(Void v)
	{
		deliverResult(v);
	}
}
