/*
 * Adapts a list of devices for a view whose row 0 is an add-device entry rather than a device. The
 * list can be reordered by drag through reorder, and setStatus shows or hides a delete marker on
 * every row except row 0. getView also fills in missing device names and writes them back through
 * MenuActivity.db, so drawing a row can change stored data. The constructor and setData copy the
 * incoming devices into the adapter's own list, so later changes to the caller's list only appear
 * after setData.
 */
package com.pelsaria.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.exception.DbException;
import com.pelsaria.R;
import com.pelsaria.bean.Device;
import com.pelsaria.views.MenuActivity;

import java.util.ArrayList;
import java.util.List;

public class DragAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The adapter's own copy of the rows. Because it is a copy, reorder never changes the caller's
	 * list.
	 */
	private ArrayList<Device> list = new ArrayList<Device>();
	private boolean isDetelt = false;
	/**
	 * Holds each row's index at construction or at the last setData. reorder moves it with its
	 * row, so entry i gives the earlier index of the device now at row i.
	 */
	private List<Integer> positions = new ArrayList<Integer>();
	/**
	 * The Handler argument is not kept or used by any code shown here.
	 */
	public DragAdapter(Context context,ArrayList<Device> list,boolean isDetelt,Handler myHanler) {
		this.mContext = context;
		this.isDetelt = isDetelt;
		mInflater = LayoutInflater.from(context);
		
		for (Device item : list) {
			this.list.add(item);
			positions.add(positions.size());
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Device getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Both indexes must be valid for the current list, or remove and add throw
	 * IndexOutOfBoundsException. Example: [A,B,C,D] with reorder(1,3) removes B to give [A,C,D],
	 * then inserts it at index 3 to give [A,C,D,B].
	 */
	public void reorder(int oldPosition, int newPosition)
	{
		if (oldPosition != newPosition)
		{
			Device temp = list.remove(oldPosition);
			list.add(newPosition, temp);

			// The int argument selects remove(int index), not remove(Object), so the entry at
			// oldPosition is removed.
			int tempPos = positions.remove(oldPosition);
			positions.add(newPosition, tempPos);

			notifyDataSetChanged();
		}
	}
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoder hodler;
		// A recycled row already carries its holder in its tag, so findViewById runs only when a
		// row is first inflated.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.adpter_device_item,parent, false);
			hodler = new ViewHoder();
			hodler.tvTittle = (TextView) convertView.findViewById(R.id.text_item);
			hodler.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
			hodler.ivDeletStatus = (ImageView) convertView.findViewById(R.id.delte_status);
			convertView.setTag(hodler);
		}
		else {
			hodler =  (ViewHoder) convertView.getTag();
		}
		
		// position 0 is the "add device" entry
		if(position  != 0){
			String deviceName;
			deviceName =  list.get(position).getDeviceNote();
			// A device without a note gets a generated name, which is saved, so later calls take
			// the note path.
			if(deviceName==null||deviceName.isEmpty()){
				// without a note, name the device by its type and the last part of its LAN IP, and store it
				if(list.get(position).getIpLan() != null) {
					String iplan = list.get(position).getIpLan();
					String lastip = iplan.substring(iplan.lastIndexOf('.')+1);
					deviceName = list.get(position).getDeviceType() +"("+lastip+")";
					list.get(position).setDeviceNote(deviceName);
					try {
						// The update is written to storage during drawing. A DbException is only
						// printed, and the name stays set in memory.
						MenuActivity.db.update(list.get(position));
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
				else
					deviceName = list.get(position).getDeviceType();
			}
			// Only a state of 1 gets the generation3 icon. Every other value, including 0, gets
			// the generation4 icon.
			if(list.get(position).getDeviceState()!= 1){
				hodler.ivIcon.setImageResource(R.drawable.home_plug_generation4_icon);
			}
			else{
				hodler.ivIcon.setImageResource(R.drawable.home_plug_generation3_icon);
			}
			hodler.tvTittle.setText(deviceName);
			// Happens when there is neither a note nor an IP and the type is empty or null.
			// TextUtils.isEmpty treats null as empty.
			if (TextUtils.isEmpty(deviceName)) {
				hodler.tvTittle.setText("HMI");
			}
		}else{
			hodler.ivIcon.setImageResource(R.drawable.index_adddevice_icon);
			hodler.tvTittle.setText(mContext.getString(R.string.add_devices));
		}
		// Row 0 is the add entry: its marker stays hidden, also on a view recycled from a device row.
		if(position != 0){
		if(isDetelt)
		hodler.ivDeletStatus.setVisibility(View.VISIBLE);
		else hodler.ivDeletStatus.setVisibility(View.INVISIBLE);
		}else{
			hodler.ivDeletStatus.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	/**
	 * Replaces the contents but keeps this adapter's own list instance; positions starts again from the new items.
	 */
	public void setData(ArrayList<Device> list){
		this.list.clear();
		positions.clear();
		for(Device device:list){
			this.list.add(device);
			positions.add(positions.size());
		}
		this.notifyDataSetChanged();
	}
	/**
	 * Redraws every row, so the marker appears or disappears at once on all rows except row 0.
	 */
	public void setStatus(boolean isDel){
		this.isDetelt = isDel;
		this.notifyDataSetChanged();
	}
	public boolean getStauts(){
		return isDetelt;
	}
	private class ViewHoder{
		private ImageView ivIcon;
		private TextView tvTittle;
		private ImageView ivDeletStatus;
	}
}
