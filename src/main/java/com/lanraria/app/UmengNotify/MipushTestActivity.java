/*
 * Receives a clicked push notification, parses its JSON body into a UMessage, and passes the
 * "jump_link" and "data" extras on to MainActivity before closing itself. When the message has no
 * extras, or the body is not valid JSON, MainActivity is opened without them.
 */
package com.lanraria.app.UmengNotify;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanraria.app.MainActivity;
import com.lanraria.app.R;
import com.umeng.message.UmengNotifyClickActivity;
import com.umeng.message.entity.UMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MipushTestActivity extends UmengNotifyClickActivity {
    String TAG = "MipushTestActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mi_push_test_activity);

    }
    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        // The message payload arrives as a JSON string under the "body" extra.
        String body = intent.getStringExtra("body");
        try {
            UMessage msg = new UMessage(new JSONObject(body));

            Map<String, String> extra = msg.extra;

            if (extra != null) {
                Log.e(TAG, String.valueOf(extra.get("jump_link")) );
                Log.e(TAG, String.valueOf(extra.get("data")) );
            }

            if (extra!=null){
                Intent main_intent = new Intent(this, MainActivity.class);

                // A key missing from the extras yields null, and that null is put on the intent as
                // the extra's value.
                String jump_link=extra.get("jump_link");
                String data=extra.get("data");
                main_intent.putExtra("jump_link", jump_link);
                main_intent.putExtra("data", data);
                startActivity(main_intent);
                // Zero for both animations makes the hand-off to MainActivity appear without a
                // transition.
                overridePendingTransition(0,0);
                finish();
            }else {
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(0,0);
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(0,0);
            finish();
        }


    }

}
