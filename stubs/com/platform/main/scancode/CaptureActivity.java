// Stand-in: the scan plug-in's screen (com.platform.main.scancode.CaptureActivity) that the SDK starts by
// name for a result. There is no camera decoding here: the screen shows the title and status text it was
// given, and the code the camera would read is typed in; "scan" hands it back as the decoded text
// (result 3 with extra "text"), as the SDK expects.
package com.platform.main.scancode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends Activity {
    /** Result code of a decoded code (BaseSdk.ID_decode_succeeded). */
    public static final int DECODE_SUCCEEDED = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("msg_title"));
        TextView status = new TextView(this);
        status.setText(getIntent().getStringExtra("msg_default_status"));
        final EditText code = new EditText(this);
        code.setHint("code");
        Button scan = new Button(this);
        scan.setText("scan");
        scan.setOnClickListener(v -> {
            setResult(DECODE_SUCCEEDED, new Intent().putExtra("text", code.getText().toString()));
            finish();
        });
        layout.addView(title);
        layout.addView(status);
        layout.addView(code);
        layout.addView(scan);
        setContentView(layout);
    }
}
