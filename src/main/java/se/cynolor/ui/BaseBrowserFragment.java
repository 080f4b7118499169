/*
 * Shared base for the file-browser screens: it inflates the browser layout, binds to a
 * BrowserViewModel and reacts to that model's LiveData streams rather than loading folders itself.
 * User actions such as item taps, the context menu, the new-folder dialog and back go to the view
 * model. The view model answers through its listing, busy, progress, message, toast and open
 * streams, which the observers route to showListing, setControlsEnabled, the activity's progress
 * dialog, and alert or toast popups. The host must be a CynoLorLauncherActivity, since several
 * methods cast getActivity() to it to lock the drawer and show progress. Subclasses supply
 * updateButtons.
 */
package se.cynolor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import se.syrevio.cynolor.BaseViewModel;
import se.syrevio.cynolor.BrowserViewModel;
import se.syrevio.cynolor.BrowserViewModel.Listing;
import se.syrevio.cynolor.FileEntry;
import se.syrevio.cynolor.R;
import se.syrevio.core.image.AbstractFile;
import se.syrevio.core.image.CdImage;

abstract class BaseBrowserFragment extends Fragment
	implements Observer<BrowserViewModel.OpenEvent>, View.OnClickListener, AdapterView.OnItemClickListener, BackHandler
{
	/**
	 * ALL_EXTENSIONS holds the three lists above joined in the same order, so keep it in step when
	 * extending them.
	 */
	public static final String[] ISO_EXTENSIONS = {".iso"};
	public static final String[] BIN_EXTENSIONS = {".bin", ".img", ".mdf", ".nrg"};
	public static final String[] ZIP_EXTENSIONS = {".zip"};
	public static final String[] ALL_EXTENSIONS = {".iso", ".bin", ".img", ".mdf", ".nrg", ".zip"};

	/**
	 * Scoped to this fragment in onCreate, so it outlives view recreation and still holds the
	 * current files when the view is rebuilt.
	 */
	BrowserViewModel viewModel;

	/**
	 * Shows a modal alert with one OK button whose empty listener relies on the dialog closing
	 * itself; used for view-model messages, file info and image info.
	 */
	public static void showMessage(Context context, CharSequence title, CharSequence text)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(text);
		builder.setNegativeButton(R.string.okay_button, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.show();
	}

    /**
     * Binds a fresh adapter over the listing's entries; a scroll position of zero or less leaves
     * the list at the top, while for example 12 moves the list to row 12.
     */
    private void showListing(Listing listing)
    {
        listView.setAdapter(new FileListAdapter(getActivity(), viewModel, R.layout.filerow, listing.files));
        if (listing.scrollPosition > 0)
            listView.setSelection(listing.scrollPosition);


		// Enable side menu.
		CynoLorLauncherActivity activity = (CynoLorLauncherActivity)getActivity();
		// Every completed listing unlocks the drawer again, after setControlsEnabled or
		// lockInterface disabled it, and has the options menu prepared for the new folder.
		if (activity != null)
		{
			activity.unlockAndCloseDrawer();
			activity.invalidateOptionsMenu();
		}

        // Buttons are refreshed last, once the adapter for the new folder is in place.
        updateButtons();
    }

	/**
	 * A true argument, as sent by busyObserver while the view model is busy, disables the list and
	 * all four buttons and locks the drawer; false restores them.
	 */
	private void setControlsEnabled(boolean lock)
	{
		CynoLorLauncherActivity activity = (CynoLorLauncherActivity)getActivity();

		if (lock)
		{
			listView.setEnabled(false);
			extractButton.setClickable(false);
			selectButton.setClickable(false);
			selectDirectoryButton.setClickable(false);
			newFolderButton.setClickable(false);

			if (activity != null)
				activity.lockInterface();
		}
		else
		{
			listView.setEnabled(true);
			extractButton.setClickable(true);
			selectButton.setClickable(true);
			selectDirectoryButton.setClickable(true);
			newFolderButton.setClickable(true);

			if (activity != null)
				activity.unlockInterface();
		}
	}

	/**
	 * Asks for a folder name in a single-line field; OK hands the typed text and the current first
	 * visible row to createFolder, with no check here for empty text.
	 */
	private void showNewFolderDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.new_folder_dlg_title);
        builder.setMessage(R.string.new_folder_dlg_message);

        final EditText input = new EditText(getActivity());
        input.setSingleLine();
        builder.setView(input);

        builder.setPositiveButton(R.string.okay_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String folderName = input.getText().toString();

                viewModel.createFolder(folderName, listView.getFirstVisiblePosition());
            }
        });

        builder.show();
    }

    /**
     * Only inflates the layout; view lookups wait until onViewCreated.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("AbstractBrowserFragment", "onCreateView");

        View view = inflater.inflate(R.layout.isomanager, container, false);

        return view;
    }

	/**
	 * Set in onViewCreated and null before that, which onDestroy guards against.
	 */
	ListView listView;
    protected Button extractButton;
    protected Button selectButton;
    protected Button newFolderButton;
    protected Button selectDirectoryButton;
    protected EditText filenameEdit;

	/**
	 * Maps a context-menu position to its entry through the current adapter; listView is the only
	 * view registered for context menus here, so the cast holds.
	 */
	protected FileEntry getContextItem(ContextMenuInfo menuInfo)
	{
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
		return getFileAdapter().getItemAt(info.position);
	}

	/**
	 * Saves the first visible row into the view model before the fragment goes away.
	 */
	@Override public void onDestroy()
	{
		super.onDestroy();

		if (viewModel != null && listView != null)
			viewModel.setScrollPosition(listView.getFirstVisiblePosition());
	}

	/**
	 * Observers use the fragment as lifecycle owner. LiveData only delivers once the owner is
	 * started, which is after onViewCreated has set listView, so showListing and
	 * setControlsEnabled can use the views.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("AbstractBrowserFragment", "onCreate");

		setHasOptionsMenu(true);

		viewModel = ViewModelProviders.of(this).get(BrowserViewModel.class);
		viewModel.listingLiveData.observe(this, folderObserver()); // Listen to when a folder contents change.
		viewModel.busyLiveData.observe(this, busyObserver());
		viewModel.progressLiveData.observe(this, progressObserver());
		viewModel.messageEvents.observe(this, messageObserver());
		viewModel.resourceEvents.observe(this, toastObserver());
		viewModel.openEvents.observe(this, this); // Listen to files to be opened.
	}

	/**
	 * Wires the views and reads the launch arguments that the activity's openFolderPicker and
	 * openFileSaver put in the bundle.
	 */
	@Override public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Log.d("AbstractBrowserFragment", "onViewCreated");

		super.onViewCreated(view, savedInstanceState);
		listView = (ListView)view.findViewById(R.id.list_view);

		extractButton = (Button)view.findViewById(R.id.extract_button);
		selectButton = (Button)view.findViewById(R.id.select_button);
		selectDirectoryButton = (Button)view.findViewById(R.id.select_directory_button);
		selectDirectoryButton.setOnClickListener(this);
		newFolderButton = (Button)view.findViewById(R.id.new_folder_button);
		newFolderButton.setOnClickListener(this);
		filenameEdit = (EditText)view.findViewById(R.id.filename_edit);

		// Not used in fragment-layout.
		selectDirectoryButton.setVisibility(View.GONE);
		newFolderButton.setVisibility(View.GONE);
		extractButton.setVisibility(View.GONE);
		selectButton.setVisibility(View.GONE);

		// Long presses open the menu built in onCreateContextMenu; short taps go to onItemClick.
		registerForContextMenu(listView);
		listView.setLongClickable(true);
		listView.setOnItemClickListener(this);

		String defaultDirectory = null;
		Bundle args = getArguments();
		if (args != null)
		{
			String saveFilename = args.getString("defaultFilename");
			if (saveFilename != null)
				filenameEdit.setText(saveFilename);
			defaultDirectory = args.getString("defaultDirectory");

			viewModel.defaultFileExtension = args.getString("defaultFileExtension");
			// getInt gives 0 when no pickId was passed, as with openFolderPicker.
			viewModel.pickId = args.getInt("pickId");
		}

        // Reuse the current listing if there is one.
        if (viewModel.currentFiles() == null)
		    viewModel.openPath(defaultDirectory);
        else
        {
            // Rebinding from the view model avoids a second folder load when only the view was
            // recreated.
            listView.setAdapter(new FileListAdapter(getActivity(), viewModel, R.layout.filerow, viewModel.currentFiles()));
            updateButtons();
        }
	}
	protected void showFolder(AbstractFile file)
	{
		// Update title
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		// getActivity() can be null when the fragment is detached, so the title update is skipped then.
		if (activity != null)
		{
			ActionBar ab = activity.getSupportActionBar();
			if (ab != null)
				ab.setTitle(file.getDisplayPath()); // Show full path
		}
	}
	protected void showInfoDialog(CdImage image)
	{
		showMessage(getActivity(), image.getName(), image.describe());
	}

    /**
     * Passes progress to the activity's single progress dialog, where a null value dismisses it.
     */
    protected void forwardProgress(BaseViewModel.Progress progress)
    {
        CynoLorLauncherActivity activity = (CynoLorLauncherActivity)getActivity();

        if (activity != null)
            activity.setProgress(progress);
    }

    /**
     * Only logs non-null open events; nothing else is done with them here.
     */
    @Override public void onChanged(BrowserViewModel.OpenEvent e)
    {
		if (e != null)
		{
			Log.d("AbstractBrowserFragment", "Got unhandled FileReady event");
		}
    }

	protected Observer<BaseViewModel.Progress> progressObserver()
	{
		return new Observer<BaseViewModel.Progress>()
		{
			@Override
			public void onChanged(BaseViewModel.Progress progress)
			{
				// Forward to activity.
				forwardProgress(progress);
			}
		};
	}

	protected Observer<BaseViewModel.Message> messageObserver()
	{
		return new Observer<BaseViewModel.Message>()
		{
			@Override
			public void onChanged(BaseViewModel.Message message)
			{
				if (message != null)
					showMessage(getActivity(), message.title, message.text);
			}
		};
	}

	/**
	 * Each value is a string resource id that is passed straight to Toast.makeText; null is
	 * skipped.
	 */
	protected Observer<Integer> toastObserver()
	{
		return new Observer<Integer>()
		{
			@Override
			public void onChanged(Integer text)
			{
				if (text != null)
					Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
			}
		};
	}

    protected abstract void updateButtons();
    /**
     * Returns null until showListing or onViewCreated has set an adapter.
     */
    protected FileListAdapter getFileAdapter() { return (FileListAdapter)listView.getAdapter(); }

    /**
     * Resolves both resource ids to text before showing the alert.
     */
    public void showResourceDialog(int titleResource, int messageResource)
    {
        Resources res = getResources();
        showMessage(getActivity(), res.getText(titleResource), res.getText(messageResource));
    }

    /**
     * Skipped when detached, because getDescription needs the application context.
     */
    protected void showFileInfo(AbstractFile file)
    {
        Activity context = getActivity();

		if (context != null)
		{
			String info = file.getDescription(context.getApplicationContext());
			showMessage(getActivity(), file.getName(), info);
		}
    }

    /**
     * Returns true when the row has no entry, so the click is consumed, and true after showing
     * info; it returns false for other items so the framework can pass them on.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
        FileEntry ele = getFileAdapter().getItemAt(menuInfo.position);
		if (ele == null)
            return true;

		if (item.getItemId() == R.id.fileinfo)
		{
			showFileInfo(ele.getArchive());
			handled = true;
		}

		return handled;
    }

	/**
	 * Called by the activity's onBackPressed when this is the primary navigation fragment and the
	 * drawer is closed.
	 */
	@Override
	public void onBack()
	{
		viewModel.goBack();
	}

	protected Observer<Listing> folderObserver()
	{
		return new Observer<Listing>()
		{
			@Override
			public void onChanged(final Listing listing)
			{
				if (listing != null)
					showListing(listing);
			}
		};
	}

	/**
	 * Passes the busy flag straight through, so true disables the controls.
	 */
	protected Observer<Boolean> busyObserver()
	{
		return new Observer<Boolean>()
		{
			@Override
			public void onChanged(Boolean busy)
			{
				if (busy != null)
					setControlsEnabled(busy);
			}
		};
	}

	/**
	 * Both selectDirectoryButton and newFolderButton send their clicks here, but only
	 * newFolderButton acts.
	 */
	@Override public void onClick(View v)
	{
		if (v == newFolderButton)
		{
			showNewFolderDialog();
		}
	}

	/**
	 * Hidden entries such as the ".." row get no menu. The info item is retitled for folders and
	 * hidden for entries that are neither a file nor a folder.
	 */
	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		Activity activity = getActivity();

		if (activity == null)
			return;

		AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
		FileEntry ele = getFileAdapter().getItemAt(info.position);
		if (ele == null || ele.isHidden())
			return;

		AbstractFile file = ele.getArchive();

		activity.getMenuInflater().inflate(R.menu.filecontext, menu);

		final MenuItem item = menu.findItem(R.id.fileinfo);

        if (file.isDirectory())
            item.setTitle(R.string.showfolderinfo);
        else if (!file.isFile())
            item.setVisible(false);
	}

	/**
	 * Also receives taps from the drawer's device list via the activity, so the entry is read from
	 * the clicked AdapterView rather than from listView. In selection mode a tap only toggles the
	 * entry. Otherwise the view model opens it, with the second argument false for hidden entries,
	 * and a false return falls back to showing the entry's info.
	 */
	@Override public void onItemClick(AdapterView<?> l, View v, int position, long id)
	{
		FileEntry entry = (FileEntry)l.getItemAtPosition(position);
		if (entry == null)
			return;

		FileListAdapter adapter = getFileAdapter();
		if (adapter != null && adapter.isSelectionMode())
		{
			entry.toggleSelected();
			adapter.notifyDataSetChanged();
		}
		else if (!viewModel.openEntry(entry.getArchive(), !entry.isHidden(), -1, listView.getFirstVisiblePosition()))
		{
			Log.d("BROWSER", "browseTo failed");
			showFileInfo(entry.getArchive());
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d("AbstractBrowserFragment", "onResume");
	}
}
