/*
 * Lets the user pick a File record from the local database and assign its id to the device passed
 * in, saving the device and returning it to the caller. initViews loads the list when the screen
 * is created, and addLisener handles the selection.
 */
package com.pelsaria.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.lidroid.xutils.exception.DbException;
import com.pelsaria.R;
import com.pelsaria.adapter.fileListAdapter;
import com.pelsaria.bean.Device;
import com.pelsaria.bean.File;

import java.util.ArrayList;

public class FilelistActivity extends BaseActivity{
		private ListView listview;
		private Device device;
		private fileListAdapter adapter;
		private ArrayList<File> fileList = new ArrayList<File>();
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_filelist);
			initViews();
			addLisener();
		}
		private void initViews(){
			// getExtras must not be null here; device is read first because updateListView passes
			// its file id to the adapter.
			device = (Device)getIntent().getExtras().getSerializable("device");
			listview = (ListView) findViewById(R.id.listview);
			setTittle(this.getString(R.string.movefile));
	        updateListView();
		}
		private void addLisener(){
			listview.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					// The chosen file's id is stored on the device, the row updated through
					// MenuActivity.db, and the device returned with result code 23; on DbException
					// only the stack trace is printed and the screen stays open.
					device.setFileId(fileList.get(position).getId());
					try {
						MenuActivity.db.update(device);
						Bundle bundle = new Bundle();
						bundle.putSerializable("device", device);
						Intent intent = new Intent();
						intent.putExtras(bundle);
						setResult(23, intent);
						finish();
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			});
		}
		private void updateListView() {
			// Cleared first so repeated calls do not duplicate entries; a null or empty query
			// result leaves the list empty.
			fileList.clear();
			try {
				ArrayList<File> dbfile = (ArrayList<File>) MenuActivity.db.findAll(File.class);
				if (dbfile!= null && dbfile.size()>0) {
					fileList.addAll(dbfile);
				}
				for (File f : fileList) {
					System.out.println(f.getId()+"===="+f.getReMark());
				}
				adapter = new fileListAdapter(FilelistActivity.this, R.layout.adpter_filelist_item, fileList,device.getFileId());
				listview.setAdapter(adapter);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void back(View view) {
			super.back(view);
			this.onBackPressed();
		}
		
		@Override
		public void onBackPressed() {
			// When no view with the webview id is found, the lookup is null and only the slide
			// transition and finish run.
			WebView webview = (WebView) findViewById(R.id.webview);
			if(webview!= null){
				webview.destroy();
			}
			this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			this.finish();
		}
}
