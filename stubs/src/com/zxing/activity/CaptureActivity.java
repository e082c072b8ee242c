// Stand-in for the camera's QR scanner CaptureActivity (com.zxing.activity, not served by any registry): the scanned
// text is typed in; OK returns it as the String extra "result". Back returns no Intent.
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelsaria.R;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText etResult = new EditText(this);
        etResult.setHint(R.string.capture_hint);
        layout.addView(etResult);
        Button btnOk = new Button(this);
        btnOk.setText(R.string.capture_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("result", etResult.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        layout.addView(btnOk);
        setContentView(layout);
    }
}
