/*
 * Shows the read-only details of one device passed as the serializable "device" extra. initData
 * must run before initView, because initView fills the labels from the device field. Without the
 * extra, every label keeps its layout text. The port and image rows are made visible only when
 * their values are non-empty.
 */
package com.pelsaria.views;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelsaria.R;
import com.pelsaria.bean.Device;

/**
 * 设备详细信息界面
 */
public class DeviceDetailActivity extends BaseActivity {

	private Device device;
	private TextView tvcode;
	private TextView tvType;
	private TextView tviP;
	private TextView tvUpnp;
	private TextView tvImages;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_detail);
		initData();
		initView();
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Missing extras or a missing "device" entry leave device null, and initView then skips
		// all filling.
		if(bundle != null)
			if(bundle.getSerializable("device") != null){
				this.device = (Device) bundle.getSerializable("device");
			}
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		tvcode = (TextView) findViewById(R.id.device_code);
		tvType = (TextView) findViewById(R.id.device_type);
		tviP = (TextView) findViewById(R.id.device_ip);
		tvUpnp = (TextView) findViewById(R.id.device_upnp);
		tvImages = (TextView) findViewById(R.id.device_images);
		setTittle(getString(R.string.device_detail));
		
		if(device != null) {
			tvcode.setText(getString(R.string.Machine_Code) + device.getDeviceCode());
			tvType.setText(getString(R.string.Model) + device.getDeviceType());
			// An addType of 2 shows the LAN label with getIpLan. Any other value shows the
			// internet label with getIp.
			if(device.getAddType() == 2) {
				tviP.setText(getString(R.string.IP_LAN) + device.getIpLan());
			} else {
				tviP.setText(getString(R.string.IP_Internet) + device.getIp());
			}
			// When the port or image list is empty, its row keeps the visibility set in the
			// layout.
			if(!TextUtils.isEmpty(device.getPort())){
				tvUpnp.setText(getString(R.string.Port) + device.getPort());
				findViewById(R.id.rlUpnp).setVisibility(View.VISIBLE);
			}
			if(!TextUtils.isEmpty(device.getImageList())){
				tvImages.setText(getString(R.string.OSF_file) + device.getImageList());
				findViewById(R.id.rlImages).setVisibility(View.VISIBLE);
			}
		}
	}
}
