/*
 * Draws a list of bills, each row with a product name, amount, date, an invoice state label and a
 * selected icon. It builds a new row view for every call instead of reusing convertView. The state
 * label comes from the invoicestate list given by the caller, picked by the bill's invoice state.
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
import com.pelsaria.bean.Bill;

import java.util.List;

public class InvoiceAdapter extends ArrayAdapter<Bill>{
	private LayoutInflater mInflater;
	private Context mContext;
	private int resource;
	private List<Bill> list;
	private List<String> invoicestate;
	public InvoiceAdapter(Context context, int resource,
			List<Bill> objects,List<String> invoicestate) {
		super(context, resource, objects);
		// This is the same list given to ArrayAdapter, so getView reads the same items that the
		// superclass counts.
		this.list=objects;
		this.mContext=context;
		this.resource=resource;
		// Must hold at least three labels, for state 0, state 1 and every other state.
		this.invoicestate=invoicestate;
		this.mInflater=LayoutInflater.from(mContext);
	}

	@SuppressLint("ViewHolder") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call, so no state is carried over from a recycled row.
		convertView=mInflater.inflate(resource,null);
		ImageView iv = (ImageView) convertView.findViewById(R.id.image);
		TextView name = (TextView) convertView.findViewById(R.id.tvname);
		TextView money = (TextView) convertView.findViewById(R.id.tvmoney);
		TextView date = (TextView) convertView.findViewById(R.id.tvdate);
		TextView state = (TextView) convertView.findViewById(R.id.tvstate);
		ViewHoder hodler = new ViewHoder(iv,name,money,date,state);
		convertView.setTag(hodler);
		// Only a click value of 1 sets the selected radio image. Otherwise the image from the
		// layout stays.
		if(list.get(position).getClick() == 1){
			iv.setImageResource(R.drawable.apollo_ic_circle_radio_btn_on);
		}
		name.setText(list.get(position).getProductName());
		money.setText(list.get(position).getProductMoney());
		date.setText(list.get(position).getProductDate());
		// Example: state 0 shows invoicestate[0], state 1 shows invoicestate[1], and any other
		// value, such as 5 or -1, shows invoicestate[2].
		if(list.get(position).getInvoiceState() == 0){
			state.setText(invoicestate.get(0));
		}else if(list.get(position).getInvoiceState() == 1){
			state.setText(invoicestate.get(1));
		}else{
			state.setText(invoicestate.get(2));
		}
		return convertView;
	}
	private class ViewHoder {
		private TextView tvname;
		private TextView tvmoney;
		private TextView tvdate;
		private TextView tvstate;
		private ImageView ivIcon;

		public ViewHoder(ImageView ivIcon, TextView tvname, TextView tvmoney,
				TextView tvdate, TextView tvstate) {
			super();
			this.ivIcon = ivIcon;
			this.tvname = tvname;
			this.tvmoney = tvmoney;
			this.tvdate = tvdate;
			this.tvstate = tvstate;
		}
		
	}

}
