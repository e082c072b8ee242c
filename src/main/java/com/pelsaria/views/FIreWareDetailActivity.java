/*
 * Lists firmware image entries passed in the intent under "detail", headed by the device code
 * passed as "code".
 */
package com.pelsaria.views;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsaria.R;
import com.pelsaria.adapter.FireWareDetailAdapter;
import com.pelsaria.bean.ImageProjectInfo;

import java.util.ArrayList;

public class FIreWareDetailActivity extends BaseActivity{
		private ListView listview;
		private FireWareDetailAdapter adapter;
		private TextView tvId;
		private String code;
		ArrayList<ImageProjectInfo> images = new ArrayList<ImageProjectInfo>();
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_fireware_detail);
			setTittle(getString(R.string.fireware_info));
			listview = (ListView) findViewById(R.id.listview);
			tvId = (TextView) findViewById(R.id.device_id);
			// The extra replaces the empty list above and is null when absent; the list and the ID
			// text are filled only when it has at least one entry, otherwise the layout's defaults
			// remain.
			images = (ArrayList<ImageProjectInfo>) getIntent().getSerializableExtra("detail");
			code = getIntent().getStringExtra("code");
			if (images != null &&images.size() > 0) {
				tvId.setText("HMI:"+code);
				adapter = new FireWareDetailAdapter(this, images);
				listview.setAdapter(adapter);
			}
		}

}
