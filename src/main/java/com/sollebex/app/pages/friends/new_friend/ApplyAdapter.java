package com.sollebex.app.pages.friends.new_friend;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.lanraria.app.R;
import com.sollebex.app.base.Datas;
import com.sollebex.app.models.ApplyModel;
import com.sollebex.app.util.GlideRoundTransform;
import com.sollebex.app.util.SizeUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyAdapter extends BaseAdapter {
    String TAG = "ApplyAdapter";
    private Context context;
    /**
     * Read by getCount, getItem and getView on every redraw; ApplyListActivity assigns a new list
     * here after loading and then calls notifyDataSetChanged, so the field must point at the list
     * the rows should show.
     */
    public List<ApplyModel.DataBean> data;

    public ApplyAdapter(Context context, List<ApplyModel.DataBean> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ApplyModel.DataBean getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the request itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every call builds a new row and sets all of its text, colors and listener from this item
        // alone, so nothing from a previously shown row carries over.
        View v = LayoutInflater.from(context).inflate(R.layout.apply_item, null);
        ImageView iv_avatar = v.findViewById(R.id.icon_left);
        TextView tv_name = v.findViewById(R.id.msg_name);
        TextView tv_msg = v.findViewById(R.id.msg_text);
        final ApplyModel.DataBean item = getItem(position);
        Log.e("TEST", "getView: " + new Gson().toJson(item));
        //加载头像
        RequestOptions options = new RequestOptions()
                .error(R.drawable.ava)
                .override(SizeUtil.dip2px(context, 40), SizeUtil.dip2px(context, 40))
                .transform(new GlideRoundTransform(context, 4))
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        // The avatar is drawn 40dp square with rounded corners; a failed load shows the ava
        // drawable instead, and Glide's disk cache keeps both the source and the resized image.
        Glide.with(context).load(item.getAvatar()).apply(options).into(iv_avatar);
        tv_name.setText(item.getNick_name());
        String info = item.getReq_info();
        TextView agree = v.findViewById(R.id.agree);
        if (item.getUid() != Datas.getUserInfo().getData().getUid()) { //对方申请加我
            // An empty request message is replaced with the default prompt, so the row never shows
            // a blank message line.
            tv_msg.setText(info.equals("") ? "请求添加你为朋友" : info);
            // Status 1 is the only state with a live button; any other value falls to the disabled
            // added look below.
            if (item.getStatus() == 1) {
                agree.setText("同意");
                agree.setTextColor(Color.parseColor("#B60005"));
                agree.setBackground(context.getDrawable(R.drawable.gray_button));
                agree.setClickable(true);
                agree.setEnabled(true);
                agree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button is switched to the added look and disabled before the request
                        // goes out, so a second tap cannot send it twice. A success marks the row's
                        // item as added (status 2), so a redraw keeps the button added; a failed
                        // request is shown and redraws the rows, which brings the button back.
                        agree.setText("已添加");
                        agree.setPadding(10, 2, 0, 2);
                        agree.setTextColor(Color.parseColor("#BBBBBB"));
                        Drawable drawable = context.getDrawable(R.drawable.white_bg);
                        agree.setBackground(drawable);
                        agree.setClickable(false);
                        agree.setEnabled(false);
                        //同意加好友
                        HttpCallback httpCallback = new HttpCallback() {
                            @Override
                            public void onSuccess(String t) {
                                Log.e(TAG, "onSuccess: " + t);
                                try {
                                    JSONObject json = new JSONObject(t);
                                    // A reply code of 0 is the only success; any other code, or a
                                    // body that is not JSON, goes through onFailure, so the user
                                    // sees the same failure toast.
                                    if (json.getInt("code") == 0) {
                                        Toast.makeText(context, "同意添加好友成功", Toast.LENGTH_LONG).show();
                                        // Changing the item in place is what keeps the button
                                        // added: the row is not redrawn here, but the next getView
                                        // for this position reads status 2 and takes the disabled
                                        // branch.
                                        item.setStatus(2);
                                        if (item.getPeer_uid() == Datas.getUserInfo().getData().getUid()) { // 我是被请求的一方

                                            int fromId = (int) item.getUid();
                                        }
                                    } else {
                                        onFailure(json.getInt("code"), json.optString("msg"));
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // -1 marks a parse failure, with the raw reply text as the
                                    // message for the log.
                                    onFailure(-1, t);
                                }
                            }

                            @Override
                            public void onFailure(int errorNo, String strMsg) {
                                Log.e(TAG, "onFailure: " + errorNo + strMsg);
                                Toast.makeText(context, "同意添加好友失败", Toast.LENGTH_LONG).show();
                                notifyDataSetChanged();
                            }
                        };
                        HttpParams httpParams = new HttpParams();
                        // The signed-in user's token goes in the x-token header with their uid,
                        // and req_id carries this request's id to name which friend request is
                        // accepted.
                        httpParams.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
                        httpParams.put("uid", "" + Datas.getUserInfo().getData().getUid());
                        httpParams.put("req_id", "" + item.getId());
                        // Form-encoded POST with caching off, so every tap reaches the server; the
                        // reply arrives in httpCallback.
                        new RxVolley.Builder()
                                .url("https://api.messenger.example/api/v1/friend/agree.json")
                                .httpMethod(RxVolley.Method.POST)//default GET or POST/PUT/DELETE/HEAD
                                .contentType(RxVolley.ContentType.FORM)
                                .params(httpParams)
                                .shouldCache(false)
                                .callback(httpCallback)
                                .encoding("UTF-8")
                                .doTask();
                    }
                });
            } else {
                // Any status other than 1 on an incoming request, such as the 2 set after a
                // successful accept, shows the same disabled added button that a finished tap
                // leaves.
                agree.setText("已添加");
                agree.setPadding(10, 2, 0, 2);
                agree.setTextColor(Color.parseColor("#BBBBBB"));
                Drawable drawable = context.getDrawable(R.drawable.white_bg);
                agree.setBackground(drawable);
                agree.setClickable(false);
                agree.setEnabled(false);
            }

        } else { //我申请加对方
            tv_msg.setText(info.equals("") ? "已发送好友验证" : info);
            if (item.getStatus() == 1) {
                agree.setPadding(10, 2, 0, 2);
                agree.setText("等待验证");
                agree.setTextColor(Color.parseColor("#B60005"));
                Drawable drawable = context.getDrawable(R.drawable.white_bg);
                agree.setBackground(drawable);
                agree.setClickable(false);
                agree.setEnabled(false);
            } else {
                agree.setText("验证通过");
                agree.setPadding(10, 2, 0, 2);
                agree.setTextColor(Color.parseColor("#BBBBBB"));
                Drawable drawable = context.getDrawable(R.drawable.white_bg);
                agree.setBackground(drawable);
                agree.setClickable(false);
                agree.setEnabled(false);
            }
        }
        return v;
    }

}
