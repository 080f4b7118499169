/*
 * Copies the selected entries of an AbstractFile tree into a local folder under basePath in the
 * background, with a progress dialog, overwrite and error prompts, and a closing summary.
 * onPreExecute builds the dialogs on the UI thread. doInBackground runs startExtraction, which
 * expands the selection into a sorted queue with buildFileList, then calls extractOrdered pass
 * after pass, swapping in the queue of deferred files until it is empty. The worker writes
 * progressInfo, currentLengthDone and totalLengthDone and posts a code through publishProgress;
 * onProgressUpdate reads these fields on the UI thread. The counters feed the summary shown by
 * onPostExecute or onCancelled.
 */
package se.syrevio.cynolor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.PriorityQueue;

import se.syrevio.utils.io.AbstractFile;
import se.syrevio.utils.io.FileSystemFile;

public class ExtractFilesAsyncTask extends AsyncTask<Void, Integer, Void>{
	private String progressInfo="";
	
	/**
	 * Codes are posted one at a time through publishProgress and matched exactly in
	 * onProgressUpdate, not combined as bit flags.
	 */
	private final static int PROGRESS_UPDATEMSG = 1;	
	private final static int PROGRESS_SETPRIMARYMAX = 2;
	private final static int PROGRESS_UPDATEPRIMARY = 4;
	/**
	 * A separate code whose case sets the message and then falls through into the progress-bar
	 * update.
	 */
	private final static int PROGRESS_COMBINED_UPDATEMSGPRIMARY = 8;

	private ProgressDialog pDialog;
	private OverwriteDialog overwriteDialog;
	private ErrorDialog errorDialog;
	private IsoBrowserActivity context;
	
	/**
	 * Set when anything escapes startExtraction; showStats reports its message and uses the
	 * canceled title.
	 */
	private Throwable catchedThrowable = null;
	
	private AbstractFile[] filesToExtract;
	private AbstractFile basePath;
	private String stripPath;
	

	
	/**
	 * Written only by the worker thread and read by showStats after the task has ended.
	 */
	private int filesExtracted = 0;
	private int filesFailed = 0;
	private int foldersCreated = 0;
	private int foldersFailed = 0;
	private int filesSkipped = 0;
	/**
	 * Sum of the lengths of the regular files found by buildFileList; it is the 100 percent mark
	 * of the bar.
	 */
	private long totalFileLength = 0;
	/**
	 * Lengths of files that are finished, failed or skipped; the whole source length is added even
	 * when a copy stops early.
	 */
	private long totalLengthDone = 0;
	/**
	 * Bytes copied so far of the file in progress; reset to 0 before and after each copy.
	 */
	private long currentLengthDone = 0;
	
	/**
	 * Percent per byte, 100 / totalFileLength, computed when PROGRESS_SETPRIMARYMAX is handled.
	 */
	private float progressFactor = 0;
	
	public ExtractFilesAsyncTask(IsoBrowserActivity context, AbstractFile basePath, String stripPath, AbstractFile[] filesToExtract, OverwriteDialog overwriteDialog){
		this.filesToExtract = filesToExtract;
		this.stripPath = stripPath;
		this.basePath = basePath;
		this.overwriteDialog = overwriteDialog;
		this.context = context;
	}
	
    /**
     * Before starting background thread
     * Show Progress Bar Dialog
     * */
    @Override
    protected void onPreExecute() {
        errorDialog = new ErrorDialog(context); 
        pDialog = new ProgressDialog(context);
        pDialog.setTitle(R.string.extracting_files);
    	pDialog.setMessage(context.getResources().getText(R.string.extracting_files));
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Stays indeterminate until the file list is built and PROGRESS_SETPRIMARYMAX switches the
        // bar to a 0..100 scale.
        pDialog.setIndeterminate(true);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setCancelable(false);
        
        // Make sure the search-button does nothing.
        pDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the first search key press, so the default handling
				// never runs.
				if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0){
					return true;
				}
				return false;
			}
        });
        pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getText(R.string.cancel_button), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancel(true);
			}});
        
        pDialog.show();
        
        // getButton gives the real button only after show(). Replacing its click listener keeps
        // the dialog open while cancellation finishes, unlike the listener from setButton, which
        // dismisses it.
        final Button cancelButton = pDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if(cancelButton != null){
        	cancelButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					cancel(true);
					cancelButton.setClickable(false);
					cancelButton.setEnabled(false);	
					pDialog.setTitle(R.string.canceling);
				}});
        }
    }
    
    /**
     * Extracting...
     * */
	@Override
	protected Void doInBackground(Void... params) {
		// Catching Throwable lets the task end normally and report the failure through showStats.
		try{
			startExtraction();
		}
		catch(Throwable t){
			t.printStackTrace();
			catchedThrowable = t;
		}
		return null;
	}
	
	private void startExtraction(){
		overwriteDialog.resetState();
		
		progressInfo = context.getText(R.string.building_file_list).toString();
		publishProgress(PROGRESS_UPDATEMSG);

		// The selection must hold at least one file because the comparator is taken from the first
		// one. If it is null, both queues fall back to natural ordering.
		Comparator<AbstractFile> fileComparatorC = filesToExtract[0].getDefaultForReadingComparator();
		
		PriorityQueue<AbstractFile> filesSorted;
		PriorityQueue<AbstractFile> filesSortedD;
		if(fileComparatorC != null){
			filesSorted = new PriorityQueue<AbstractFile>(100, fileComparatorC);
			filesSortedD = new PriorityQueue<AbstractFile>(10, fileComparatorC);
		}
		else{
			filesSorted = new PriorityQueue<AbstractFile>(100);
			filesSortedD = new PriorityQueue<AbstractFile>(10);
		}
		
		buildFileList(filesToExtract, filesSorted, fileComparatorC);
		publishProgress(PROGRESS_SETPRIMARYMAX);
		// Each pass extracts files in queue order but defers any whose position id is not above
		// the last one extracted. For ids polled as 10, 4, 12, the files with 10 and 12 are copied
		// and 4 waits for the next pass. The swap turns the deferred queue into the input and
		// reuses the drained one for deferrals.
		while(filesSorted.size() > 0){
			extractOrdered(filesSorted, filesSortedD);
			
			if(isCancelled()){
				break;
			}
			else{
				PriorityQueue<AbstractFile> tmpSwapQ = filesSorted;
				filesSorted = filesSortedD;
				filesSortedD = tmpSwapQ;
				if(!filesSorted.isEmpty()){
					progressInfo = context.getText(R.string.seeking).toString();
					publishProgress(PROGRESS_SETPRIMARYMAX);
				}
			}
		}
	}
	

	// Build a complete file list
	private void buildFileList(AbstractFile[] filesToExtract, PriorityQueue<AbstractFile> output, Comparator<AbstractFile> comparator){
		// Directories put their children back into this same sorted queue, so the whole tree is
		// walked. Every directory and regular file lands in output, while links and special files
		// are only counted as skipped.
		PriorityQueue<AbstractFile> tmpQ;
		if(comparator != null){
			tmpQ = new PriorityQueue<AbstractFile>(filesToExtract.length, comparator);
		}
		else{
			tmpQ = new PriorityQueue<AbstractFile>(filesToExtract.length);
		}
		tmpQ.addAll(Arrays.asList(filesToExtract));
		
		AbstractFile f;
		final CharSequence baseMsg = context.getText(R.string.building_file_list)+"\nReading ";
		
		while((f = tmpQ.poll()) != null){
			if(isCancelled()){
				break;
			}
				
			if(f.isDirectory()){
				try{
					progressInfo = baseMsg+f.getName()+"..";
					publishProgress(PROGRESS_UPDATEMSG);

					AbstractFile[] subfiles = f.listFiles();
					if(subfiles != null){
						tmpQ.addAll(Arrays.asList(subfiles));
					}
				} catch (IOException e) {
					foldersFailed++;
					e.printStackTrace();
				}
			}
			else if(f.isSymbolicLink() || f.isSpecialFile()){
				// Not supported..
				filesSkipped++;
				continue;
			}
			else{
				// Only regular files add to the total, so directories do not move the bar.
				totalFileLength += f.length();
			}
			
			output.add(f);
		}
	}
	
	private void extractFile(AbstractFile file, AbstractFile output){
		InputStream input = null;
		BufferedOutputStream outdata = null;
		try {
			input = file.openInputStream();
			outdata = new BufferedOutputStream(output.openOutputStream(), 8192);
			
			byte[] buffer = new byte[8192];
			int len = 0;
			long c = 0;
			currentLengthDone = 0;
			int updateInterval = 0;
			// Copies in 8 KB chunks. updateInterval is compared before it is incremented, so
			// progress is posted and cancellation checked every 501 reads, about 4 MB.
			while ((len = input.read(buffer, 0, buffer.length)) != -1){
				outdata.write(buffer, 0, len);
				c += len;
				if(updateInterval++ == 500){
					currentLengthDone = c;
					publishProgress(PROGRESS_UPDATEPRIMARY);
					if(isCancelled()){
						break;
					}
					updateInterval = 0;
				}
			}
			// A copy counts as extracted only if the byte count equals the source length, so a
			// copy stopped by cancel counts as failed.
			if(c == file.length()){
				filesExtracted++;
			}
			else{
				filesFailed++;
			}
		} catch (IOException e) {
			filesFailed++;
			String errorMsg = "";
			try{
				errorMsg += context.getText(R.string.failed_to_extract)+" "+file.getName()+":";
				errorMsg += "\n"+e.getMessage();
	
				errorDialog.setTitle(context.getText(R.string.error));
				errorDialog.setMessage(errorMsg);
				
				// A false answer from errorDialog.shouldContinue() cancels the whole task.
				if(!errorDialog.shouldContinue()){
					cancel(true);
				}
			}
			catch(NullPointerException e1){
				
			}
		}
		finally{
			currentLengthDone = 0;
			// Adding the full length here lets the bar move past failed files as well as finished
			// ones.
			totalLengthDone += file.length();
			try {
				if(input != null){
					input.close();
				}
				if(outdata != null){
					outdata.close();
				}
			} catch (IOException e) {
				// Ignore, likely the same as the above error
			}
		}
	}
	
	/**
	 * Empty files are only created on disk through the backing java.io.File; this works only when
	 * output is a FileSystemFile. createNewFile returns false for an existing file, which is
	 * counted as failed.
	 */
	private void touchFile(AbstractFile output){
		try{
			File outFile = ((FileSystemFile)output).getBackingJavaFile();
			if(outFile.createNewFile()){
				filesExtracted++;
			}
			else{
				filesFailed++;
			}
		}catch(ClassCastException e){
			// Not a file..
			filesFailed++;
		}catch(NullPointerException e){
			// Not a file..
			filesFailed++;
		} catch (IOException e) {
			filesFailed++;

			String errorMsg = "";
			try{
				errorMsg += context.getText(R.string.failed_to_extract)+" "+output.getName()+":";
				errorMsg += "\n"+e.getMessage();
	
				errorDialog.setTitle(context.getText(R.string.error));
				errorDialog.setMessage(errorMsg);
				
				if(!errorDialog.shouldContinue()){
					cancel(true);
				}
			}
			catch(NullPointerException e1){
				
			}
		}
	}
	
	/**
	 * Process queue of files to extract in an ordered manner
	 * 
	 * @param filesToExtract A list of ordered files to extract
	 * @param filesToExtractNextPass A list of files that needs to be processed in the next pass 
	 */
	private void extractOrdered(PriorityQueue<AbstractFile> filesToExtract, PriorityQueue<AbstractFile> filesToExtractNextPass){
		AbstractFile f;
		// Starts at -99, so the first file in a pass is extracted if its position id is above
		// that.
		long lastProcessedId = -99;
		while((f = filesToExtract.poll()) != null){
			if(isCancelled()){
				break;
			}

			String subPath = f.getPath();
			if(stripPath != null && stripPath.length() > 0){
				// Drops the prefix plus one separator: with stripPath "/DATA", the path
				// "/DATA/a/b.txt" becomes "a/b.txt". Every path must start with that prefix.
				subPath = subPath.substring(stripPath.length()+1);
			}
			// Paths with a ".." segment are never written; their lengths are still added so the
			// progress total stays reachable.
			if(leavesBasePath(subPath)){
				if(f.isDirectory()){
					foldersFailed++;
				}
				else{
					totalLengthDone += f.length();
					filesFailed++;
				}
				continue;
			}
			AbstractFile output = new FileSystemFile(basePath, subPath);
			
			// Directories are created only if missing and never take part in position ordering.
			if(f.isDirectory()){
				if(!output.exists()){
					if(!output.mkdir()){
						foldersFailed++;
					}
					else{
						foldersCreated++;
					}
				}
				continue;
			}
			
			if(f.getPositionId() <= lastProcessedId){
				filesToExtractNextPass.add(f);
				continue;
			}
			
			progressInfo = f.getName();
			publishProgress(PROGRESS_COMBINED_UPDATEMSGPRIMARY);
			
			if(!output.exists()){
				if(f.length() > 0){
					extractFile(f, output);
					// Only streamed files move lastProcessedId; touched empty files do not.
					lastProcessedId = f.getPositionId();
				}
				// Just touch zero bytes files
				else{
					touchFile(output);
				}
			}
			else{	
				overwriteDialog.setCurrentFileName(progressInfo);
				if(overwriteDialog.shouldOverwrite()){
					if(f.length() > 0){
						extractFile(f, output);
						lastProcessedId = f.getPositionId();
					}
					else{
						touchFile(output);
					}
				}
				else{
					// A declined overwrite still counts the length as done.
					totalLengthDone += f.length();
					filesSkipped++;
					continue;
				}
			}
		}
	}
	
	// Returns true if the relative path refers to a parent folder
	private static boolean leavesBasePath(String subPath){
		// Splits on "/" or "\": "a/../b" gives true, but "a..b" gives false because a whole
		// segment must equal "..".
		for(String part : subPath.split("[/\\\\]")){
			if(part.equals("..")){
				return true;
			}
		}
		return false;
	}
	
    @Override
    protected void onProgressUpdate(Integer... progress) {
    	switch ( progress[0].intValue() ){
    	case PROGRESS_UPDATEMSG:
    		pDialog.setMessage(progressInfo);
    		break;
    	case PROGRESS_SETPRIMARYMAX:
    		pDialog.setIndeterminate(false);
    		progressFactor = (float)100/(totalFileLength);
    		pDialog.setMax(100);
    		break;
    	case PROGRESS_COMBINED_UPDATEMSGPRIMARY:
    		pDialog.setMessage(progressInfo);
    	case PROGRESS_UPDATEPRIMARY:
    		// For example, with a factor of 0.5 (200 total bytes), 100 bytes done and 40 in
    		// progress, the bar shows 70.
    		pDialog.setProgress((int)(progressFactor*(currentLengthDone+totalLengthDone)));
    		break;
    	}
    }
    
    private void showStats(){
		Resources res = context.getResources();
		String message = "";
		
		if(catchedThrowable != null){
			message += "\nAn error occured while extracting: "+catchedThrowable.getMessage();
		}
		if(filesFailed != 0  || foldersFailed != 0){
			message += res.getText(R.string.warning)+"\n";
		}
		if(filesFailed > 0){
			message += res.getText(R.string.files_failed)+" "+filesFailed+" "+res.getText(R.string.files)+"\n";
		}
		if(foldersFailed > 0){
			message += res.getText(R.string.folders_failed)+" "+foldersFailed+"\n";
		}
		message += filesExtracted+" "+res.getText(R.string.files_extracted)+"\n";
		
		if(filesSkipped > 0){
			message+= "\n"+res.getText(R.string.skipped)+":"+filesSkipped+"\n";
		}
		
		message += foldersCreated+" "+res.getText(R.string.folders_created);
		
		// A cancel or an escaped throwable picks the canceled title; otherwise the done title is
		// used.
		if(isCancelled() || catchedThrowable != null){
			IsoBrowserActivity.showMessageDialog(context, res.getText(R.string.extraction_canceled_title), message);
		}
		else{
			IsoBrowserActivity.showMessageDialog(context, res.getText(R.string.extraction_done_title), message);
		}
    }
    
    /**
     * After completing background task
     * Display results.
     * **/
    @Override
    protected void onPostExecute(Void nil) {
    	// Both end paths dismiss the dialog and show the summary; after cancel, AsyncTask calls
    	// onCancelled instead of this.
    	pDialog.dismiss();
    	showStats();
    }
    
    @Override
    protected void onCancelled() {
    	pDialog.dismiss();
    	showStats();
    }
}
