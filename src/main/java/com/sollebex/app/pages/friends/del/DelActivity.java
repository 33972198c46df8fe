/*
 * Confirms and performs removal of one contact, and links to a feedback screen about that contact.
 * The contact's uid comes from the launching intent and is used by every action here. The delete
 * button builds a confirmation dialog, and its OK button posts the delete request. On success, the
 * chat history with that uid is removed from the local message box, a sticky Event_Del_Friend is
 * posted, and the dialog and screen close.
 */
package com.sollebex.app.pages.friends.del;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.kymjs.rxvolley.http.VolleyError;
import com.lanraria.app.R;
import com.umeng.analytics.MobclickAgent;
import com.sollebex.app.base.BaseActivity;
import com.sollebex.app.base.Datas;
import com.sollebex.app.db.DataManager;
import com.sollebex.app.db.Msg;
import com.sollebex.app.db.Msg_;
import com.sollebex.app.event.user.Event_Del_Friend;
import com.sollebex.app.util.SizeUtil;
import com.sollebex.app.util.StatusBarUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DelActivity extends BaseActivity {

    /**
     * Sent as the source tag inside Event_Del_Friend.
     */
    String TAG = "DelActivity";

    /**
     * Peer uid from the "uid" extra, or -1 when the extra is absent; passed to the feedback
     * screen, sent as peer_uid and used to select local messages.
     */
    long uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_del);
        StatusBarUtil.setAndroidNativeLightStatusBar(this, true);
        uid = getIntent().getLongExtra("uid",-1);
        // Pads the app bar down by the status bar height so its content sits below the status bar.
        findViewById(R.id.appbar).setPadding(0, SizeUtil.getStatusBarHeight(this),0,0);

        findViewById(R.id.back).setOnClickListener(view -> {
            finish();
        });


        findViewById(R.id.feedback).setOnClickListener(view -> {
            // The feedback screen receives the same peer uid under the same "uid" key.
            Intent intent = new Intent(this,FeedbackActivity.class);
            intent.putExtra("uid",uid);
            startActivity(intent);
        });


        // Each click inflates a fresh dialog; nothing is sent until OK is pressed, and cancel only
        // dismisses.
        findViewById(R.id.del).setOnClickListener(view -> {
            View dview = LayoutInflater.from(this).inflate(R.layout.pop_del_user,null);
            TextView title = dview.findViewById(R.id.title);
            TextView content = dview.findViewById(R.id.content);

            title.setText("删除联系人");
            content.setText("确定删除联系人");

            TextView cancel = dview.findViewById(R.id.cancel);
            TextView ok = dview.findViewById(R.id.ok);
            ok.setText("确定");

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(dview).create();
            Window window = dialog.getWindow();
            window.setBackgroundDrawableResource(R.drawable.circle_white_10);

            // Sizes the dialog window to its content and centres it on screen.
            if (dialog != null && window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                if (lp != null) {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lp.gravity = Gravity.CENTER;
                }
            }

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(dialog != null)
                        dialog.dismiss();
                }
            });


            // OK leaves the dialog open while the request runs; only the success path dismisses
            // it.
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The response body is not read: any HTTP success runs the cleanup, and a
                    // failure only shows a toast.
                    HttpCallback httpCallback = new HttpCallback() {
                        @Override
                        public void onSuccess(String o) {
                            Toast.makeText(getApplicationContext(),"删除好友成功！",Toast.LENGTH_LONG).show();

                            // Drop the local chat history with the removed contact
                            List<Msg> msgs = DataManager.getInstance().getMsgBox().query()
                                    .equal(Msg_.sender,uid).or()
                                    .equal(Msg_.receiver,uid)
                                    .build().find();

                            // Removes the matched messages in one call; an empty result list
                            // removes nothing.
                            DataManager.getInstance().getMsgBox().remove(msgs);
                            // Sticky, so a subscriber that registers after this screen closes
                            // still receives the uid of the removed contact.
                            EventBus.getDefault().postSticky(new Event_Del_Friend(TAG,uid));
                            // Dismisses the confirmation dialog, then closes this screen.
                            dialog.dismiss();
                            finish();

                        }

                        @Override
                        public void onFailure(VolleyError error) {
                            // The dialog and screen stay open, so the user can press OK again.
                            super.onFailure(error);
                            Toast.makeText(DelActivity.this,"删除好友失败！",Toast.LENGTH_LONG).show();
                        }
                    };

                    HttpParams httpParams = new HttpParams();
                    // The token goes in the x-token header; uid is the signed-in user and peer_uid
                    // the contact, both sent as decimal strings (42 becomes "42").
                    httpParams.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
                    httpParams.put("uid", Datas.getUserInfo().getData().getUid()+"");
                    httpParams.put("peer_uid", uid+"");
                    // Form-encoded POST in UTF-8 with caching off, so each delete reaches the
                    // server.
                    new RxVolley.Builder()
                            .url("https://api.messenger.example/api/v1/friend/delete.json")
                            .httpMethod(RxVolley.Method.POST)
                            .contentType(RxVolley.ContentType.FORM)
                            .params(httpParams)
                            .shouldCache(false)
                            .callback(httpCallback)
                            .encoding("UTF-8")
                            .doTask();
                }
            });

            // Shown only after both buttons have listeners.
            dialog.show();
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics session start here is paired with the pause call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
