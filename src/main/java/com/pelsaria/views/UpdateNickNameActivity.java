/*
 * Loads the saved nickname into an EditText, where a clear button can empty it. The toolbar back
 * action and the hardware back key share one rule: save the trimmed text and finish, or show a
 * toast and stay.
 */
package com.pelsaria.views;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelsaria.R;
import com.pelsaria.tools.LocalInfoUtil;

/**
 * Edits "nick_name" in the "pelsaria" prefs. Leaving is blocked while the trimmed name is empty.
 */
public class UpdateNickNameActivity extends BaseActivity {

	private EditText tvName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_update_nickname);
		setTittle(getString(R.string.update_nick_name));

		tvName = (EditText) findViewById(R.id.nickname);

		String nickName = LocalInfoUtil.getValueFromSP(UpdateNickNameActivity.this, "pelsaria", "nick_name");
		tvName.setText(nickName);
		// Puts the cursor after the last character; getValueFromSP must return a non-null string
		// here, since length() is called on it.
		tvName.setSelection(nickName.length());

		findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tvName.setText("");
			}
		});

	}

	@Override
	public void back(View view) {
		// Trimming makes a spaces-only name such as "  " count as empty, and the stored value
		// never has surrounding spaces.
		String updateNick = tvName.getEditableText().toString().trim();
		if (TextUtils.isEmpty(updateNick)) {
			Toast.makeText(UpdateNickNameActivity.this, getString(R.string.nickname_not_empty), Toast.LENGTH_SHORT).show();
		} else {
			LocalInfoUtil.saveValue(UpdateNickNameActivity.this, "pelsaria", "nick_name", updateNick);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String updateNick = tvName.getEditableText().toString().trim();
			if (TextUtils.isEmpty(updateNick)) {
				Toast.makeText(UpdateNickNameActivity.this, getString(R.string.nickname_not_empty), Toast.LENGTH_SHORT).show();
				// Returns before super.onKeyDown, so the default back handling is skipped and the
				// screen stays open.
				return result;
			} else {
				LocalInfoUtil.saveValue(UpdateNickNameActivity.this, "pelsaria", "nick_name", updateNick);
				finish();
			}
		}
		// Other keys, and the back key after a successful save, reach the default handling.
		result = super.onKeyDown(keyCode, event);
		return result;
	}
}
