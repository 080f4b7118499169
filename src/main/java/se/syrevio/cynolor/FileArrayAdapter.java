/*
 * Adapter that draws each AbstractFileListEntry row with its name, a detail line, an optional
 * checkbox image and a type icon. getView reuses convertView and inflates the layout resource
 * passed to the constructor only when there is no view to reuse. Checkboxes appear only after
 * enableSelection(true), and only for selectable entries. DefaultFileComparator sorts folders
 * first, then by name.
 */
package se.syrevio.cynolor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;

import se.syrevio.utils.Useful;

/**
 * Array adapter with dynamic types and selection enabling
 */
public class FileArrayAdapter extends ArrayAdapter<AbstractFileListEntry> {

    /**
     * The same list passed to the superclass; getAll returns it directly, so changes through it
     * change the rows.
     */
    private ArrayList<AbstractFileListEntry> files;
    private Context context;
    private int id;
    private boolean selectionEnabled = false;


    public FileArrayAdapter(final Context context, final int textViewResourceId,final ArrayList<AbstractFileListEntry> objects) {
            super(context, textViewResourceId, objects);
            this.files = objects;
            this.context = context;
            this.id = textViewResourceId ;
    }

    @Override
    public AbstractFileListEntry getItem(final int i){
        return files.get(i);
    }

    public ArrayList<AbstractFileListEntry> getAll(){
    	return files;
    }

    public void enableSelection(final boolean enable){
    	this.selectionEnabled = enable;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent){
        View v = convertView;
        if (v == null){
        	final LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, using the row layout id kept from the constructor.
            v = vi.inflate(id, null);
        }
        final AbstractFileListEntry f = files.get(position);

        final TextView t1 = (TextView)v.findViewById(R.id.TextView01);
        t1.setText(f.getName());

        String fileinfo = null;
        // Links are tested before folders, so a link to a folder shows the link target rather than
        // the folder label.
        if(f.isSymbolicLink()){
        	fileinfo = v.getResources().getString(R.string.symlinkto)+" "+f.readSymbolicLink();
        }
        else if(f.isSpecialFile()){
        	fileinfo = v.getResources().getString(R.string.specialfile);
        }
        else if(f.isDirectory()){
        	fileinfo = v.getResources().getString(R.string.folder);
        }
        else {
        	fileinfo = f.getFormattedLength();
        }
        final TextView t2 = (TextView)v.findViewById(R.id.TextView02);
        t2.setText(fileinfo);

        final ImageView selectImage = (ImageView) v.findViewById(R.id.imageView1);
        // Visibility is set on both branches because a reused view may still show the last row's
        // checkbox.
        if(selectionEnabled && f.isSelectable()){
            selectImage.setVisibility(View.VISIBLE);
        	if(f.isSelected()){
            	selectImage.setImageResource(R.drawable.btn_check_on);
        	}
        	else{
            	selectImage.setImageResource(R.drawable.btn_check_off);
        	}
        }
        else{
            selectImage.setVisibility(View.GONE);
        }

        final ImageView fileIcon = (ImageView) v.findViewById(R.id.fileicon);

        // Icons are chosen in order: custom icon, then a warning for links and special files, then
        // folder, then name suffixes from IsoBrowserActivity's lists. Both disc-image lists share
        // one icon.
        if(f.hasCustomIcon()){
        	fileIcon.setVisibility(View.VISIBLE);
        	fileIcon.setImageResource(f.getCustomIconRes());
        }
        else if(f.isSymbolicLink()){
        	fileIcon.setVisibility(View.VISIBLE);
        	fileIcon.setImageResource(R.drawable.warning);
        }
        else if(f.isSpecialFile()){
        	fileIcon.setVisibility(View.VISIBLE);
        	fileIcon.setImageResource(R.drawable.warning);
        }
        else if(f.isDirectory()){
        	fileIcon.setVisibility(View.VISIBLE);
        	fileIcon.setImageResource(R.drawable.folder);
        }
        else if(Useful.iEndsWithOneOf(f.getName(), IsoBrowserActivity.cookedImageFileTypes)){
        	fileIcon.setVisibility(View.VISIBLE);
        	fileIcon.setImageResource(R.drawable.file_cdimage);
        }
        else if(Useful.iEndsWithOneOf(f.getName(), IsoBrowserActivity.rawImageFiletypes)){
        	fileIcon.setVisibility(View.VISIBLE);
        	fileIcon.setImageResource(R.drawable.file_cdimage);
        }
        else if(Useful.iEndsWithOneOf(f.getName(), IsoBrowserActivity.zipFileTypes)){
        	fileIcon.setVisibility(View.VISIBLE);
        	fileIcon.setImageResource(R.drawable.file_cfolder);
        }
        else{
        	// Hiding the icon is needed because a reused view may still show an earlier row's
        	// icon.
        	fileIcon.setVisibility(View.GONE);
        }
        return v;
    }

    public static class DefaultFileComparator implements Comparator<AbstractFileListEntry>{
	    public int compare(final AbstractFileListEntry ka, final AbstractFileListEntry kb){
	        // Folders sort before all files, whatever their names.
	        if(ka.isDirectory() && !kb.isDirectory()){
	        	return -1;
	        }
	        else if(!ka.isDirectory() && kb.isDirectory()){
	        	return 1;
	        }
	        else{
	        	// String.compareTo is case-sensitive, so "Zed" sorts before "apple".
	        	return ka.getName().compareTo((kb.getName()));
	        }
	    }
	}
}
