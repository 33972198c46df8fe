/*
 * Edits the signed-in user's stored details about one friend: alias, phone, birthday, remark and
 * sex. At creation the views are bound, listeners attached and the friend's current info fetched.
 * The reply fills the form and may set the sex and birth_time fields, which the radio group and
 * the date picker also write. Saving validates the alias and posts every field in one form. Only a
 * reply with code 0 posts sticky events to refresh the friend list and the alias, then closes the
 * screen. The date picker is rebuilt in every onStart, before the user can tap the birthday field.
 */
package com.sollebex.app.pages.friends.edit;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.lanraria.app.Event.RequestFriendListEvent;
import com.lanraria.app.R;
import com.umeng.analytics.MobclickAgent;
import com.sollebex.app.base.BaseActivity;
import com.sollebex.app.base.Datas;
import com.sollebex.app.event.user.Event_Update_Backname;
import com.sollebex.app.util.SizeUtil;
import com.sollebex.app.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class EditFriendInfoActivity extends BaseActivity {
    /**
     * Used as the log tag and as the source tag of Event_Update_Backname.
     */
    String TAG = " EditFriendInfoActivity";

    /**
     * Friend's uid from the "uid" extra, or -1 when absent; sent as peer_uid on both load and
     * save.
     */
    long uid;
    /**
     * Defaults to 2 (first radio button) until the loaded info or a radio click changes it; only 1
     * or 2 is ever written.
     */
    int sex = 2;

    /**
     * Birthday in seconds as the server uses it; stays 0 and is saved as "0" unless the loaded
     * value is positive or a date is picked.
     */
    long birth_time;

    EditText username,phone,birth_day,remark;

    Button btn_save;
    private RadioGroup radiogroup;
    private RadioButton nv,nan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_friend_info);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        uid = getIntent().getLongExtra("uid",-1);
        findViewById(R.id.appbar).setPadding(0, SizeUtil.getStatusBarHeight(this),0,0);

        findViewById(R.id.back).setOnClickListener(view -> {
            finish();
        });

        // Order matters: initView binds the views that the listeners and the load callback use.
        initView();
        addListener();
        requestData();
    }


    void initView(){
        username = findViewById(R.id.et_username);
        phone = findViewById(R.id.et_phone);
        birth_day = findViewById(R.id.et_birthday);
        remark = findViewById(R.id.et_remark);

        btn_save = findViewById(R.id.btn_save);

        radiogroup = findViewById(R.id.radioGroup);
        nv = findViewById(R.id.radiobutton1);
        nan = findViewById(R.id.radiobutton2);


    }

    void addListener(){
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveFriendInfo();
            }
        });

        // The birthday field takes no focus, so no keyboard opens and a tap goes straight to the
        // picker.
        birth_day.setFocusable(false);
        birth_day.setFocusableInTouchMode(false);
        birth_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimeView();
            }
        });


        // radiobutton1 maps to sex 2, radiobutton2 to sex 1
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any other checked id leaves sex unchanged.
                switch (i){
                    case R.id.radiobutton1:
                        sex = 2;
                        break;
                    case R.id.radiobutton2:
                        sex = 1;
                        break;
                }
            }
        });


    }

    /**
     * Fetches the friend's info and fills the form; a non-zero code leaves the form as it is.
     */
    void requestData(){

        HttpCallback httpCallback = new HttpCallback() {

            @Override
            public void onSuccess(String t) {
                Log.e(TAG, "Friend_info: " +t);

                try {
                    JSONObject json = new JSONObject(t);
                    int ncode = json.getInt("code");
                    if(ncode==0){
                        JSONObject data = json.getJSONObject("data");
                        // Shows the alias if set (not JSON null, which getString reads as "null"),
                        // otherwise the nickname, otherwise an empty name.
                        if(!data.isNull("mark_name")&&data.getString("mark_name").length()>0){
                            username.setText(data.getString("mark_name"));
                        }else{
                            // getString never returns null; a missing key throws JSONException,
                            // which stops the fill and leaves the fields set before it in place.
                            if(data.getString("nick_name")!=null&&data.getString("nick_name").length()>0){
                                username.setText(data.getString("nick_name"));
                            }else{
                                username.setText("");
                            }
                        }
                        if(data.getString("phone")!=null&&data.getString("phone").length()>0){
                            phone.setText(data.getString("phone"));
                        }else{
                            phone.setText("");
                        }

                        // A birthday of 0 or less leaves both the field and birth_time untouched.
                        if(data.getLong("birth_day")>0){
                            birth_time = data.getLong("birth_day");
                            birth_day.setText(TimeUtil.getSDateToString(data.getLong("birth_day")));
                        }
                        if(data.getString("mark_content")!=null&&data.getString("mark_content").length()>0){
                            remark.setText(data.getString("mark_content"));
                        }else{
                            remark.setText("");
                        }

                        // check() fires the change listener, so these calls also set sex; sex 1
                        // selects radiobutton2 and 2 selects radiobutton1, the same mapping the
                        // listener uses.
                        if(data.getInt("sex")==1){
                            radiogroup.check(R.id.radiobutton2);
                        }else if(data.getInt("sex")==2){
                            radiogroup.check(R.id.radiobutton1);
                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                Log.e(TAG, "Friend_info: "+errorNo+","+strMsg);
            }
        };

        HttpParams httpParams = new HttpParams();
        httpParams.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
        httpParams.put("uid", Datas.getUserInfo().getData().getUid()+"");
        httpParams.put("peer_uid", uid+"");
        new RxVolley.Builder()
                .url("https://api.messenger.example/api/v1/friend/info.json")
                .httpMethod(RxVolley.Method.POST)
                .contentType(RxVolley.ContentType.FORM)
                .params(httpParams)
                .shouldCache(false)
                .callback(httpCallback)
                .encoding("UTF-8")
                .doTask();
    }


    void saveFriendInfo(){

        // Trimmed before the check, so a name of only spaces is rejected like an empty one.
        String uname = username.getText().toString().trim();
        if(uname.length()==0){
            Toast.makeText(this,"请填写姓名",Toast.LENGTH_LONG).show();
            return;
        }

        HttpCallback httpCallback = new HttpCallback() {

            @Override
            public void onSuccess(String t) {
                Log.e(TAG, "Friend_info: " +t);

                try {
                    JSONObject save_result = new JSONObject(t);
                    int ncode = save_result.getInt("code");
                    if(ncode==0){
                        // Both events are sticky so later subscribers still see them; the second
                        // carries the uid and the trimmed new alias.
                        EventBus.getDefault().postSticky(new RequestFriendListEvent("event"));
                        EventBus.getDefault().postSticky(new Event_Update_Backname(TAG,uid,username.getText().toString().trim()));
                        EditFriendInfoActivity.this.finish();
                    }else{
                        Toast.makeText(EditFriendInfoActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // An unparseable reply is reported as a save failure and the screen stays
                    // open.
                    e.printStackTrace();
                    Toast.makeText(EditFriendInfoActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(int errorNo, String strMsg) {

                Log.e(TAG, "Friend_info: "+errorNo+","+strMsg);
                // Shows the library's failure message as given.
                Toast.makeText(EditFriendInfoActivity.this, strMsg, Toast.LENGTH_SHORT).show();
            }
        };

        HttpParams httpParams = new HttpParams();
        httpParams.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
        httpParams.put("uid", Datas.getUserInfo().getData().getUid()+"");
        httpParams.put("peer_uid", uid+"");
        // Alias and phone are trimmed, the remark is sent as typed, and sex is the current field
        // value.
        httpParams.put("mark_name", username.getText().toString().trim());
        httpParams.put("sex", sex);
        httpParams.put("phone", phone.getText().toString().trim());
        httpParams.put("birth_day", birth_time+"");
        httpParams.put("mark_content", remark.getText().toString());

        new RxVolley.Builder()
                .url("https://api.messenger.example/api/v1/friend/update/info.json")
                .httpMethod(RxVolley.Method.POST)
                .contentType(RxVolley.ContentType.FORM)
                .params(httpParams)
                .shouldCache(false)
                .callback(httpCallback)
                .encoding("UTF-8")
                .doTask();
    }


    TimePickerView pvTime;
    void initTimeView(){
        // Formats the picked date for display, for example 1990-05-17.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        // Calendar months count from 0, so the range runs from 1 February 1900 to 28 March 2050.
        startDate.set(1900, 1, 1);
        Calendar endDate = Calendar.getInstance();
        endDate.set(2050, 2, 28);


        // Opens at today's date and shows only year, month and day wheels.
        pvTime = new TimePickerBuilder(EditFriendInfoActivity.this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                String time = dateformat.format(date);
                Toast.makeText(EditFriendInfoActivity.this,time,Toast.LENGTH_LONG).show();
                birth_day.setText(time);
                Log.e("选择的日期",""+date.getTime());

                // The server expects the birthday in seconds
                long times = date.getTime();

                // Milliseconds to seconds by integer division, for example 631152000000 ms becomes
                // 631152000.
                times = times/1000;
                birth_time = times;

            }
        }).setDate(calendar)
                .setRangDate(startDate, endDate)
                .setType(new boolean[]{true, true, true, false, false, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .isCenterLabel(false)
                .setDividerColor(0xFF24AD9D)
                .isCyclic(false)
                .build();

    }

    /**
     * Relies on onStart having built pvTime.
     */
    void showTimeView(){
        pvTime.show();
    }


    @Override
    protected void onStart() {

        // Built before super.onStart and again on every start, so each return to the screen gets a
        // fresh picker opening at today.
        initTimeView();

        super.onStart();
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
