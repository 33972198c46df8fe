/*
 * Full-screen message popup: it shows the text passed in the "data" extra and closes with custom
 * animations when the background is tapped.
 */
package com.sollebex.app.pages.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanraria.app.R;
import com.sollebex.app.util.SizeUtil;

public class PopMsgActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_msg);
        View container = findViewById(R.id.container);
        // Top padding equal to the status bar height keeps the content out from under the status
        // bar.
        container.setPadding(0, SizeUtil.getStatusBarHeight(this), 0, 0);
        Intent intent = getIntent();
        // The close listener is attached only when an intent is present; without one the text
        // stays as laid out and tapping does nothing.
        if (intent != null) {
            String string = intent.getStringExtra("data");
            TextView tt = findViewById(R.id.tett);
            tt.setText(string);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Set right after super.finish, so each close made through finish, including the
        // background tap, plays these animations.
        overridePendingTransition(R.anim.enter_anim_activity, R.anim.out_anim_activity);
    }
}
