/*
 * Adapts a list of folder-like File beans for a view, shown with the same layout ideas as the
 * device list: a folder icon, the remark as the title, and an optional delete marker. Row 0 is
 * taken from the list like any other row, so the caller must put the "My devices" entry first for
 * its marker rule to fit. Rows can be moved with reorder, and setStatus switches the delete
 * markers. The adapter copies the items it is given, so it never reorders the caller's list.
 */
package com.pelsaria.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsaria.R;
import com.pelsaria.bean.File;

import java.util.ArrayList;
import java.util.List;

public class FileDragAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * A private copy of the rows, filled by the constructor and by setData.
	 */
	private ArrayList<File> list = new ArrayList<File>();
	private boolean isDetelt = false;
	/**
	 * The index each row had when it was loaded. reorder keeps it in step with the list, so the
	 * two always have the same length.
	 */
	private List<Integer> positions = new ArrayList<Integer>();
	public FileDragAdapter(Context context,ArrayList<File> list,boolean isDetelt) {
		this.mContext = context;
		this.isDetelt = isDetelt;
		mInflater = LayoutInflater.from(context);
		
		for (File item : list) {
			this.list.add(item);
			positions.add(positions.size());
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public File getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Example: [M,F1,F2] with reorder(2,1) removes F2, then inserts it at 1, giving [M,F2,F1].
	 * Equal indexes skip the redraw.
	 */
	public void reorder(int oldPosition, int newPosition)
	{
		if (oldPosition != newPosition)
		{
			File temp = list.remove(oldPosition);
			list.add(newPosition, temp);

			// remove(int) is chosen because the argument is a primitive int, so the entry at that
			// index is removed, not a matching value.
			int tempPos = positions.remove(oldPosition);
			positions.add(newPosition, tempPos);

			notifyDataSetChanged();
		}
	}
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoder hodler;
		// Each view is inflated once and then reused, with its child views found through the
		// holder stored in the tag.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.adpter_file_item,parent, false);
			hodler = new ViewHoder();
			hodler.tvTittle = (TextView) convertView.findViewById(R.id.text_item);
			hodler.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
			hodler.ivDeletStatus = (ImageView) convertView.findViewById(R.id.delte_status);
			convertView.setTag(hodler);
		}
		else {
			hodler =  (ViewHoder) convertView.getTag();
		}
			String remark;
			remark =  list.get(position).getReMark();
			// The icon and title are set on every call, so a recycled row never shows the folder
			// it displayed before.
			hodler.ivIcon.setImageResource(R.drawable.file);
			hodler.tvTittle.setText(remark);
			// An empty or null remark shows "Unnamed" in place of blank text.
			if (TextUtils.isEmpty(remark)) 
				hodler.tvTittle.setText("Unnamed");
		// Row 0 is the "My devices" entry, which cannot be deleted: its marker stays hidden, also on a
		// view recycled from a folder row.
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
	 * Replaces the files in place, rebuilds positions for them and redraws.
	 */
	public void setData(ArrayList<File> list){
		this.list.clear();
		positions.clear();
		for(File file:list){
			this.list.add(file);
			positions.add(positions.size());
		}
		this.notifyDataSetChanged();
	}
	/**
	 * Changes the marker state for all rows and redraws them. getStauts returns the same flag.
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
