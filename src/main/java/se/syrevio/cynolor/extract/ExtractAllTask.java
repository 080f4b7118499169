/*
 * Extracts every entry under a set of roots from an image tree into an output directory on a
 * background thread, and reports status and percent progress to a Listener. extractAll first scans
 * the tree into a queue, summing file sizes into totalBytes. It then drains that queue; a file
 * whose position id is not past the last written one is deferred to a second queue, and the two
 * queues swap until both are empty. The byte counters are written on the worker thread and read in
 * onProgressUpdate, where EXTRACT_DONE turns totalBytes into percentPerByte. All counts go into
 * the one Report, which is handed to onFinished or onCancelled.
 */
package se.syrevio.cynolor.extract;

import android.content.res.Resources;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.PriorityQueue;

import se.syrevio.core.image.AbstractFile;
import se.syrevio.core.image.FileSource;
import se.syrevio.cynolor.R;

public class ExtractAllTask extends AsyncTask<Void, Integer, Void> {

    /**
     * AsyncTask calls these from its UI-thread callbacks; onStatus gets a string resource id plus
     * the current entry name, and onProgress gets a value on the 0 to 100 scale announced by
     * onProgressMax.
     */
    public interface Listener {
        void onCancelled(final Report report);
        void onFinished(final Report report);
        void onStatus(int res, String extra);
        void onProgress(int percent);
        void onProgressMax(int max);
    }
    /**
     * The counters are written only by the task's extraction methods, and error keeps the last
     * throwable recorded by doInBackground, createEmptyFile or copyContent.
     */
    public class Report {
        int filesExtracted=0;
        int filesFailed=0;
        int foldersCreated=0;
        int foldersFailed=0;
        int filesSkipped=0;
        public Throwable error=null;

        /**
         * Reads the enclosing task's result field, which is the same Report built in the
         * constructor. For example, 3 extracted, 1 failed file, 0 failed folders and 2 created
         * folders give a warning line, a files-failed line with 1, then "3" with the extracted
         * text, then "2" with the folders-created text.
         */
        public String buildSummary(final Resources resources) {
            String s = "";
            if(result.error!=null)
                s+="\nAn error occured while extracting: "+result.error.getMessage();
            if(result.filesFailed!=0 || result.foldersFailed!=0) {
                s+=resources.getText(R.string.warning)+"\n";
                if(result.filesFailed>0)
                    s+=resources.getText(R.string.files_failed)+" " +result.filesFailed +" "+resources.getText(R.string.files)+"\n";
                if(result.foldersFailed>0)
                    s+=resources.getText(R.string.folders_failed)+" "+result.foldersFailed+"\n";
            }
            s+=result.filesExtracted +" "+resources.getText(R.string.files_extracted)+"\n";
            if(result.filesSkipped>0)
                s+="\n"+resources.getText(R.string.skipped)+":"+result.filesSkipped+"\n";
            s+=result.foldersCreated+" "+resources.getText(R.string.folders_created);
            return s;
        }
    }

    private Listener listener;
    private final Report result;
    private AbstractFile[] roots;
    private AbstractFile outputDir;
    private String basePath;
    private String currentName;
    /**
     * statusRes and currentName are set on the worker just before publishProgress and read back in
     * onProgressUpdate.
     */
    private int statusRes;
    private long totalBytes=0;
    /**
     * doneBytes counts the full size of every file finished, whether copied, skipped or failed;
     * currentDoneBytes holds the bytes copied so far of the file in progress.
     */
    private long doneBytes=0;
    private long currentDoneBytes=0;
    /**
     * Stays 0 until EXTRACT_DONE is handled, so progress reads 0 while the file list is being
     * built.
     */
    private float percentPerByte=0;

    /**
     * roots must hold at least one entry, because extractAll reads the comparator of roots[0].
     */
    public ExtractAllTask(final Listener listener, final AbstractFile outputDir, final String basePath, final AbstractFile[] roots) {
        super();
        this.listener=listener;
        this.result=new Report();
        this.roots=roots;
        this.basePath=basePath;
        this.outputDir=outputDir;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        try {
            extractAll();
        } catch(Throwable t) {
            t.printStackTrace();
            this.result.error=t;
        }
        return null;
    }

    private void extractAll() {
        statusRes=R.string.building_file_list;
        publishProgress(EXTRACT_STATUS);
        // The first root's comparator orders both queues; with null, the queues fall back to
        // natural ordering.
        final Comparator<AbstractFile> cmp=(Comparator<AbstractFile>) roots[0].getComparator();
        PriorityQueue<AbstractFile> queue1;
        PriorityQueue<AbstractFile> queue2;
        final int defaultCapacity = 100;
        if(cmp!=null) {
            queue1 = new PriorityQueue<>(defaultCapacity, cmp);
            queue2 = new PriorityQueue<>(defaultCapacity/10, cmp);
        } else {
            queue1 = new PriorityQueue<>(defaultCapacity);
            queue2 = new PriorityQueue<>(defaultCapacity/10);
        }
        // Must run before EXTRACT_DONE is published, since that handler divides by the totalBytes
        // this scan produces.
        scanTree(roots, queue1,cmp);
        publishProgress(EXTRACT_DONE);
        PriorityQueue<AbstractFile> tempQ;
        // Each pass writes only files whose position id rises past the last one written, so reads
        // within a pass move forward through the image; the rest are deferred to queue2 and the
        // "seeking" status announces the next pass.
        while(queue1.size()>0 ) {
            extractQueue(queue1, queue2);
            if (isCancelled())
                break;
            if( !queue2.isEmpty()) {
                statusRes=R.string.seeking;
                publishProgress(EXTRACT_DONE);
            }
            // extractQueue leaves queue1 empty unless cancelled, so after the swap it serves as
            // the next pass's deferred queue.
            tempQ = queue1;
            queue1 = queue2;
            queue2 = tempQ;
        }
    }

    private void extractQueue(final PriorityQueue<AbstractFile> queue, final PriorityQueue<AbstractFile> failed) {
        // Starting at -99 lets the first file of a pass be written unless its position id is -99
        // or lower.
        long lastId=-99; //lastId is the position in the image of the last written file
        while(true) {
            final AbstractFile inEntry = queue.poll();

            if(inEntry==null) {
                return;
            }

            if(isCancelled())
                return;

            String path= inEntry.getPath();
            // Entry paths must begin with basePath plus one separator; with basePath "/disc",
            // "/disc/a/b.txt" becomes "a/b.txt" under outputDir.
            if(basePath!=null && basePath.length()>0) {
                path=path.substring(basePath.length()+1);
            }
            // A rejected file still adds its size to doneBytes, so the progress total can still
            // reach 100.
            if(leavesOutputDir(path)) {
                if(inEntry.isDirectory()) {
                    result.foldersFailed++;
                } else {
                    doneBytes+=inEntry.getSize();
                    result.filesFailed++;
                }
                continue;
            }
            final AbstractFile outFile = new FileSource(outputDir, path);

            // A directory that already exists is counted neither as created nor as failed.
            if(inEntry.isDirectory()) {
                //Create directory
                if(!outFile.exists()) {
                    if(outFile.mkdir())
                        result.foldersCreated++;
                    else
                        result.foldersFailed++;
                }
                continue;
            }

            //Extract file

            final long pos=inEntry.getPositionId();
            //Skip if file not passed it's id, push to failed for new passthrough
            if(pos<=lastId) {
                // Deferred files are not counted here; they are counted when a later pass handles
                // them.
                failed.add(inEntry);
                continue;
            }

            currentName=inEntry.getName();
            publishProgress(EXTRACT_FILE_STATUS);

            // An existing output file is never overwritten; it is counted as skipped and its size
            // is added as done.
            if(!outFile.exists()) {
                final long sz = inEntry.getSize();
                if( sz > 0 ) {
                    copyContent(inEntry, outFile);
                    lastId=inEntry.getPositionId();
                } else {
                    // A size of 0 or less creates an empty file and leaves lastId unchanged, so
                    // the next file's position is still compared with the last file actually
                    // copied.
                    createEmptyFile(outFile);
                }
            } else {
                doneBytes+=inEntry.getSize();
                result.filesSkipped++;
            }
        }
    }

    private static boolean leavesOutputDir(final String path) {
        // Splits on both '/' and '\'; "a/../b" is rejected, while "..a" or "a..b" pass because
        // only a whole ".." segment matches.
        for (String part : path.split("[/\\\\]")) {
            if (part.equals(".."))
                return true;
        }
        return false;
    }

    /**
     * outFile must be a FileSource; a failed cast or null file is only counted as failed, while an
     * IOException also records the error and cancels the task.
     */
    private void createEmptyFile(AbstractFile outFile) {
        try {
            final File f=((FileSource)outFile).getFile();
            if (f.createNewFile())
                result.filesExtracted++;
            else
                result.filesFailed++;
        } catch( ClassCastException cc) {
            result.filesFailed++;
        } catch( NullPointerException npe ) {
            result.filesFailed++;
        } catch (IOException e) {
            result.filesFailed++;
            result.error=e;
            // After cancel, the task's onCancelled hands the report to the listener's onCancelled
            // instead of onFinished.
            cancel(true);
        }
    }

    /**
     * Codes passed as the first publishProgress value and dispatched in onProgressUpdate.
     */
    private static final int EXTRACT_BYTE_PROGRESS = 4;
    private static final int EXTRACT_STATUS = 1;
    private static final int EXTRACT_DONE=2;
    private static final int EXTRACT_FILE_STATUS = 8;

    /**
     * Streams in 8192-byte chunks. Because i is compared before it is incremented, progress is
     * published and cancellation checked on every 501st read, about 4,104,192 bytes with full
     * buffers.
     */
    private void copyContent(final AbstractFile inEntry, final AbstractFile outFile) {
        BufferedOutputStream out=null;
        InputStream in=null;

        try {
            in = inEntry.openInputStream();
            out = new BufferedOutputStream(outFile.openOutputStream(),8192);

            final byte[] buffer = new byte[8192];
            long s=0;
            int i=0;

            currentDoneBytes=0;
            while(true) {
                final int r = in.read(buffer, 0, buffer.length);
                if (r == -1)
                    break;
                out.write(buffer, 0, r);
                s += r;
                if (i++ == 500) {
                    i = 0;
                    currentDoneBytes=s;
                    publishProgress(EXTRACT_BYTE_PROGRESS);
                    if (isCancelled())
                        break;
                }
            }
            // Closed here, so a failure to write the last buffered bytes counts as a failed file.
            out.close();
            //Detect filesize errors.
            if(s == inEntry.getSize() )
                result.filesExtracted++;
            else
                result.filesFailed++;
        } catch (IOException e) {
            result.filesFailed++;
            result.error=e;
            cancel(true);
        } finally {
            currentDoneBytes=0;
            // The full entry size is added whatever the outcome, so doneBytes matches what
            // scanTree added to totalBytes for this file.
            doneBytes+=inEntry.getSize();
            try {
                if(in!=null)
                    in.close();
                if(out!=null)
                    out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Uses its own priority queue so the roots and every listed child are visited in comparator
     * order. Directories are also queued for output so extractQueue can create them. A directory
     * whose listing throws is still queued, but without its contents.
     */
    private void scanTree(final AbstractFile[] in, final PriorityQueue<AbstractFile> queue, final Comparator<AbstractFile> cmp) {
        final PriorityQueue<AbstractFile> sourceQueue;
        if(cmp!=null)
            sourceQueue = new PriorityQueue<>(in.length, cmp);
        else
            sourceQueue = new PriorityQueue<>(in.length);
        sourceQueue.addAll(Arrays.asList(in));
        while(true) {
            final AbstractFile f = sourceQueue.poll();
            if (f == null)
                return;

            if(isCancelled())
                return;

            if (f.isDirectory()) {
                try {
                    statusRes=R.string.building_file_list;
                    currentName=f.getName();
                    publishProgress(EXTRACT_STATUS);
                    final AbstractFile[] directory = f.listFiles();
                    if (directory != null) {
                        sourceQueue.addAll(Arrays.asList(directory));
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if(f.isSymlink() || f.isSpecialFile()) {
                // Symlinks and special files are counted as skipped and never reach the output
                // queue.
                result.filesSkipped++;
                continue;
            } else {
                totalBytes+=f.getSize();
            }
            queue.add(f);
        }
    }

    @Override
    protected void onPostExecute(final Void result) {
        showResult(result);
    }

    @SuppressWarnings("unused")
    protected void showResult(final Void result) {
        listener.onFinished(this.result);
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled(result);
    }

    @Override
    protected void onProgressUpdate(final Integer... values) {
        switch(values[0]) {
            case EXTRACT_STATUS:
                listener.onStatus(statusRes,currentName);
                break;
            case EXTRACT_FILE_STATUS:
                listener.onStatus(statusRes,currentName);
                // For example, totalBytes 2,000,000 gives percentPerByte 0.00005; done 1,000,000
                // plus current 500,000 shows 75.
                listener.onProgress((int) (percentPerByte * (currentDoneBytes + doneBytes)));
                break;
            case EXTRACT_BYTE_PROGRESS:
                listener.onProgress((int) (percentPerByte * (currentDoneBytes + doneBytes)));
                break;
            case EXTRACT_DONE:
                percentPerByte = 100f / totalBytes;
                listener.onProgressMax(100);
                break;
            default:
                break;
        }
    }
}
