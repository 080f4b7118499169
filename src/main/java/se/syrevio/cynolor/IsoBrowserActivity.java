/*
 * Runs a list-based browser over the device file system, zip archives and disc images, and also
 * serves as a folder or new-file picker for other instances of itself. Navigation goes through
 * browseTo, which takes a one-permit semaphore and locks the UI. Directories go to
 * _browseToInternal, which records history and starts an UpdateFileListAsyncTask whose outcome
 * reaches finalizeBrowseTo. Files in browse mode go to an OpenFileAsyncTask whose outcome arrives
 * in onAbstractFileOpened. The permit is given back by an early exit in browseTo, by
 * onAbstractFileOpened on failure, or by finalizeBrowseTo. Extraction and conversion launch a
 * picker instance with startActivityForResult and continue in onActivityResult.
 */
package se.syrevio.cynolor;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.Semaphore;

import se.syrevio.utils.ISO9660.ISO9660File;
import se.syrevio.utils.Useful;
import se.syrevio.utils.io.AbstractFile;
import se.syrevio.utils.io.AbstractFileFactory;
import se.syrevio.utils.io.CDImageFile;
import se.syrevio.utils.io.CDToc;
import se.syrevio.utils.io.CDTrackInfo;
import se.syrevio.utils.io.FileSystemFile;
import se.syrevio.utils.io.ZipArchiveFile;

public class IsoBrowserActivity extends ListActivity implements View.OnClickListener {

	/**
	 * Carries string resource ids for a dialog title and message; the message resource is turned
	 * into text only when a Context was supplied.
	 */
	public static class IsoBrowserException extends Exception {
		int titleId;
		int messageId;
		Context context=null;
		public IsoBrowserException(int titleId, int messageId) {
			super();
			this.messageId = messageId;
			this.titleId=titleId;
		}
		public IsoBrowserException(int titleId, int messageId, Throwable cause) {
			super(cause);
			this.messageId = messageId;
			this.titleId=titleId;
		}
		public IsoBrowserException(Context context, int titleId, int messageId) {
			super();
			this.context = context;
			this.messageId = messageId;
			this.titleId=titleId;
		}
		public IsoBrowserException(Context context, int titleId, int messageId, Throwable cause) {
			super(cause);
			this.context = context;
			this.messageId = messageId;
			this.titleId=titleId;
		}
		public int getTitleId() {
			return titleId;
		}
		/**
		 * Builds the text from the resolved message resource plus a newline when a context exists,
		 * then appends the cause's message; with neither a context nor a cause the result is an
		 * empty string.
		 */
		@Override
		public String getMessage() {
			String message="";
			if(context!=null) {
				message+=context.getText(messageId).toString()+"\n";
			}
			Throwable cause=getCause();
			if(cause!=null) {
				message+=cause.getMessage();
			}
			return message;
		}
		
		
	}
	
	/**
	 * One back-stack frame: the folder that was left and the first visible row at that moment, so
	 * going back can restore the scroll.
	 */
	private class HistoryEntry {
		AbstractFile file;
		int scrollPosition;
		public HistoryEntry(AbstractFile file, int scrollPosition) {
			this.file = file;
			this.scrollPosition = scrollPosition;
		}
		public int getScrollPosition() {
			return scrollPosition;
		}
		public AbstractFile getFile() {
			return file;
		}
	}
	/**
	 * Read for "pref_allownonrandom", which decides whether files without random access may be
	 * opened or offered in the context menu.
	 */
	SharedPreferences preferences;
	
	/**
	 * The folder now listed; assigned only in finalizeBrowseTo after a listing succeeds, so it
	 * stays null until the first listing completes.
	 */
	private AbstractFile currentRoot=null;
	/**
	 * While true, row clicks toggle selection instead of navigating, and extraction takes only the
	 * selected rows.
	 */
	private boolean inSelectionMode=false;
	/**
	 * Appended in new-file mode to a typed name that contains no dot.
	 */
	private CharSequence defaultFileExtension=null;
	/**
	 * Single permit guarding navigation; browseTo uses tryAcquire, so a request made while another
	 * is running is dropped rather than queued.
	 */
	private Semaphore browsingSemaphore= new Semaphore(1);
	private FileArrayAdapter adapter;
	/**
	 * One of the ACTIVITY_* values, read from the intent extra "activityMode" with browse as the
	 * default.
	 */
	private int activityMode=ACTIVITY_BROWSE;
	/**
	 * File under the last long press; set in onCreateContextMenu and used in
	 * onContextItemSelected.
	 */
	private AbstractFile contextMenuActiveSelection=null;
	/**
	 * Set once the user agrees to overwrite, so the re-entrant call of onCreateNewFileClicked
	 * skips the existence check.
	 */
	private boolean confirmNewFileOverwrite=false;
	private final OverwriteDialog overwriteDlg = new OverwriteDialog(this);
	
	private Button extractButton;
	private Button selectButton;
	private Button selectFolderButton;
	private Button newFolderButton;
	private EditText filenameEdit;
	private CharSequence currentTitle; // Set by customizeInterfaceForFolder
	/**
	 * Folders to return to with the back key, most recent on top.
	 */
	private Stack<HistoryEntry> browsingHistory;
	
	/**
	 * Values for the "activityMode" extra; PICKFOLDER and NEWFILE make the activity hand a path
	 * back through setResult instead of opening files.
	 */
	public static final int ACTIVITY_PICKFILE=1;
	public static final int ACTIVITY_PICKFOLDER=2;
	public static final int ACTIVITY_BROWSE=3;
	public static final int ACTIVITY_NEWFILE=4;
	
	/**
	 * Request codes for the picker launches, told apart in onActivityResult.
	 */
	private static final int GET_FOLDER_FOR_EXTRACTION=0;
	private static final int GET_FOLDER_FOR_CONVERSION=1;
	/**
	 * Created with its source in convertImageToIso and kept until the picker returns, when
	 * onActivityResult gives it a target and executes it.
	 */
	private ConvertToIsoAsyncTask convertToIsoAsyncTask=null;
	
	/**
	 * Suffix lists checked with Useful.iEndsWithOneOf; raw image names get both browse and convert
	 * in the context menu, and allSupported marks names that look openable when non-random access
	 * is refused.
	 */
	public static final String[] cookedImageFileTypes = {".iso"};
	public static final String[] rawImageFiletypes = {".bin",".img",".mdf",".nrg"};
	public static final String[] zipFileTypes = {".zip"};
	public static final String[] allSupported = {".iso",
    	".bin",".img",".mdf",".nrg", ".zip"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);

		setContentView(R.layout.isomanager);
		
		// Preferences are loaded before any browse because browseTo reads them.
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		browsingHistory = new Stack<HistoryEntry>();
		
		extractButton=(Button)findViewById(R.id.extract_button);
        extractButton.setOnClickListener(this);
        selectButton=(Button)findViewById(R.id.select_button); 
        selectButton.setOnClickListener(this); 
        selectFolderButton=(Button)findViewById(R.id.select_directory_button); 
        selectFolderButton.setOnClickListener(this);
        newFolderButton=(Button)findViewById(R.id.new_folder_button); 
        newFolderButton.setOnClickListener(this);
        filenameEdit=(EditText)findViewById(R.id.filename_edit);

        String defaultDirectory=null; // The directory that will be opened. One may be given to us
		
        // Set activity mode and load parameters from bundle, if such a bundle exists
        Bundle extras = getIntent().getExtras();
		// Extras come from another instance launching this one as a picker: mode, prefilled
		// filename, start directory and extension.
		if(extras!=null) {
			activityMode=extras.getInt("activityMode",activityMode);
			
			CharSequence tmp=extras.getString("defaultFilename");
			if(tmp!=null) {
				filenameEdit.setText(tmp);
			}
			
			defaultDirectory=extras.getString("defaultDirectory");
			defaultFileExtension=extras.getString("defaultFileExtension");
		}
		
		// If we're in file mode, change the name of the select folder button
		if(activityMode==ACTIVITY_NEWFILE) {
			// Only the label changes here; whether the button shows is decided per folder in
			// customizeInterfaceForFolder.
			selectFolderButton.setText(R.string.create_file);
		}
        
		// Validate the directory we might have gotten passed
		AbstractFile rootToSet=null;
		// A passed directory is used only if it exists and is readable; otherwise the fallback
		// list below decides.
		if(defaultDirectory!= null && !defaultDirectory.equals("")) {
			AbstractFile root=new FileSystemFile(defaultDirectory);
			if(root!=null && root.exists() && root.canRead()) {
				rootToSet=root;
			}
		}

		// If no directory was passed, proceed to test what to open. First /data, then sdcard. If that's not valid, then /.
		if(rootToSet==null) {
			AbstractFile[] dirsToTry=new AbstractFile[]{
					new FileSystemFile(Environment.getDataDirectory()),
					new FileSystemFile(Environment.getExternalStorageDirectory()),
					new FileSystemFile("/"),
			};
	
			
			// The first candidate that exists and is readable wins; if none does, rootToSet stays
			// null and browseTo gives the permit back without listing anything.
			for(AbstractFile f : dirsToTry) {
				if(f==null) {
					continue;
				}
				if(f.exists() && f.canRead()) {
					rootToSet=f;
					break;
				}
			}
		}

		
		// Long-click registration is what lets onCreateContextMenu run for rows.
		ListView thisListView = getListView();
		thisListView.setLongClickable(true);
		registerForContextMenu(thisListView);
		
		// No history push on the first browse, since there is no current folder yet to push.
		browseTo(rootToSet, false, -1);
		
	}

	/**
	 * Outside browse mode only Preferences stays visible. Disc info needs the current root to be
	 * exactly an ISO9660File backed by exactly a CDImageFile; convert additionally needs
	 * canConvertToIso to be true.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean fileInfoVisible=false, aboutButtonVisible=false,
			discInfoVisible=false, convertVisible=false,
			preferencesVisible=true;
		
		if (activityMode==ACTIVITY_BROWSE) {
			preferencesVisible=true;
			fileInfoVisible=true;
			aboutButtonVisible=true;
			
			// Exact class comparisons throughout: subclasses of ISO9660File or CDImageFile do not
			// enable disc info or conversion. Before the first browse has set currentRoot, neither
			// is shown.
			if(currentRoot!=null && currentRoot.getClass().equals(ISO9660File.class)) {
				AbstractFile backingFile=currentRoot.getBackingAbstractFile();
				
				if(backingFile!=null && backingFile.getClass().equals(CDImageFile.class)) {
					CDImageFile image=(CDImageFile)backingFile;
					discInfoVisible=true;
					if(image.canConvertToIso()) {
						convertVisible=true;
					}
				}
			}
		}
		
		// Every item is set on each call, so an item hidden for one folder reappears for another.
		menu.findItem(R.id.convert).setVisible(convertVisible);
		menu.findItem(R.id.fileinfo).setVisible(fileInfoVisible);
		menu.findItem(R.id.button_about).setVisible(aboutButtonVisible);
		menu.findItem(R.id.discinfo).setVisible(discInfoVisible);
		menu.findItem(R.id.button_open_preferences).setVisible(preferencesVisible);
		
		return true;
	}
	
	/**
	 * Disables the list and makes the four buttons unclickable while a browse runs;
	 * unlockInterface undoes it and is paired with each release of browsingSemaphore.
	 */
	private void lockInterface() {
		getListView().setEnabled(false);
		extractButton.setClickable(false);
		selectButton.setClickable(false);
		selectFolderButton.setClickable(false);
		newFolderButton.setClickable(false);
	}
	
	private void unlockInterface() {
		getListView().setEnabled(true);
		extractButton.setClickable(true);
		selectButton.setClickable(true);
		selectFolderButton.setClickable(true);
		newFolderButton.setClickable(true);
	}
	
	/**
	 * Invokes operations on the browser-UI needed to customize it for the present folder.
	 * Called after a new folder has been browsed to.
	 */
	private void customizeInterfaceForFolder(AbstractFile folder) {

		// Hide buttons unless we are looking at our own files.
		if(folder.getClass().equals(FileSystemFile.class)) {
			// On the plain file system extract and select are hidden; the folder and new-folder
			// buttons show only in the two picker modes, and the filename field only in new-file
			// mode.
			extractButton.setVisibility(View.GONE);
			selectButton.setVisibility(View.GONE);
			
			if(activityMode==ACTIVITY_PICKFOLDER) {
				selectFolderButton.setVisibility(View.VISIBLE);
				newFolderButton.setVisibility(View.VISIBLE);
			}
			else if(activityMode==ACTIVITY_NEWFILE) {
				selectFolderButton.setVisibility(View.VISIBLE);
				newFolderButton.setVisibility(View.VISIBLE);
				filenameEdit.setVisibility(View.VISIBLE);
			}
			else {
				selectFolderButton.setVisibility(View.GONE);
				newFolderButton.setVisibility(View.GONE);				
			}
			
			currentTitle=folder.getPath();
		}
		else if(folder.getClass().equals(ZipArchiveFile.class)) {
			// Zip listings show extract and select and hide the picker buttons; the title has the
			// form "[archive name]:/path".
			ZipArchiveFile theFile=(ZipArchiveFile)folder;
			extractButton.setText(R.string.button_extract_all_zip);
			extractButton.setVisibility(View.VISIBLE);
			selectButton.setVisibility(View.VISIBLE);
			selectFolderButton.setVisibility(View.GONE);
			newFolderButton.setVisibility(View.GONE);
			currentTitle="["+theFile.getArchiveName()+"]:/"+folder.getPath();
		}
		else if(folder.getClass().equals(ISO9660File.class)) {
			// Image listings use the image extract label, and the title is built from the volume
			// string of the ISO instance; a folder of any other class leaves currentTitle
			// unchanged.
			ISO9660File theFile=(ISO9660File)folder;
			extractButton.setText(R.string.button_extract_all_image);
			extractButton.setVisibility(View.VISIBLE);
			selectButton.setVisibility(View.VISIBLE); 
			
			currentTitle="["+theFile.getIsoInstance().getVolumeString()+"]:/"+folder.getPath();
		}
		
		// From Honeycomb on, invalidating the menu makes onPrepareOptionsMenu run again so it sees
		// the new root.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			ApiLevel11Wrapper.invalidateOptionsMenu(this);
		}

	}
	
	
	
	/**
	 * Pushes the folder being left, with its first visible row, unless the stack top already has
	 * the same path, then starts the listing task. addToHistory must only be true once currentRoot
	 * is set. The permit stays held; finalizeBrowseTo releases it.
	 */
	private void _browseToInternal(AbstractFile newRoot, boolean addToHistory, int scrollPosition) {
		
		
		if(addToHistory) {
			// Push the old root to the history, so that we can return to it later.
			// If this folder already was the last history entry, skip it
			HistoryEntry lastHistory;
			if(!browsingHistory.empty() && (lastHistory=browsingHistory.peek())!=null) {
				if(!lastHistory.getFile().getPath().equals(currentRoot.getPath()))
					browsingHistory.push(new HistoryEntry(currentRoot, getListView().getFirstVisiblePosition()));
			}
			else {
				browsingHistory.push(new HistoryEntry(currentRoot, getListView().getFirstVisiblePosition()));
			}
		}
		
		
		// The scroll position travels with the task so finalizeBrowseTo can restore it.
		UpdateFileListAsyncTask updateFileListAsyncTask=new UpdateFileListAsyncTask(this);
		updateFileListAsyncTask.setRoot(newRoot);
		updateFileListAsyncTask.setScrollPosition(scrollPosition);
		updateFileListAsyncTask.execute((Void)null);
	}
	
	/**
	 * A non-null root means the file opened and is listed like a folder, keeping the permit held.
	 * Null means failure: if the task did not try, no error is shown but the file's information
	 * appears after unlocking; otherwise the exception picks the dialog, falling back to a generic
	 * message.
	 */
	public void onAbstractFileOpened(AbstractFile newRoot, OpenFileAsyncTask task) {
		if(newRoot==null) {
			AbstractFile didNotTryFile=null;
			if(task.didNotEvenTry()) {
				didNotTryFile=task.getDidNotTryFile();
				
			}
			else {
				Throwable exception=task.getCatchedException();
				if(exception==null) {
					showMessageDialog(R.string.error, R.string.failed_to_open_image);
				}
				else {
					// Exact class match, so subclasses of IsoBrowserException take the generic
					// branch that uses their plain message.
					if (exception.getClass().equals(IsoBrowserException.class)) {
						IsoBrowserException e=(IsoBrowserException)exception;
						showMessageDialog(e.getTitleId(), e.getMessage());
					}
					else {
						if(exception.getMessage()!=null) {
							showMessageDialog(R.string.error, exception.getMessage());
						}
						else {
							showMessageDialog(R.string.error, R.string.failed_to_open_image);
						}
	
					}
				}
				
			}
			
			// The UI and permit are handed back before the popup, so the failed open no longer
			// blocks navigation.
			unlockInterface();
			browsingSemaphore.release();
			if(didNotTryFile!=null) {
				showFileInformationPopup(didNotTryFile);
			}
		}
		else {
			_browseToInternal(newRoot, task.shouldAddToHistory(), task.getScrollPosition());
		}
		
	}
	
	/**
	 * Tries to browse to a specific folder/archive/file. If it is a valid folder,
	 * archive or iso-file, then it will open up.
	 * Otherwise it will open as a normal file.
	 * @param abstractFile The file to open
	 * @param addToHistory Should we add the previous file to the history?
	 * @param scrollPosition An integer indicating at which scroll position the new folder should be browsed to. -1 means just browse to the top.
	 * @return True if the file was handled here, otherwise false.
	 */
	private boolean browseTo(AbstractFile abstractFile, boolean addToHistory, int scrollPosition) {
		boolean result = false;

		// We want to be able to wait until the current operation is completed.
		// It gets released again once browsing has finished or failed.
		if(!browsingSemaphore.tryAcquire()) {
			// The request is dropped and false is returned, which onListItemClick turns into a
			// file information popup.
			Log.d("browseTo", "Could not acquire browsingSemaphore.");	
		}
		else {
			lockInterface();

			// Nothing to open: the permit and UI are given back at once and the result is false.
			if(abstractFile == null || !abstractFile.exists()) { 
				browsingSemaphore.release();
				unlockInterface();
			}
			else {
				AbstractFile newRoot = null; 

				if(abstractFile.isDirectory()) {
					newRoot = abstractFile;
				}
				else {
					// In picker modes files are never opened; newRoot stays null, the permit is
					// released below and false lets the caller show file information.
					if(activityMode!=ACTIVITY_BROWSE)
						newRoot=null; // If not browsing, we don't need to do any special handling if we try to open a file.
					else {
						// Unless the preference allows it, a file without random access is not
						// opened. A name with a supported suffix gets an explanatory dialog and
						// true, so the caller adds nothing; any other name returns false, and the
						// caller shows file information. Example: a non-random "a.zip" gives the
						// dialog, "notes.txt" gives the popup.
						if(!preferences.getBoolean("pref_allownonrandom", false)
							&& !abstractFile.isRandomAccess()) {
							boolean showFileInfo=true;
							
							// Check if it was possible that the file actually was an archive
							if (Useful.iEndsWithOneOf(abstractFile.getName(), allSupported)) {
								showFileInfo=false;
								showMessageDialog(R.string.info, R.string.non_random_access_disabled);
							}
							browsingSemaphore.release();
							unlockInterface();
						
							result=!showFileInfo;
							return result;
						}
						else {
							// Offload the opening to an asynctask to prevent the ui from freezing			
							OpenFileAsyncTask task=new OpenFileAsyncTask(this, addToHistory, scrollPosition);
							// The permit and UI lock stay held; onAbstractFileOpened either
							// releases them or passes the opened root on to the listing.
							task.execute(abstractFile);
							result = true;
							return result;
						}
					}
				}

				if(newRoot != null) {
					_browseToInternal(newRoot, addToHistory, scrollPosition);
					result = true;
				}
				else {
					browsingSemaphore.release();
					unlockInterface();
				}
			}
		}

		return result;
	}
	
	/**
	 * Called when the updateFileListAsyncTask has finished... updating the file list. 
	 * @param task The task, so that we can pick whichever data and other metastuff from it that we want to.
	 */
	void finalizeBrowseTo(boolean success, UpdateFileListAsyncTask task) {
		// On failure currentRoot and the adapter are left as they were, so the previous folder
		// stays listed.
		if(success) {
			AbstractFile newRoot = task.getRoot();
			ArrayList<AbstractFileListEntry> fileList = task.getListEntries();
			
			// currentRoot changes only here, and before customizeInterfaceForFolder, because the
			// menu invalidation there reads it.
			currentRoot = newRoot;
			adapter = new FileArrayAdapter(this, R.layout.filerow, fileList);
			setListAdapter(adapter);
			customizeInterfaceForFolder(currentRoot);
			setTitle(currentTitle);
			
			int scrollPosition=task.getScrollPosition();
			
			// Both -1 and 0 leave the list at its top.
			if(scrollPosition>0) {
				getListView().setSelection(scrollPosition);
			}
		}
		else {
			String errorMessage = task.getErrorMessage();
			if(errorMessage == null)
				showMessageDialog(R.string.error, R.string.error_loading_folder);
			else
				showMessageDialog(R.string.error, errorMessage);
		}
		
		
		// Final step of every listing task, successful or not.
		unlockInterface();
		browsingSemaphore.release();
	}

	/**
	 * Builds plain text from the image's TOC: the track count, then for each track numbered from 1
	 * its offset, length and sector size, and its mode. A null TOC yields a dialog with the file
	 * name as title and an empty body.
	 */
	private void showDiscInformationPopup(CDImageFile imageFile) {
		StringBuilder builder = new StringBuilder();
		CDToc toc=imageFile.getToc();
		if(toc!=null) {
			builder.append("Total tracks: "+toc.getNumberOfTracks()+"\n");
			ArrayList<CDTrackInfo> tracks=toc.getAllTracks();
			if(tracks!=null) {
				int i=1;
				for(CDTrackInfo t:tracks) {
					builder.append("  Track "+i+":\n");
					// An offset of -1 is reported as a track not stored in the file, and a size of
					// -1 as unknown length.
					if(t.offsetInFile!=-1) {
						builder.append("    Offset in file:"+t.offsetInFile+"\n");
						if(t.sizeInFile!=-1) {
							builder.append("    Total length:"+t.sizeInFile+"\n");
						}
						else {
							builder.append("    Unknown length.\n");
						}
						builder.append("    Sector size in file:"+t.sectorSizeInFile+"\n");
					}
					else {
						builder.append("    Not in file.\n");
					}
					
					if(t.mode!=null) {
						switch(t.mode) {
						case M0: builder.append("    Audio track\n"); break;
						case M1COOKED:
						case M1RAW: builder.append("    Data, mode 1\n"); break;
						case M2COOKED: 
						case M2RAW: builder.append("    Data, mode 2\n"); break;
						default: builder.append("    Unknown data track.\n");
						}
					}
					builder.append("\n");
					i++;
				}
			}
			// Closes with whether the TOC was autodetected or read from metadata.
			if(toc.isAutoDetected()) {
				builder.append("\nAutodetected (not accurate).\n");
			}
			else {
				builder.append("\nFrom metadata.\n");
			}
		}
		IsoBrowserActivity.showMessageDialog(this, imageFile.getName(), builder.toString());
	}
	
	/**
	 * Reports a special file, a symlink target, or else the size; entries that are exactly
	 * ISO9660File also get their flags and first data sector.
	 */
	private void showFileInformationPopup(AbstractFile file) {
		String fileInfo="";

		if(file.isSpecialFile()) {
			fileInfo+=getText(R.string.specialfile);
		}
		else if(file.isSymbolicLink()) {
			fileInfo+=getText(R.string.symlinkto)+" "+file.readSymbolicLink();
		}
		else
			fileInfo+=getText(R.string.filesize)+": "+file.length();

		if(file.getClass().equals(ISO9660File.class)) {
			ISO9660File underlyingFile=(ISO9660File)file;
			if(underlyingFile!=null) {
				fileInfo+="\nFlags: "+underlyingFile.getFlags();
				fileInfo+="\nFirstDataSector: "+underlyingFile.getFirstDataSector();
			}
		}

		showMessageDialog(this, file.getName(), fileInfo);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// If we clicked on an item, remember that we clicked on it and redraw the item
		// (so that highlight is updated properly etc)
		AbstractFileListEntry clickedFileEntry=adapter.getItem(position);
		
		if(inSelectionMode) {
			clickedFileEntry.toggleSelected();
			adapter.notifyDataSetChanged();
		}
		else {
			boolean addToHistory=true;
			// Leaving through the back entry pushes nothing onto the history.
			if(clickedFileEntry.isBackEntry())
				addToHistory=false;

			// False means browseTo neither opened the file nor showed anything, so information
			// about it is shown here.
			if(!browseTo(clickedFileEntry.getFile(), addToHistory, -1)) {
				// If unable to browse to a specific file, show some information instead
				showFileInformationPopup(clickedFileEntry.getFile());
			}
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.browseroptions, menu);
        
        // From Honeycomb on, visibility is applied right after inflation.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
        	onPrepareOptionsMenu(menu);
        }
        
        return true;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case R.id.button_open_preferences: 
    		Intent showPreferences=new Intent();
    		showPreferences.setComponent(new ComponentName(getBaseContext(),
    				Preferences.class));
    		startActivity(showPreferences);
    		break;
    	case R.id.button_about:
    		CynoLorLauncherActivity.showAboutDialog(this);
    	    break;
    	case R.id.fileinfo: 
    		// Shows information about the listed folder itself.
    		showFileInformationPopup(currentRoot);
    		break;
    	case R.id.discinfo: {
    		CDImageFile imageFile=null;

    		// The cast throws when the ISO's backing file is not a CDImageFile; the catch leaves
    		// imageFile null and an error dialog follows, as it does when the root is not an ISO.
    		if(currentRoot.getClass().equals(ISO9660File.class)) {
    			try {
    				imageFile=(CDImageFile)((ISO9660File)currentRoot).getBackingAbstractFile();
    			}
    			catch(ClassCastException e) {} 
    		}
    		
    		if(imageFile==null)
    			showMessageDialog(R.string.error, R.string.failed_to_perform_action);
    		else {
    			showDiscInformationPopup(imageFile);
    		}
    		
    		}
    		break;
    	case R.id.convert: {
    		CDImageFile imageFile=null;

    		if(currentRoot.getClass().equals(ISO9660File.class)) {
    			try {
    				imageFile=(CDImageFile)((ISO9660File)currentRoot).getBackingAbstractFile();
    			}
    			catch(ClassCastException e) {} 
    		}
    		
    		if(imageFile==null)
    			showMessageDialog(R.string.error, R.string.cannot_convert);
    		else
    			convertImageToIso(imageFile);
    		}
    		break;
    	default:
    		break;
    	}
    	
    	return true;
    }
    
	
	/**
	 * Back entries and null entries get no menu, nor does menu info that is not an
	 * AdapterContextMenuInfo. Browse is offered for image and zip suffixes, convert only for raw
	 * image suffixes, both only with random access or the preference, and neither outside browse
	 * mode.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater menuInflater = getMenuInflater();
		// Cleared first so a selection from an earlier menu is never acted on.
		contextMenuActiveSelection=null;
		boolean showBrowse=false, showConvert=false, isFolder=false, hasContextMenu;
		final AbstractFileListEntry listEntry;
		
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			listEntry = adapter.getItem(info.position);
			
			if(listEntry==null || listEntry.isBackEntry())
				return;
			
			AbstractFile file=listEntry.getFile();

			if(file.isDirectory()) {
				isFolder=true;
			}
			
			hasContextMenu=true;
			contextMenuActiveSelection=file;
			
			
			if (preferences.getBoolean("pref_allownonrandom", false)
					|| file.isRandomAccess()) {
			
				String filename = file.getName();

				if (Useful.iEndsWithOneOf(filename, rawImageFiletypes)) {
					showBrowse=true;
					showConvert=true;
				}
				else if (Useful.iEndsWithOneOf(filename, cookedImageFileTypes)) {
					showBrowse=true;
				}
				else if (Useful.iEndsWithOneOf(filename, zipFileTypes)) {
					showBrowse=true;
				}
			}
		}
		catch(ClassCastException e) {
			e.printStackTrace();
			hasContextMenu=false;
			contextMenuActiveSelection=null;
		}
		
		// If something else than just browsing is requested for the whole isomanager activity
		// may want to fiddle with those options
		if(activityMode!=ACTIVITY_BROWSE) {
			showBrowse=showConvert=false;
		}
		
		// If we have a selection, show a menu
		if(contextMenuActiveSelection!=null && hasContextMenu) {
			menuInflater.inflate(R.menu.filecontext, menu);
			
			if(!showBrowse)
				menu.findItem(R.id.browse).setVisible(false);
			if(!showConvert)
				menu.findItem(R.id.convert).setVisible(false);
			// Folders keep the info item under the folder-info title.
			if(isFolder) {
				menu.findItem(R.id.fileinfo).setTitle(R.string.showfolderinfo);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Null when the last menu was not built for a row.
		if(contextMenuActiveSelection==null) {
			showMessageDialog(R.string.error, R.string.failed_to_perform_action);
		} else if (item.getItemId() == R.id.browse) {
			// Leaving selection mode first keeps the flag and button labels from carrying into the
			// next listing or conversion.
			if(inSelectionMode) {
				leaveSelectionMode();
			}
			browseTo(contextMenuActiveSelection, true, -1);
		}
		else if (item.getItemId() == R.id.convert) {
			if(inSelectionMode) {
				leaveSelectionMode();
			}
			convertImageToIso(contextMenuActiveSelection);

		}
		else if (item.getItemId() == R.id.fileinfo) {
			showFileInformationPopup(contextMenuActiveSelection);
		}
		return true;
	}

	/**
	 * Relabels the extract and select buttons and switches the adapter into selection display;
	 * needs an adapter from an earlier listing.
	 */
	private void enterSelectionMode() {
		extractButton.setText(R.string.button_extract_selected);
		selectButton.setText(R.string.button_deselect_all);
		inSelectionMode=true;
		adapter.enableSelection(inSelectionMode);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Clears every row's selection, then restores the extract label: exact ISO9660File roots get
	 * the image label, any other root the zip label.
	 */
	private void leaveSelectionMode() {
		for(AbstractFileListEntry f : adapter.getAll()) {
			f.setSelected(false);
		}
		
		if(currentRoot!=null && currentRoot.getClass().equals(ISO9660File.class)) {
			extractButton.setText(R.string.button_extract_all_image);
		}
		else {
			extractButton.setText(R.string.button_extract_all_zip);
		}
		
		selectButton.setText(R.string.button_select_files);
		inSelectionMode=false;
		adapter.enableSelection(inSelectionMode);
		adapter.notifyDataSetChanged();
	}
	
    public void onSelectButtonClicked() {
    	if(inSelectionMode) {
    		leaveSelectionMode();
    	}
    	else {
    		enterSelectionMode();
    	}
    }
    
	/**
	 * Creates the folder with the current root's file factory and, on success, browses into it,
	 * pushing the current folder onto the history; a failed mkdir only shows a toast.
	 */
	private void showNewFolderDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.new_folder_dlg_title);
		alert.setMessage(R.string.new_folder_dlg_message);

		// Set an EditText view to get user input 
		final EditText folderInput = new EditText(this);
		folderInput.setSingleLine();
		alert.setView(folderInput);

		alert.setPositiveButton(R.string.okay_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String folderName = folderInput.getText().toString();
				AbstractFileFactory fileFactory=currentRoot.getFileFactory();
				AbstractFile newFolder=fileFactory.newFile(currentRoot, folderName);
				if(!newFolder.mkdir()) {
					Toast.makeText(IsoBrowserActivity.this, R.string.new_folder_dlg_failed, Toast.LENGTH_LONG).show();
				}
				else {
					browseTo(newFolder, true ,-1);
				}
			}
		});
		
		alert.show();
	}
	
	
	/**
	 * Launches another instance as a folder picker; the chosen path returns in onActivityResult
	 * under GET_FOLDER_FOR_EXTRACTION.
	 */
	public void onExtractButtonClicked() {
    	Intent pickFolderIntent=new Intent();
		pickFolderIntent.putExtra("activityMode", ACTIVITY_PICKFOLDER);
		pickFolderIntent.setClass(getApplicationContext(), IsoBrowserActivity.class);
		startActivityForResult(pickFolderIntent, GET_FOLDER_FOR_EXTRACTION);
	}

	private void onNewFolderButtonClicked() {
		showNewFolderDialog();
	}
	
	/**
	 * Returns the listed folder's path as "selected_directory" and closes; the launching instance
	 * reads it in onActivityResult.
	 */
	private void onSelectFolderButtonClicked() {
		Intent resultIntent=new Intent();
		resultIntent.putExtra("selected_directory", 
				currentRoot.getPath());		
		setResult(RESULT_OK, resultIntent);
		finish();
	}
	
	/**
	 * Rejects an empty name, adds the default extension, refuses a read-only folder, asks before
	 * overwriting, then returns folder and filename to the launcher.
	 */
	private void onCreateNewFileClicked() {
		String filename = filenameEdit.getText().toString();
		
		if(filename==null || filename.equals("")) {
			showMessageDialog(R.string.invalid_filename, R.string.invalid_filename);
			return;
		}
		
		
		if(defaultFileExtension!=null) {
			// The extension is added only when the name has no dot anywhere: with ".iso", "disc"
			// becomes "disc.iso" while "my.disc" is kept.
			int hasExtension=filename.lastIndexOf(".");
			if(hasExtension==-1)
				filename += defaultFileExtension;
		}
		
		
		if(!currentRoot.canWrite()) {
			showMessageDialog(R.string.directory_is_readonly, R.string.directory_is_readonly);
			return;
		}
		
		if(!confirmNewFileOverwrite) {
			// Existence is checked with java.io.File on the root's path, treating the listed
			// folder as a real file system path.
			File tmpFile=new File(currentRoot.getPath(),filename);
			if(tmpFile.exists()){
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
	
				alert.setTitle(R.string.file_exists);
	
				alert.setMessage(getText(R.string.overwrite)+" "+tmpFile.getName()+"?");
	
				alert.setPositiveButton(R.string.overwrite ,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Re-runs this method with the flag set, so the second pass skips the
						// dialog and reaches setResult.
						confirmNewFileOverwrite=true;
						onCreateNewFileClicked();
					}
				});

				alert.setNegativeButton(R.string.cancel_button ,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
	
				alert.show();
				return;
			}
		}
		
		// Create the new file
		Intent resultIntent=new Intent();
		resultIntent.putExtra("selected_directory", 
				currentRoot.getPath());
		resultIntent.putExtra("filename", 
				filename);	
		setResult(RESULT_OK, resultIntent);
		finish();
	}
	
	@Override
	public void onClick(View v) {
        if(v==selectButton) {
        	onSelectButtonClicked();
        }
        else if (v==extractButton) {
        	onExtractButtonClicked();
        }
        else if(v==selectFolderButton) {
		// This button does double duty: in folder mode it returns the folder, in new-file mode it
		// creates the file; in other modes it does nothing.
		if(activityMode==ACTIVITY_PICKFOLDER)
			onSelectFolderButtonClicked();
		else if(activityMode==ACTIVITY_NEWFILE)
			onCreateNewFileClicked();
		
        }
        else if(v==newFolderButton) {
        	onNewFolderButtonClicked();
        }
	}

	/**
	 * In selection mode only the selected rows are extracted and the current path is passed as the
	 * strip path; otherwise the whole listing of getLocalRoot is extracted with a null strip path.
	 * Both share overwriteDlg.
	 */
	private void initializeExtractFiles(AbstractFile intoPath) {
		
		if(inSelectionMode) {
			ArrayList<AbstractFile> filesToExtract=new ArrayList<AbstractFile>();
			for(AbstractFileListEntry f : adapter.getAll()) {
				if(f.isSelected()) {
					filesToExtract.add(f.getFile());
				}
			}
		
			// An empty selection shows a toast and starts nothing.
			if(filesToExtract.size()==0) {
		    	Toast.makeText(this,
		                R.string.no_selection,
		                Toast.LENGTH_SHORT).show();
		    	return;
			}
			else {
				/*
				 * Extract subfolder and files
				 */
				String stripPath=currentRoot.getPath();
				
				// The extraction runs in ExtractFilesAsyncTask with the picked folder as its
				// target.
				ExtractFilesAsyncTask extractFilesAsyncTask=new ExtractFilesAsyncTask(this, 
						intoPath,
						stripPath, 
						filesToExtract.toArray(new AbstractFile[0]), 
						overwriteDlg);
				extractFilesAsyncTask.execute((Void)null);
			}
		}
		else {
			/* 
			 * Extract all files
			 */
			AbstractFile[] filesToExtract=null;
			
			// Good, this clearly points out why you can't distinguish between zips and images. <_<'
			AbstractFile archiveRoot=currentRoot.getLocalRoot();
			
			// An IOException from listFiles leaves filesToExtract null, which the check below
			// turns into a toast.
			if(archiveRoot!=null) {
				try {
					filesToExtract=archiveRoot.listFiles();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(archiveRoot==null || filesToExtract==null) {
		    	Toast.makeText(this,
		                R.string.no_selection,
		                Toast.LENGTH_SHORT).show();
		    	return;
			}
			
			ExtractFilesAsyncTask extractFilesAsyncTask=new ExtractFilesAsyncTask(this, 
					intoPath,
					null, 
					filesToExtract, 
					overwriteDlg);
			extractFilesAsyncTask.execute((Void)null);
		}
	}
	
	
	/**
	 * Creates the conversion task now with only its source, then opens a new-file picker prefilled
	 * with the name from Useful.getBaseName plus ".iso". The task runs in onActivityResult once a
	 * target is chosen.
	 */
	private void convertImageToIso(AbstractFile imageFile) {
		String name = imageFile.getName();
		String directory = "";

		
		// Each call replaces any earlier task, so only the latest source is converted when the
		// picker returns.
		convertToIsoAsyncTask = new ConvertToIsoAsyncTask(this);
		convertToIsoAsyncTask.setSourceImage(imageFile);
		
    	String basename = Useful.getBaseName(name);
    	String isoName = basename+".iso";
    	
    	// Get the carrier file's directory name.
    	// If it is not a real folder, leave it as a blank string.
    	if(currentRoot!=null && currentRoot.getClass().equals(FileSystemFile.class)) {
    		// A start directory is passed only for a plain file system folder; otherwise the
    		// picker uses its own fallback order.
    		directory=currentRoot.getPath();
    	}
		
    	Intent pickFolderIntent=new Intent();
		pickFolderIntent.putExtra("activityMode", ACTIVITY_NEWFILE);
		if(directory!=null && !directory.equals(""))
			pickFolderIntent.putExtra("defaultDirectory", directory);
		pickFolderIntent.putExtra("defaultFilename", isoName);
		pickFolderIntent.setClass(getApplicationContext(), IsoBrowserActivity.class);
		startActivityForResult(pickFolderIntent, GET_FOLDER_FOR_CONVERSION);
	}
	
	
	/**
	 * A picker closed without RESULT_OK does nothing for either request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case GET_FOLDER_FOR_EXTRACTION: {
	        if(resultCode!=RESULT_OK)
	        	return;
	        
	        Bundle extras=data.getExtras();
	        String directory=extras.getString("selected_directory");
	        if(directory==null) {
				Toast.makeText(this, "null directory", 0).show();
				return;
			}
	        // The extraction target is always wrapped as a FileSystemFile.
	        initializeExtractFiles(new FileSystemFile(directory));
	        break;
		}
		case GET_FOLDER_FOR_CONVERSION: {
	        if(resultCode!=RESULT_OK)
	        	return;

	        Bundle extras=data.getExtras();
	        String directory=extras.getString("selected_directory");
	        String filename=extras.getString("filename");
	        if(directory==null || directory.equals("")) {
				Toast.makeText(this, R.string.invalid_directory, Toast.LENGTH_LONG).show();
				return;
			}
	        if(filename==null || filename.equals("")) {
	        	Toast.makeText(this, R.string.invalid_filename, Toast.LENGTH_LONG).show();
	        	return;
	        }
	        // The target is built from the picker's folder and filename, then handed to the task
	        // created in convertImageToIso.
	        File saveTo=new File(directory, filename);
	        
			convertToIsoAsyncTask.setTargetFile(saveTo);
			convertToIsoAsyncTask.execute((Void)null);
	        break;
		}
		}
		
	}

	/**
	 * Finishes with the given result code and an empty intent.
	 */
	public void cancelIsoBrowser(int reason) {
		Intent resultIntent=new Intent();
		setResult(reason, resultIntent);
		finish();
	}

	/**
	 * Shows an alert whose single OK button only dismisses it; the overloads below resolve
	 * resource ids before calling it.
	 */
	public static void showMessageDialog(Context context,
			CharSequence title, CharSequence message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(title);

		alert.setMessage(message);

		alert.setNegativeButton(R.string.okay_button ,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alert.show();
	}
	
	public void showMessageDialog(int title_resid, 
			int msg_resid ) {
		Resources res = getResources();
		showMessageDialog(IsoBrowserActivity.this, res.getText(title_resid), res.getText(msg_resid));
	}
	
	public void showMessageDialog(int title_resid, CharSequence message) {
		Resources res = getResources();
		showMessageDialog(IsoBrowserActivity.this, res.getText(title_resid), message);
	}
	
	/**
	 * Like showMessageDialog, but pressing OK also finishes the activity with RESULT_CANCELED.
	 */
	public void showDialogAndCancel(CharSequence title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(title);

		alert.setMessage(message);

		alert.setNegativeButton(R.string.okay_button ,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancelIsoBrowser(RESULT_CANCELED);
			}
		});

		alert.show();
	}
	
	public void showDialogAndCancel(int title_resid, String message) {
		showDialogAndCancel(getResources().getText(title_resid),message);
	}
	
	/**
	 * Back first leaves selection mode, then returns to the previous folder; with an empty history
	 * the default handling runs. Repeats are ignored so holding the key does not step through
	 * several folders.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&&  event.getRepeatCount() == 0) {
			if(inSelectionMode) {
				leaveSelectionMode();
				return true;
			}
			
			if(!browsingHistory.empty()) {
				// Go back to the previous folder in the history
				HistoryEntry hEntry=browsingHistory.pop();
				// Goes back with the saved scroll position and without a history push, so the
				// folder being left is not stacked again.
				browseTo(hEntry.getFile(), false, hEntry.getScrollPosition());
				return true;
			}
        }
		
		return super.onKeyDown(keyCode, event);
	}
	
}
