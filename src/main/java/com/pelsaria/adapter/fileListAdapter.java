/*
 * Lists File entries by their remark text and hides the icon on every entry except the marked
 * ones. With no fileId, entries whose filetype is 0 keep the icon; with a fileId, only the entry
 * with that id keeps it.
 */
package com.pelsaria.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsaria.R;
import com.pelsaria.bean.File;

import java.util.List;

public class fileListAdapter extends ArrayAdapter<File> {
	private List<File> list;
	private Context mContext;
	private LayoutInflater mInflater;
	private int resource;
	private String fileId;
	public fileListAdapter(Context context, int resource, List<File> objects,String fileid) {
		super(context, resource, objects);
		this.list = objects;
		this.mContext = context;
		this.resource = resource;
		this.fileId = fileid;
		mInflater = LayoutInflater.from(
				context);
	}
	@Override
	@SuppressLint("ViewHolder")
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A fresh row is inflated on every call and convertView is ignored, so the icon starts in
		// its layout state each time and is never left hidden from another row.
		View view = mInflater.inflate(resource, null);
		TextView tv = (TextView) view.findViewById(R.id.filename);
		ImageView iv = (ImageView) view.findViewById(R.id.icon);	
		ViewHoder hodler = new ViewHoder(tv, iv);
		view.setTag(hodler);
		tv.setText(list.get(position).getReMark());
		if(fileId==null || "".equals(fileId)){
			if(list.get(position).getFiletype()!=0){
				iv.setVisibility(View.INVISIBLE);
			}
		}else if(!list.get(position).getId().equals(fileId)){
			iv.setVisibility(View.INVISIBLE);
		}
		return view;
	}
	private class ViewHoder {
		private TextView tvTittle;
		private ImageView  ivIcon;
		public ViewHoder(TextView tvTittle, ImageView  ivIcon) {
			this.tvTittle = tvTittle;
			this.ivIcon = ivIcon;
		}
	}
	


}
