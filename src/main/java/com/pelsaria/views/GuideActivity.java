/*
 * Shows the guide layout and waits for its start button.
 */
package com.pelsaria.views;

import android.os.Bundle;
import android.view.View;

import com.pelsaria.R;

/**
 * 首次运行的引导页, leads on to LoginActivity
 */
public class GuideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		findViewById(R.id.guide_start).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.guide_start) {
			openActivity(LoginActivity.class);
			// Finishing the guide keeps it off the back stack, so Back from the next screen does
			// not return here.
			finish();
		}
	}
}
