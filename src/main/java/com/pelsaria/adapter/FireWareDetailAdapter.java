/*
 * Lists firmware package entries. Each row shows a type line, then either a version or a device
 * model, then a remark, on backgrounds that alternate by row. The caller's list is kept by
 * reference, not copied, so its current contents decide what is drawn.
 */
package com.pelsaria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsaria.R;
import com.pelsaria.bean.ImageProjectInfo;

import java.util.ArrayList;

public class FireWareDetailAdapter extends BaseAdapter{
	private Context context;
	private ArrayList<ImageProjectInfo> images;
	private LayoutInflater inflat;
	public FireWareDetailAdapter(Context context, ArrayList<ImageProjectInfo> images){
		this.context = context;
		// No copy is made, so changes the caller makes to this list show after the adapter is told
		// to redraw.
		this.images = images;
		inflat = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHodler viewHodler ;
		if(convertView == null){
			// Inflated without a parent view, then reused through the holder in its tag.
			convertView=inflat.inflate(R.layout.adpter_firewire_detail,null);
			viewHodler=new ViewHodler();
			viewHodler.oneItem = (LinearLayout) convertView.findViewById(R.id.item);
			viewHodler.type = (TextView) convertView.findViewById(R.id.type);
			viewHodler.tvTittle = (TextView) convertView.findViewById(R.id.tittle);
			viewHodler.tvContent = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(viewHodler);
		}else {
			viewHodler=(ViewHodler) convertView.getTag();
		}
		
		// type 1 is an image file, type 2 a project file
		ImageProjectInfo image = images.get(position);
		// Type 1 shows a version under its name, and type 2 shows a device model. The label
		// resource is joined with the value by string concatenation.
		if(image.getType() == 1){
			viewHodler.type.setText(context.getText(R.string.image_file)+image.getName());
			viewHodler.tvTittle.setText(context.getString(R.string.version)+image.getVersion());
		}else if(image.getType() == 2){
			viewHodler.type.setText(context.getText(R.string.project_file)+image.getName());
			viewHodler.tvTittle.setText(context.getText(R.string.device_model)+image.getDevModel());
		}
		// The remark line is set for every type.
		viewHodler.tvContent.setText(context.getString(R.string.fireware_update_detail)+image.getRemark());
		// Even rows get bg_color and odd rows get white. Example: rows 0 and 2 are tinted and row
		// 1 is white. The colour is set on every call, so a recycled view is recoloured to fit its
		// new position.
		if(position%2 == 0){
			viewHodler.oneItem.setBackgroundColor(context.getResources().getColor(R.color.bg_color));
		}else{
			viewHodler.oneItem.setBackgroundColor(context.getResources().getColor(android.R.color.white));
		}
		return convertView;
	}
	class ViewHodler{
		TextView type;
		TextView tvTittle;
		TextView tvContent;
		LinearLayout oneItem;
	}
}
