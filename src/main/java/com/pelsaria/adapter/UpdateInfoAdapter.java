/*
 * Shows one list row per device code, with up to three of its firmware image entries and a switch
 * that says whether updating is allowed. Rows are found by position through the keys array and
 * then looked up in the map, so both must describe the same codes. Tapping a row passes the code
 * and its entries to a detail screen. Toggling the switch posts an encrypted request, and only a
 * reply that passes the check writes the new flag into the entries; every outcome ends in
 * notifyDataSetChanged, so the switch redraws from the stored flag.
 */
package com.pelsaria.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.bean.ImageProjectInfo;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.OkHttpUtil;
import com.pelsaria.views.FIreWareDetailActivity;
import com.pelsaria.views.FirewareUpdateActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateInfoAdapter extends BaseAdapter{
	private Map<String, ArrayList<ImageProjectInfo>> udateInfo = new HashMap<String, ArrayList<ImageProjectInfo>>();
	private LayoutInflater inflate;
	private Context context;
	private String[] keys;
	/**
	 * The map and keys array are kept as passed. getCount uses the map size while getView indexes
	 * keys, so keys needs at least as many entries as the map.
	 */
	public UpdateInfoAdapter(Context context, String[] keys,Map<String, ArrayList<ImageProjectInfo>> udateInfo){
		this.context = context;
		this.udateInfo = udateInfo;
		this.keys=keys;
		inflate = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return udateInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHoder viewHodle;
		if (convertView == null) {
			convertView  = inflate.inflate(R.layout.adpter_undapter_info_item, null);						
			viewHodle = new ViewHoder();
			viewHodle.tvType = (TextView) convertView.findViewById(R.id.device_type);
			viewHodle.tvId = (TextView) convertView.findViewById(R.id.tvId);
			viewHodle.tvId1 = (TextView) convertView.findViewById(R.id.id_first);
			viewHodle.tvId2 = (TextView) convertView.findViewById(R.id.id_second);
			viewHodle.tvId3 = (TextView) convertView.findViewById(R.id.id_third);
			viewHodle.tvIdMore = (TextView) convertView.findViewById(R.id.id_more);
			viewHodle.tbUpdate = (ToggleButton) convertView.findViewById(R.id.go_update);
			viewHodle.itemClick = (LinearLayout) convertView.findViewById(R.id.item_click);
			convertView.setTag(viewHodle);  
		}else{
			viewHodle = (ViewHoder) convertView.getTag();
		}
		// Each key must map to a non-empty list: a missing key gives null here, and an empty list
		// fails at get(0) below.
		final  ArrayList<ImageProjectInfo> images = udateInfo.get(keys[position]);
		// a recycled row may still show the lines of a device with more entries
		viewHodle.tvType.setText("");
		viewHodle.tvId2.setText("");
		viewHodle.tvId3.setText("");
		viewHodle.tvIdMore.setText("");
		// The first line needs no clearing because index 0 always writes it. The type label ends
		// up with the model of the last entry of type 2, or stays empty if there is none.
		for(int i=0;i<images.size();i++){ 
			if(images.get(i).getType()==2){
				viewHodle.tvType.setText(images.get(i).getDevModel());
			}
			// For example, name "cam" with version "2.1" shows as "cam:2.1", and with a null
			// version as just "cam".
			String name = images.get(i).getName() + (images.get(i).getVersion() == null ? "" : ":" + images.get(i).getVersion());
			if(i==0){
				viewHodle.tvId1.setText(name);
			}else if(i==1){
				viewHodle.tvId2.setText(name);
			}else if(i==2){
				viewHodle.tvId3.setText(name);
			}
		}
		if(images.size()>3){
			viewHodle.tvIdMore.setText(".....");
		}
		// The switch follows only the first entry's flag: 0 means off, and any other value means
		// on.
		if(images.get(0).getIsAllow()==0){
			viewHodle.tbUpdate.setChecked(false);

		}else{
			viewHodle.tbUpdate.setChecked(true);
		}
		viewHodle.tvId.setText("ID:"+keys[position]);
		// Listeners are set again on every call, so a recycled row acts on its current position
		// and list.
		viewHodle.itemClick.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The context must be the FirewareUpdateActivity itself, or this cast fails when
				// the row is tapped.
				bundle.putSerializable("code", keys[position]);
				bundle.putSerializable("detail",images);
				((FirewareUpdateActivity)context).openActivity(FIreWareDetailActivity.class, bundle, 0);
			}
		});
	
		viewHodle.tbUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // Asks for the opposite of the first entry's flag, sending 1 when it is 0 and 0
				 // otherwise.
				 if(images.get(0).getIsAllow()==0){
					update(images,1);
				}else{
					update(images,0);
				}				
			}
		});
		return convertView;

	}
	
	/**
	 * Builds {"msgDetail":{"imageAndProject":[{"uId":id},...],"isAllow":n},"function":...},
	 * encrypts its text into the "data" field and posts it asynchronously.
	 */
	protected void update(final List<ImageProjectInfo> images, final int isAllow) {
		try {				
			JSONArray array = new JSONArray();
			for(int i = 0;i<images.size();i++){
				JSONObject jb = new JSONObject();
				jb.put("uId", images.get(i).getId());
				array.put(jb);
			}
			JSONObject json = new JSONObject();
			json.put("imageAndProject", array);
			json.put("isAllow", isAllow);
			JSONObject requestParam = new JSONObject();
			requestParam.put("msgDetail", json);
			requestParam.put("function", "40969");
			Log.e(UpdateInfoAdapter.class.getName(),"update()提交的表单是"+requestParam.toString());
			JSONObject paramsPost  = new JSONObject();
			paramsPost.put("data", DesUtil.encrypt(requestParam.toString(), "DES_KEY_PLACEHOLDER"));
			
			
			OkHttpUtil.postAsyn("http://api.example/httpAdapter",
					new OkHttpUtil.ResultCallback<String>() {
						@Override
						public void onError(Request request, Exception e) {
							Toast.makeText(context, context.getString(R.string.try_later), Toast.LENGTH_SHORT).show();
							// the switch has already flipped itself: show the unchanged state again
							notifyDataSetChanged();
						}
						@Override
						public void onResponse(String response) {
							Log.e(UpdateInfoAdapter.class.getName(),"update() onResponse 返回的加密数据："+response);
							try {
								JSONObject result = new JSONObject(DesUtil.decrypt(response, "DES_KEY_PLACEHOLDER"));
								Log.e(UpdateInfoAdapter.class.getName(),"update() onResponse 返回的解密数据："+result.toString());
								// A reply counts as success only when its decrypted "function"
								// value ends in "1". Any other value, or a reply that fails to
								// decrypt or parse, goes to onError.
								if (!result.getString("function").endsWith("1")) {
									onError(null, null);
									return;
								}
							}catch (Exception e) {
								e.printStackTrace();
								onError(null, e);
								return;
							}	
							Toast.makeText(context, context.getString(R.string.update_success), Toast.LENGTH_SHORT).show();
							// Every entry in the device's list gets the new flag, so the next
							// toggle inverts the updated value.
							for(ImageProjectInfo item:images ){
								item.setIsAllow(isAllow);
							}
							notifyDataSetChanged();
						}

			}, paramsPost);
		} catch (Exception e) {
		}

		
	}

	/**
	 * Holds a row's views and is stored as the row tag, so a recycled row skips the findViewById
	 * calls.
	 */
	public static class ViewHoder {
		TextView ivIcon;
		TextView tvType;
		TextView tvId;
		private TextView tvId1,tvId2,tvId3,tvIdMore;
		ToggleButton tbUpdate;
		LinearLayout itemClick;
	
	}
	
	
}
