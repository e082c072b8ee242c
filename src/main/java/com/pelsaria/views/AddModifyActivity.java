/*
 * Form for adding or editing one delivery address (Receiver). If the intent carries extras, the
 * "update" Receiver is edited in place; otherwise a new Receiver with a UUID is created, unless
 * five are already stored. After validation the receiver is returned to the caller under
 * "receiver" with result code 0, and the activity finishes. The database is only read here, to
 * count existing entries; nothing is written to it.
 */
package com.pelsaria.views;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelsaria.R;
import com.pelsaria.bean.Receiver;
import com.pelsaria.tools.UUIDUtils;

import java.util.ArrayList;

/**
 * 地址（添加/编辑）
 */
public class AddModifyActivity  extends BaseActivity{
	private EditText etname, etphone, etpostcode, etaddress;
	private Button btnaddress;
	private Receiver receiver;
	private String name ,phone,address,postcode;
	/**
	 * Copy of the stored receivers loaded in initView, used only to enforce the five-address limit
	 * for new entries.
	 */
	private ArrayList<Receiver> receiverList;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_addmodify);
		initView();
		addLisener();
	}
	private void initView() {
		etname=(EditText)findViewById(R.id.etname);
		etphone=(EditText)findViewById(R.id.etphone);
		etaddress=(EditText)findViewById(R.id.etaddress);
		etpostcode=(EditText)findViewById(R.id.etpostcode);
		btnaddress=(Button)findViewById(R.id.btnaddress);
		
		receiverList = new ArrayList<Receiver>();
		
		// Any extras bundle puts the screen in edit mode and pre-fills the fields from the
		// "update" Receiver.
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			receiver=(Receiver)bundle.getSerializable("update");
			setTittle(getString(R.string.edit_readdress));
			etname.setText(receiver.getName());
			etphone.setText(receiver.getPhone());
			etaddress.setText(receiver.getAddress());
			etpostcode.setText(receiver.getPostcode());
		}else{
			setTittle(getString(R.string.add_readdress));
		}
		
		// If the shared MenuActivity.db is null or the query throws, receiverList stays empty and
		// the five-entry limit cannot trigger.
		if (MenuActivity.db != null) {
			try {
				ArrayList<Receiver> receivers =(ArrayList<Receiver>) MenuActivity.db
						.findAll(Receiver.class);
				if (receivers != null) {
					receiverList.addAll(receivers);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		

	}
	private void addLisener() {
		btnaddress.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Only btnaddress is registered, so every click reads and validates the form: name 1–20
		// chars, phone exactly 11, address 1–50, postcode exactly 6, with the first failure shown.
		name=etname.getText().toString().trim();
		phone=etphone.getText().toString().trim();
		postcode=etpostcode.getText().toString().trim();
		address=etaddress.getText().toString().trim();
		
		if(TextUtils.isEmpty(name)  ){
			Toast.makeText(AddModifyActivity.this, getString(R.string.no_name), Toast.LENGTH_SHORT).show();
			
		}else if(name.length() >20  ){
			Toast.makeText(AddModifyActivity.this, getString(R.string.no_characters_re), Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(phone) ){
			Toast.makeText(AddModifyActivity.this, getString(R.string.no_phone), Toast.LENGTH_SHORT).show();
		}else if(phone.length() !=11){
			Toast.makeText(AddModifyActivity.this, getString(R.string.please_input_right_phone), Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(address)){
			Toast.makeText(AddModifyActivity.this, getString(R.string.no_address), Toast.LENGTH_SHORT).show();
		}else if(address.length()>50){
			Toast.makeText(AddModifyActivity.this, getString(R.string.no_characters_address), Toast.LENGTH_SHORT).show();
		}else	if(TextUtils.isEmpty(postcode)){
			Toast.makeText(AddModifyActivity.this, getString(R.string.no_postcode), Toast.LENGTH_SHORT).show();
		}else	if(postcode.length()!=6){
			Toast.makeText(AddModifyActivity.this, getString(R.string.no_code), Toast.LENGTH_SHORT).show();
		}else{
			
			// ASCII commas in name and address become full-width commas, e.g. "Room 5, Block B"
			// becomes "Room 5，Block B"; phone and postcode are left as entered.
			if(name.indexOf(",")!=-1){
				name=name.replaceAll(",", "，");
			}
			
			if(address.indexOf(",")!=-1){
				address=address.replaceAll(",", "，");
			}
			
			if (null != receiver) {
				receiver.setName(name);
				receiver.setPhone(phone);
				receiver.setPostcode(postcode);
				receiver.setAddress(address);
			}else{
				// The limit applies only when adding; editing an existing receiver skips this
				// check.
				if(receiverList.size()==5){
					Toast.makeText(AddModifyActivity.this, getString(R.string.save_five), Toast.LENGTH_SHORT).show();
					return;
				}
				receiver=new Receiver();
				receiver.setId(UUIDUtils.generate());
		 		 receiver.setName(name);
		 		 receiver.setPhone(phone);
		 		 receiver.setPostcode(postcode);
		 		 receiver.setAddress(address);
		 		
			}
			Bundle bundleback = new Bundle();  
			bundleback.putSerializable("receiver",receiver);
			Intent intent =new Intent();
			intent.putExtras(bundleback);
			// Result code 0 is the same value as Activity.RESULT_CANCELED, so a caller testing for
			// RESULT_OK would not see this result.
			AddModifyActivity.this.setResult(0, intent);
			AddModifyActivity.this.finish();
			}
		}

}
