/*
 * Drawer panel listing storage places: after inflation it finds its device list and attaches an
 * adapter, setDevices replaces the entries shown, and setEnabled carries the enabled state down to
 * that list.
 */
package se.cynolor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import se.syrevio.cynolor.FileEntry;
import se.syrevio.cynolor.R;

public class PlacesDrawer extends LinearLayout
{
	private class DeviceAdapter extends ArrayAdapter<FileEntry>
	{
		DeviceAdapter(Context context, int resource)
		{
			super(context, resource);
		}

		/**
		 * Reuses the recycled row when one is given and binds the entry with the same row layout
		 * and binder as the file list.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final View row;
			if (convertView != null)
			{
				row = convertView;
			}
			else
			{
				final LayoutInflater inflater = LayoutInflater.from(getContext());
				row = inflater.inflate(R.layout.filerow, parent, false);
			}

			// Fill row starting at position.
			final FileEntry de = getItem(position);
			if (de != null)
			{
				FileListAdapter.bindView(row, de, false);
			}

			return row;
		}
	}

	public ListView getDeviceView() { return deviceView; }

	private DeviceAdapter deviceAdapter;
	private ListView deviceView;


	public PlacesDrawer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// Find pointers to drawer contents.
		deviceView = (ListView)findViewById(R.id.device_list);

		deviceAdapter = new DeviceAdapter(getContext(), R.layout.filerow);
		deviceView.setAdapter(deviceAdapter);
	}

	/**
	 * Clears before adding so each update from the places LiveData replaces the list rather than
	 * appending to it.
	 */
	void setDevices(ArrayList<FileEntry> data)
	{
		deviceAdapter.clear();

		deviceAdapter.addAll(data);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Null until onFinishInflate, so setEnabled before inflation finishes only affects the
		// layout itself.
		if (deviceView != null)
			deviceView.setEnabled(enabled);
	}
}
