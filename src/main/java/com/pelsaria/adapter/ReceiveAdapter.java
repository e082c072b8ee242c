/*
 * Shows receiver entries (name, phone, address) with update and delete buttons on each row. Button
 * clicks come back to this adapter and go straight to the caller's Callback, which gets the
 * clicked view. The row index is stored in the view's tag, so the caller can tell which entry was
 * clicked, and the view's id can show which button was pressed.
 */
package com.pelsaria.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelsaria.R;
import com.pelsaria.bean.Receiver;

import java.util.List;

public class ReceiveAdapter extends ArrayAdapter<Receiver> implements View.OnClickListener{
	private LayoutInflater mInflater;
	private Context mContext;
	private int resource;
	private List<Receiver> list;
	/**
	 * These fields are overwritten by each getView, so they hold the buttons of the row drawn
	 * last.
	 */
	private TextView updete,del;
	private Callback mCallback;
	/**
	 * Implemented by the caller to handle update and delete clicks. The view passed in has the row
	 * position as an Integer tag.
	 */
	public interface Callback{
		public void click(View v);
	}

	public ReceiveAdapter(Context context, int resource,
			List<Receiver> objects,Callback mCallback) {
		super(context, resource, objects);
		this.list=objects;
		this.mContext=context;
		this.resource=resource;
		this.mCallback = mCallback;
		this.mInflater=LayoutInflater.from(mContext);
	}

	@SuppressLint("ViewHolder") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call, so each row's button tags and listeners are set
		// fresh.
		convertView=mInflater.inflate(resource,null);
		TextView name = (TextView) convertView.findViewById(R.id.tvname);
		TextView phone = (TextView) convertView.findViewById(R.id.tvphone);
		TextView address = (TextView) convertView.findViewById(R.id.tvaddress);
		updete = (TextView) convertView.findViewById(R.id.tvupdate);
		del = (TextView) convertView.findViewById(R.id.tvdel);
		ViewHoder hodler = new ViewHoder(name,phone,address,updete,del);
		convertView.setTag(hodler);
		
		Receiver receive = list.get(position);
		name.setText(receive.getName());
		phone.setText(receive.getPhone());
		address.setText(receive.getAddress());
		// the row position is kept in the tag so the callback knows which entry was clicked
		updete.setOnClickListener(this);
		// The button's own tag holds an Integer position, while the row view's tag holds the
		// holder.
		updete.setTag(position);
		del.setOnClickListener(this);
		del.setTag(position);
		return convertView;
	}
	private class ViewHoder {
		private TextView tvname;
		private TextView tvphone;
		private TextView tvaddress;
		private TextView tvupdate;
		private TextView tvupdel;
		public ViewHoder(TextView tvname,
				TextView tvphone, TextView tvaddress, TextView tvupdate, TextView tvupdel) {
			super();
			this.tvname = tvname;
			this.tvphone = tvphone;
			this.tvaddress = tvaddress;
			this.tvupdate = tvupdate;
			this.tvupdel = tvupdel;
		}
	}
	@Override
	public void onClick(View v) {
		// Passes the click on without reading it, so the callback must be non-null before any row
		// is clicked.
		mCallback.click(v);
	}

}
