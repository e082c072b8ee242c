/*
 * Shows a list of messages, each with a picture, a title, content and a date. It reads the
 * caller's list directly and reuses row views through a holder kept in each view's tag.
 */
package com.pelsaria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsaria.R;
import com.pelsaria.bean.Message;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	
	private ArrayList<Message> list;

	public MessageAdapter(Context context, ArrayList<Message> list) {
		// Kept by reference, so messages the caller adds appear once the adapter is told to
		// redraw.
		this.list = list;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Message getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoder hodler;
		// A new row is inflated only when there is no view to recycle. Otherwise the child views
		// come from the holder in the tag.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.adpter_message_item,parent, false);
			hodler = new ViewHoder();
			hodler.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
			hodler.tvTittle = (TextView) convertView.findViewById(R.id.tittle);
			hodler.tvContent = (TextView) convertView.findViewById(R.id.content);
			hodler.tvData = (TextView) convertView.findViewById(R.id.date);
			convertView.setTag(hodler);
		}
		else {
			hodler =  (ViewHoder) convertView.getTag();
		}
		// All four fields are set on every call, so a recycled row shows only the current message.
		Message msg = list.get(position);
		hodler.ivIcon.setImageBitmap(msg.getPic());
		hodler.tvTittle.setText(msg.getTittle());
		hodler.tvContent.setText(msg.getContent());
		hodler.tvData.setText(msg.getDate());
		return convertView;
	}
	private class ViewHoder{
		private ImageView ivIcon;
		private TextView tvTittle;
		private TextView tvContent;
		private TextView tvData;
	}
}
