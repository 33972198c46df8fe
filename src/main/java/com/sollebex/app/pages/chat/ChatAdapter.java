/*
 * Builds chat list rows from stored Msg records. getView inflates a fresh chat_item row for each
 * position, aligns it by whether the message is the user's own, and fills it by message type:
 * text, audio, user card, image or map location. Audio rows share the static player held by
 * ChatActivity, swapping the play icon and re-attaching completion and stop listeners on each
 * start. Map rows register their TextureMapView in mapViews so that dropped rows and onDestroy can
 * destroy them. Once a read time is recorded for a message, the row counts down a lifetime, then
 * rewrites the content to a deleted marker, saves it through DataManager and refreshes the list.
 */
package com.sollebex.app.pages.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.kymjs.rxvolley.http.VolleyError;
import com.lanraria.app.R;
import com.sollebex.app.base.Datas;
import com.sollebex.app.db.DataManager;
import com.sollebex.app.db.Msg;
import com.sollebex.app.im.MsgEvent;
import com.sollebex.app.im.MsgUtil;
import com.sollebex.app.im.SendMsgEvent;
import com.sollebex.app.im.msg_model.Img;
import com.sollebex.app.im.msg_model.LocationInfo;
import com.sollebex.app.im.msg_model.Userinfo;
import com.sollebex.app.login.TelActivity;
import com.sollebex.app.pages.friends.AddUserInfoActivity;
import com.sollebex.app.pages.friends.UserInfoActivity;
import com.sollebex.app.pages.location.ShowLocationActivity;
import com.sollebex.app.util.AudioUtil;
import com.sollebex.app.util.DoubleClickListener;
import com.sollebex.app.util.GlideRoundTransform;
import com.sollebex.app.util.PreferenceUtil;
import com.sollebex.app.util.SizeUtil;
import com.sollebex.app.util.TimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter {
    String TAG = "ChatAdapter";
    LayoutInflater inflater;
    /**
     * Backing list read by getCount, getItem and the previous-message check in getView; it is
     * stored by reference, so later changes to the caller's list show up on the next redraw.
     */
    List<Msg> msgs;
    private Context context;
    /**
     * Shared Glide options for user-card avatars: a GlideRoundTransform built with 4, the ava
     * drawable on load errors, and full disk caching.
     */
    RequestOptions options;
    /**
     * Milliseconds an own, unsent message may age before the resend button appears; it is compared
     * with the current time minus the message timestamp converted from seconds.
     */
    public static final long TimeOut = 5000;
    static class ViewHolder1 {
        TextureMapView mapView;
    }
    /**
     * Map views created by map rows and not yet destroyed; getView removes and destroys the one in
     * a dropped row, and onDestroy destroys the rest.
     */
    private List<TextureMapView> mapViews = new ArrayList<>();
    /**
     * Replaces the whole message list and asks the attached list view to redraw every visible row
     * from it.
     */
    public void update(List<Msg> msgs){
        this.msgs = msgs;
        notifyDataSetChanged();
    }
    public ChatAdapter(Context context, List<Msg> msgs) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.msgs = msgs;
        // Built once here and reused for every user-card avatar, so getView does not rebuild these
        // options per row.
        options = new RequestOptions()
                .error(R.drawable.ava)
                .transform(new GlideRoundTransform(context, 4))
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    @Override
    public int getCount() {
        return msgs.size();
    }

    @Override
    public Msg getItem(int position) {
        return msgs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup root) {
        // convertView is not reused and a new row is inflated every time; this costs allocations
        // but means no state leaks between rows. The dropped row's map view is destroyed.
        TextureMapView dropped = convertView == null ? null : convertView.findViewById(R.id.map);
        // remove returns false for null or for a map view never registered, so only a map view
        // added by a map row is destroyed, and only once.
        if (mapViews.remove(dropped)) {
            dropped.onDestroy();
        }
        View view  = inflater.inflate(R.layout.chat_item,null);
        ImageView icon_left = view.findViewById(R.id.icon_left);
        ImageView icon_right = view.findViewById(R.id.icon_right);
        TextView msg_text = view.findViewById(R.id.msg_text);
        TextView time = view.findViewById(R.id.time);
        TextView read = view.findViewById(R.id.read);
        LinearLayout msg_info = view.findViewById(R.id.msg_info);
        TextView msg_audio = view.findViewById(R.id.msg_audio);
        ImageView msg_audio_play = view.findViewById(R.id.msg_audio_play);
        ImageView resend = view.findViewById(R.id.resend);
        ImageView imgview = view.findViewById(R.id.img);
        TextureMapView map = view.findViewById(R.id.map);
        view.setOnClickListener(null);
        View userinfo = view.findViewById(R.id.userinfo);

        View mapc = view.findViewById(R.id.mapc);
        // The map container click is cleared here and set again only in the map case below.
        mapc.setOnClickListener(null);
        Msg item = getItem(position);
        String content = item.getContent();

        // Opens the other party's profile: if the current user sent the message, the receiver's
        // uid is used instead. The uid is looked up in the cached contacts, and nothing happens
        // when contacts are missing or no entry matches.
        icon_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long uid = item.getSender();
                if(uid==Datas.getUserInfo().getData().getUid())
                    uid = item.getReceiver();

                if(Datas.getContacts()==null||Datas.getContacts().getData()==null)
                    return;

                for (int i = 0; i < Datas.getContacts().getData().size(); i++) {
                    if(Datas.getContacts().getData().get(i).getUid()==uid){
                        final Intent intent = new Intent(context, UserInfoActivity.class);
                        intent.putExtra("data", new Gson().toJson(Datas.getContacts().getData().get(i)));
                        context.startActivity(intent);
                        break;
                    }
                }
            }
        });


        // The deleted markers are written into the content once a read message's lifetime ends
        // (see below). Such rows hide every bubble, avatar and read label and show only the marker
        // text in the time field.
        if(content.equals("发送消息已删除")){
            resend.setVisibility(View.GONE);
            icon_left.setVisibility(View.GONE);
            icon_right.setVisibility(View.GONE);
            msg_text.setVisibility(View.GONE);
            read.setVisibility(View.GONE);
            msg_info.setVisibility(View.GONE);
            time.setVisibility(View.VISIBLE);
            time.setText("发送消息已删除");
        }else if(content.equals("收到消息已删除")){
            resend.setVisibility(View.GONE);
            icon_left.setVisibility(View.GONE);
            icon_right.setVisibility(View.GONE);
            msg_text.setVisibility(View.GONE);
            read.setVisibility(View.GONE);
            msg_info.setVisibility(View.GONE);
            time.setVisibility(View.VISIBLE);
            time.setText("收到消息已删除");
        }else {
            // Own messages sit at the end with the out bubble, white text and an 84 dp audio
            // bubble; the left avatar stays INVISIBLE rather than GONE so it still takes up its
            // space.
            if (MsgUtil.isSelf(item)) {
                msg_info.setGravity(Gravity.END);
                icon_left.setVisibility(View.INVISIBLE);
                icon_right.setVisibility(View.VISIBLE);
                msg_text.setTextColor(context.getColor(R.color.white));
                msg_text.setBackground(context.getDrawable(R.drawable.bg_circle_chat_out));
                msg_audio.setBackground(context.getDrawable(R.drawable.bg_circle_chat_out));
                msg_audio.setTextColor(context.getColor(R.color.white));
                msg_audio.setWidth(SizeUtil.dip2px(context, 84));
                read.setGravity(Gravity.END);
                // Own messages to strangers get the resend button no matter how old they are.
                if (item.getMsg_type() == Msg.MSG_TYPE_STRANGER) {
                    resend.setVisibility(View.VISIBLE);
                    // Resend posts the message as a sticky SendMsgEvent on the default EventBus,
                    // so a subscriber that registers after the post still receives it.
                    resend.setOnClickListener(v -> {
                        SendMsgEvent sendMsgEvent = new SendMsgEvent();
                        sendMsgEvent.setMsg(item);
                        EventBus.getDefault().postSticky(sendMsgEvent);
                        Toast.makeText(context,"消息正在重发",Toast.LENGTH_LONG).show();
                    });

                } else {
                    // Timestamps are stored in seconds. Example: a timestamp of 1000 becomes
                    // 1,000,000 ms; at 1,006,000 ms an unsent message is 6000 ms old, more than
                    // 5000, so resend is shown.
                    long timestamp = item.getTimestamp();
                    timestamp = timestamp * 1000;
                    if (!item.isSend && System.currentTimeMillis() - timestamp > TimeOut) {
                        resend.setVisibility(View.VISIBLE);
                        resend.setOnClickListener(v -> {
                            SendMsgEvent sendMsgEvent = new SendMsgEvent();
                            sendMsgEvent.setMsg(item);
                            EventBus.getDefault().postSticky(sendMsgEvent);
                            Toast.makeText(context,"消息正在重发",Toast.LENGTH_LONG).show();
                        });
                    } else {
                        resend.setVisibility(View.GONE);
                    }
                }

            } else {
                // Messages from the other party sit at the start with the in bubble and dark text,
                // and never show resend.
                resend.setVisibility(View.GONE);
                msg_info.setGravity(Gravity.START);
                icon_left.setVisibility(View.VISIBLE);
                icon_right.setVisibility(View.INVISIBLE);
                msg_text.setBackground(context.getDrawable(R.drawable.bg_circle_chat_in));
                read.setGravity(Gravity.START);
                msg_text.setTextColor(context.getColor(R.color.dark_text));
                msg_text.setBackground(context.getDrawable(R.drawable.bg_circle_chat_in));
                msg_audio.setBackground(context.getDrawable(R.drawable.bg_circle_chat_in));
                msg_audio.setTextColor(context.getColor(R.color.dark_text));
                msg_audio.setWidth(SizeUtil.dip2px(context, 159));
                read.setGravity(Gravity.START);
            }

            // Each case below sets the visibility of the user card, audio bubble, play icon, text,
            // image and map, so only that type's content view is left showing.
            switch (MsgUtil.getMsgType(item)) {
                case MsgEvent.MSG_TEXT:
                    userinfo.setVisibility(View.GONE);
                    msg_audio.setVisibility(View.GONE);
                    msg_audio_play.setVisibility(View.GONE);
                    msg_text.setVisibility(View.VISIBLE);
                    imgview.setVisibility(View.GONE);
                    map.setVisibility(View.GONE);
                    msg_text.setText(MsgUtil.getText(item));
                    // A double tap opens PopMsgActivity with the text currently shown in the
                    // bubble.
                    msg_text.setOnClickListener(new DoubleClickListener() {
                        @Override
                        public void onDoubleClick(View v) {
                            Intent intent = new Intent(context, PopMsgActivity.class);
                            intent.putExtra("data", msg_text.getText().toString());
                            context.startActivity(intent);
                        }
                    });
                    break;
                case MsgEvent.MSG_AUDIO:
                    userinfo.setVisibility(View.GONE);
                    msg_audio.setVisibility(View.VISIBLE);
                    msg_audio_play.setVisibility(View.VISIBLE);
                    msg_text.setVisibility(View.GONE);
                    imgview.setVisibility(View.GONE);
                    map.setVisibility(View.GONE);
                    // The bubble shows the duration followed by a double quote; a duration of 5
                    // shows 5".
                    msg_audio.setText(MsgUtil.getAudioDuration(item) + "\"");
                    String audioUrl = MsgUtil.getAudioUrl(item);
                    // The initial icon follows the shared player's state: the _2 drawable when the
                    // player is playing this row's URL, the _3 drawable otherwise, so a redrawn
                    // row keeps showing playback.
                    if (ChatActivity.audioUtil != null && ChatActivity.audioUtil.isPlaying()
                            && ChatActivity.audioUtil.playingFile.equals(audioUrl)) {
                        if (MsgUtil.isSelf(item)) {
                            msg_audio_play.setImageResource(R.drawable.audio_out_2);
                        } else {
                            msg_audio_play.setImageResource(R.drawable.audio_in_2);
                        }

                    } else {
                        if (MsgUtil.isSelf(item)) {
                            msg_audio_play.setImageResource(R.drawable.audio_out_3);
                        } else {
                            msg_audio_play.setImageResource(R.drawable.audio_in_3);
                        }
                    }
                    // Both listeners put this row's icon back to the _3 drawable when playback
                    // ends on its own or is stopped.
                    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (MsgUtil.isSelf(item)) {
                                msg_audio_play.setImageResource(R.drawable.audio_out_3);
                            } else {
                                msg_audio_play.setImageResource(R.drawable.audio_in_3);
                            }
                        }
                    };
                    AudioUtil.OnStopListener onStopListener = new AudioUtil.OnStopListener() {
                        @Override
                        public void onStop(int currentPosition) {
                            if (MsgUtil.isSelf(item)) {
                                msg_audio_play.setImageResource(R.drawable.audio_out_3);
                            } else {
                                msg_audio_play.setImageResource(R.drawable.audio_in_3);
                            }
                        }
                    };
                    msg_audio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // readAudio runs on every tap before playback is toggled.
                            ChatActivity.readAudio(item);
                            // A tap on the clip already loaded in the player toggles it, stopping
                            // it if it is playing and starting it again if not; a tap on any other
                            // clip starts that clip.
                            if (audioUrl.equals(ChatActivity.audioUtil.playingFile)) {
                                if (ChatActivity.audioUtil.isPlaying()) {
                                    ChatActivity.audioUtil.stopPlay();
                                } else {
                                    try {
                                        ChatActivity.audioUtil.startPlay(audioUrl);
                                        // After startPlay the icon is chosen from the player's
                                        // actual state, so a start that did not begin playing
                                        // leaves the _3 drawable.
                                        if (ChatActivity.audioUtil != null && ChatActivity.audioUtil.isPlaying()
                                                && ChatActivity.audioUtil.playingFile.equals(audioUrl)) {
                                            if (MsgUtil.isSelf(item)) {
                                                msg_audio_play.setImageResource(R.drawable.audio_out_2);
                                            } else {
                                                msg_audio_play.setImageResource(R.drawable.audio_in_2);
                                            }

                                        } else {
                                            if (MsgUtil.isSelf(item)) {
                                                msg_audio_play.setImageResource(R.drawable.audio_out_3);
                                            } else {
                                                msg_audio_play.setImageResource(R.drawable.audio_in_3);
                                            }
                                        }
                                        // Listeners are attached after each start, so they refer
                                        // to this row's icon.
                                        ChatActivity.audioUtil.setOnCompletionListener(onCompletionListener);
                                        ChatActivity.audioUtil.setOnStopListener(onStopListener);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {

                                try {
                                    // Starting a different URL goes through the same shared
                                    // player, which is then checked against this row's URL to
                                    // choose the icon.
                                    ChatActivity.audioUtil.startPlay(audioUrl);
                                    if (ChatActivity.audioUtil != null && ChatActivity.audioUtil.isPlaying()
                                            && ChatActivity.audioUtil.playingFile.equals(audioUrl)) {
                                        if (MsgUtil.isSelf(item)) {
                                            msg_audio_play.setImageResource(R.drawable.audio_out_2);
                                        } else {
                                            msg_audio_play.setImageResource(R.drawable.audio_in_2);
                                        }

                                    } else {
                                        if (MsgUtil.isSelf(item)) {
                                            msg_audio_play.setImageResource(R.drawable.audio_out_3);
                                        } else {
                                            msg_audio_play.setImageResource(R.drawable.audio_in_3);
                                        }
                                    }
                                    ChatActivity.audioUtil.setOnCompletionListener(onCompletionListener);
                                    ChatActivity.audioUtil.setOnStopListener(onStopListener);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    break;
                case MsgEvent.MSG_USER:
                    userinfo.setVisibility(View.VISIBLE);
                    msg_audio.setVisibility(View.GONE);
                    msg_audio_play.setVisibility(View.GONE);
                    msg_text.setVisibility(View.GONE);
                    imgview.setVisibility(View.GONE);
                    map.setVisibility(View.GONE);
                    // The card's inner views are looked up only in this case because only
                    // user-card rows use them.
                    ImageView imgss = view.findViewById(R.id.imgss);
                    TextView name1 = view.findViewById(R.id.name1);
                    TextView id1 = view.findViewById(R.id.id1);
                    // The user card is parsed from the message; it shows the nickname, "ID : "
                    // plus the uid and the avatar with the shared options, and a tap asks the
                    // server about that uid through openUserinfo.
                    Userinfo.User user = MsgUtil.getUser(item);
                    name1.setText(user.getNick_name());
                    id1.setText("ID : " + user.getUid());
                    Glide.with(context).load(user.getAvatar()).apply(options).into(imgss);
                    userinfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUserinfo(user.getUid());
                        }
                    });
                    break;
                case MsgEvent.MSG_IMG:
                    userinfo.setVisibility(View.GONE);
                    msg_audio.setVisibility(View.GONE);
                    msg_audio_play.setVisibility(View.GONE);
                    msg_text.setVisibility(View.GONE);
                    imgview.setVisibility(View.VISIBLE);
                    map.setVisibility(View.GONE);
                    // The image URL comes from the content JSON. These options are built per row
                    // with 8 instead of the shared 4.
                    Img img = new Gson().fromJson(item.getContent(), Img.class);
                    RequestOptions option = new RequestOptions()
                            .error(R.drawable.ava)
                            .transform(new GlideRoundTransform(context, 8))
                            .diskCacheStrategy(DiskCacheStrategy.ALL);
                    Glide.with(context).load(img.getImage()).apply(option).into(imgview);
                    break;
                case MsgEvent.MSG_MAP:
                    userinfo.setVisibility(View.GONE);
                    msg_audio.setVisibility(View.GONE);
                    msg_audio_play.setVisibility(View.GONE);
                    msg_text.setVisibility(View.GONE);
                    imgview.setVisibility(View.GONE);
                    map.setVisibility(View.VISIBLE);
                    mapc.setVisibility(View.VISIBLE);
                    // Coordinates come from the location_share part of the content JSON and are
                    // used for both the marker and the tap handler.
                    LocationInfo info = new Gson().fromJson(item.getContent(), LocationInfo.class);
                    // The listener runs once, after the first layout, when the map's child views
                    // exist, then unregisters itself.
                    map.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // 控件树改变时调用
                            ViewGroup viewGroup = (ViewGroup) map.getChildAt(0);//取出放大缩小控件
                            viewGroup.getChildAt(1).setVisibility(View.GONE);//隐藏掉放大缩小视图
                            map.getViewTreeObserver().removeGlobalOnLayoutListener(this);//移除观察者
                        }
                    });
                    // The map view is created with no saved state and registered so that getView
                    // or onDestroy can destroy it later.
                    map.onCreate(null);
                    mapViews.add(map);

                    // A tap on the container opens ShowLocationActivity at the shared latitude and
                    // longitude.
                    mapc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ShowLocationActivity.open(context, info.getLocation_share().getLatitude(), info.getLocation_share().getLongitude());
                        }
                    });

                    AMap aMap = map.getMap();
                    // The zoom-0 move is overridden right away: addMarker moves the camera to the
                    // marker at zoom 18.
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(0));
                    addMarker(aMap,info.getLocation_share().getLatitude(), info.getLocation_share().getLongitude());
                    break;
            }

            // For stranger messages the time field becomes a banner instead of a timestamp.
            if (item.getMsg_type() == Msg.MSG_TYPE_STRANGER) {
                time.setVisibility(View.VISIBLE);
                SpannableString ss = new SpannableString("你不在对方的好友列表，发送朋友验证");
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLUE);
                // The banner string is 17 characters long, so the span from 11 to 17 colours
                // indices 11 to 16, the six characters after the comma, in blue.
                ss.setSpan(colorSpan, 11, 17, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                time.setText(ss);
                // A tap searches the server for the receiver. Code 0 opens AddUserInfoActivity
                // with the returned data. Any other code shows a not-found toast, and code 100
                // also clears stored data and opens TelActivity. JSON errors are only printed.
                time.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //好友关系不存在，应该查询该uuid的详细信息，然后显示出来，给用户选择添加为好友的选择
                        HttpCallback callback = new HttpCallback() {
                            @Override
                            public void onSuccess(String t) {
                                Log.i("searchUser", "onSuccess: " + t);
                                try {
                                    JSONObject jo = new JSONObject(t);
                                    int code = jo.getInt("code");
                                    if (code == 0) {
                                        Intent intent = new Intent(context, AddUserInfoActivity.class);
                                        intent.putExtra("data", jo.getString("data"));
                                        context.startActivity(intent);
                                    } else {
                                        Toast.makeText(context, "未找到联系人", Toast.LENGTH_LONG).show();
                                        if (code == 100) {
                                            Toast.makeText(context, "登录失效，请重新登录！", Toast.LENGTH_LONG).show();
                                            Datas.clearData();
                                            context.startActivity(new Intent(context, TelActivity.class));
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(VolleyError error) {
                                Log.i("addFriend", "onFailure: " + error.getMessage());
                            }
                        };
                        // Form POST carrying the user's token as the x-token header, the user's
                        // own uid and the receiver uid as the search string, with response caching
                        // off.
                        HttpParams httpParams = new HttpParams();
                        httpParams.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
                        httpParams.put("uid", Datas.getUserInfo().getData().getUid() + "");
                        httpParams.put("search_str", item.getReceiver() + "");
                        new RxVolley.Builder()
                                .url("https://chat.example/api/v1/friend/search.json")
                                .httpMethod(RxVolley.Method.POST)
                                .contentType(RxVolley.ContentType.FORM)
                                .params(httpParams)
                                .shouldCache(false)
                                .callback(callback)
                                .encoding("UTF-8")
                                .doTask();
                    }
                });

            } else {
                // The listener from the stranger banner is cleared so a plain timestamp is not
                // clickable.
                time.setOnClickListener(null);
                // show the time header when more than 10 minutes passed since the previous message
                if (position == 0 || (item.timestamp - getItem(position - 1).timestamp > 600)) {
                    time.setVisibility(View.VISIBLE);
                    // The seconds value is converted to milliseconds before formatting.
                    time.setText(TimeUtil.getDateToString(item.getTimestamp() * 1000L));

                } else {
                    time.setVisibility(View.GONE);
                }
            }
            // The read time is kept in preferences under the message uuid; -1 means no read time
            // has been stored, so the read label stays hidden.
            long readTime = PreferenceUtil.getLong(MsgUtil.getUuId(item), -1L);
            if (readTime == -1) {
                read.setVisibility(View.GONE);
            } else {
                if(item.getSender()==Datas.getUserInfo().getData().getUid()&&MsgUtil.getMsgType(item)==MsgEvent.MSG_AUDIO){
                    item.setContent("发送消息已删除");
                    DataManager.getInstance().getMsgBox().put(item);
                    notifyDataSetChanged();
                }
                int i = MsgUtil.getMsgType(item);
                // A read message lives 10 s, plus its duration in seconds for audio. Example: a
                // 5-second clip read at T has 15000 ms; at T+4200 ms, sub is 15000-4200=10800 and
                // the label shows 10".
                long lifetime = 10*1000l;
                if (MsgUtil.getMsgType(item) == MsgEvent.MSG_AUDIO) {
                    lifetime = lifetime + MsgUtil.getAudioDuration(item) * 1000L;
                } else {
                    lifetime = 10 * 1000l;
                }
                long timeSub = System.currentTimeMillis() - readTime;
                // The countdown text is computed only when the row is drawn, so it changes only
                // when getView runs again.
                if (timeSub < lifetime) {
                    read.setVisibility(View.VISIBLE);
                    long sub = lifetime + readTime - System.currentTimeMillis();
                    read.setText("已读 " + sub / 1000 + "\"");
                } else {
                    // After the lifetime ends, the content becomes the sent or received deleted
                    // marker depending on whether the current user is the sender.
                    if (item.getSender() == Datas.getUserInfo().getData().getUid()) {
                        item.setContent("发送消息已删除");

                    }else {
                        item.setContent("收到消息已删除");

                    }
                    // The change is saved through the DataManager message box and the list is
                    // redrawn; on that pass the row matches a marker at the top of getView and
                    // skips this block.
                    DataManager.getInstance().getMsgBox().put(item);
                    notifyDataSetChanged();
                }
            }
        }
        return view;
    }

    /**
     * Searches the server for a uid. On code 0, a cached contact with the returned uid opens
     * UserInfoActivity with that contact's JSON; if none matches or there are no cached contacts,
     * AddUserInfoActivity opens with the server data.
     */
    private void openUserinfo(long uid) {
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                Log.i("searchUser", "onSuccess: " + t);
                try {
                    JSONObject jo = new JSONObject(t);
                    int code = jo.getInt("code");
                    if (code == 0) {
                        JSONObject data = jo.getJSONObject("data");
                        long data_uid = data.getLong("uid");
                        // An empty or missing contact cache goes straight to the add-user screen
                        // instead of the lookup loop.
                        if(Datas.getContacts()!=null&&Datas.getContacts().getData()!=null&&Datas.getContacts().getData().size()>0){
                            boolean isFriend = false;
                            for (int i = 0; i < Datas.getContacts().getData().size(); i++) {
                                if(Datas.getContacts().getData().get(i).getUid()==data_uid){
                                    final Intent intent = new Intent(context,UserInfoActivity.class);
                                    intent.putExtra("data", new Gson().toJson(Datas.getContacts().getData().get(i)));
                                    context.startActivity(intent);
                                    isFriend = true;
                                    break;
                                }
                            }
                            if (!isFriend) {
                                Intent intent = new Intent(context, AddUserInfoActivity.class);
                                intent.putExtra("data", jo.getString("data"));
                                context.startActivity(intent);
                            }
                        }else{
                            Intent intent = new Intent(context, AddUserInfoActivity.class);
                            intent.putExtra("data", jo.getString("data"));
                            context.startActivity(intent);
                        }
                    } else {
                        Toast.makeText(context, "未找到联系人", Toast.LENGTH_LONG).show();
                        if (code == 100) {
                            Toast.makeText(context, "登录失效，请重新登录！", Toast.LENGTH_LONG).show();
                            Datas.clearData();
                            context.startActivity(new Intent(context, TelActivity.class));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                Log.i("addFriend", "onFailure: " + error.getMessage());
            }
        };
        // Same search request as the stranger banner, but with the given uid as the search string.
        HttpParams httpParams = new HttpParams();
        httpParams.putHeaders("x-token", Datas.getUserInfo().getData().getToken());
        httpParams.put("uid", Datas.getUserInfo().getData().getUid() + "");
        httpParams.put("search_str", uid + "");
        new RxVolley.Builder()
                .url("https://chat.example/api/v1/friend/search.json")
                .httpMethod(RxVolley.Method.POST)
                .contentType(RxVolley.ContentType.FORM)
                .params(httpParams)
                .shouldCache(false)
                .callback(callback)
                .encoding("UTF-8")
                .doTask();
    }

    /**
     * Destroys the map views of the rows still shown; the chat screen calls it when destroyed.
     */
    public void onDestroy() {
        for (TextureMapView mapView : mapViews) {
            mapView.onDestroy();
        }
        // Clearing the list after destroying stops a later getView or onDestroy call from
        // destroying the same map view again.
        mapViews.clear();
    }

    /**
     * Adds a marker using the location drawable at the given point and centres the camera on it at
     * zoom 18.
     */
    public void addMarker(AMap mAMap,double latitude, double longitude) {
        // marker 的位置
        LatLng latLng = new LatLng(latitude, longitude);
        // 添加 marker
        Marker marker = mAMap.addMarker(
                new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.location))
        );
        // marker 是否可见
        marker.setVisible(true);

        // This move replaces the zoom-0 move made just before addMarker is called.
        CameraUpdate cameraUpdate = CameraUpdateFactory
                .newLatLngZoom(latLng, 18);
        mAMap.moveCamera(cameraUpdate);
    }
}
