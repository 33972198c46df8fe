/*
 * Fills the session list: each row shows a session's avatar, name and last message text. The
 * message is coloured when it exactly equals one of several bracketed status markers. getView
 * reads straight from the shared list on every call, so changes to that list appear after
 * notifyDataSetChanged.
 */
package com.sollebex.app.pages.session;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanraria.app.R;
import com.sollebex.app.db.Session;
import com.sollebex.app.util.GlideRoundTransform;

import java.util.List;

public class SessionAdapter extends BaseAdapter {
    /**
     * Held by reference; the count and the items are read from it on every call.
     */
    List<Session> sessions;
    Context context;

    public SessionAdapter(List<Session> sessions, Context context) {
        this.sessions = sessions;
        this.context = context;
    }

    @Override
    public int getCount() {
        return sessions.size();
    }

    @Override
    public Session getItem(int i) {
        return sessions.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so an id follows the row's place and not the session.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the passed-in view is never reused, so nothing
        // from an earlier row carries over.
        View v = LayoutInflater.from(context).inflate(R.layout.item_session, null);
        ImageView iconImg = v.findViewById(R.id.icon_img);
        TextView username = v.findViewById(R.id.username);
        TextView msg = v.findViewById(R.id.msg);
        TextView time = v.findViewById(R.id.time);
        Session session = getItem(i);
        // A null session returns the row exactly as inflated.
        if (session != null) {
            iconImg.setVisibility(View.VISIBLE);
            RequestOptions requestOptions = new RequestOptions()
                    .error(R.drawable.ava)
                    .transform(new GlideRoundTransform(context, 4))
                    .diskCacheStrategy( DiskCacheStrategy.ALL);
            // An empty avatar string loads the bundled default picture directly; any other value
            // is loaded as an image source and falls back to that same picture on error.
            if (session.getAvator().equals("")) {
                Glide.with(context).load(R.drawable.ava).apply(requestOptions).into(iconImg);
            } else {
                Glide.with(context).load(session.getAvator()).apply(requestOptions).into(iconImg);

            }
////消息颜色提示
            username.setText(session.getName());
            // Every span below covers the whole text, from 0 to its length, so the marker is
            // coloured as one piece.
            SpannableString spannableString = new SpannableString(session.getMsg());
            // The checks use exact equality, so at most one marker can match and any other text
            // keeps the default colour.
            if (session.getMsg().equals("[未读消息]")) {
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getColor(R.color.color_rec_unknow));
                spannableString.setSpan(colorSpan, 0, session.getMsg().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            if (session.getMsg().equals("[已读消息]")) {
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getColor(R.color.color_rec_read));
                spannableString.setSpan(colorSpan, 0, session.getMsg().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            // Both deleted markers share one colour.
            if (session.getMsg().equals("[发送消息已删除]")) {
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getColor(R.color.color_rec_del));
                spannableString.setSpan(colorSpan, 0, session.getMsg().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            if (session.getMsg().equals("[收到消息已删除]")) {
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getColor(R.color.color_rec_del));
                spannableString.setSpan(colorSpan, 0, session.getMsg().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            if (session.getMsg().equals("[已发未读]")) {
                //未读已读颜色
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getColor(R.color.color_send_unknow));
                spannableString.setSpan(colorSpan, 0, session.getMsg().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            if (session.getMsg().equals("[已发已读]")) {
                //未读已读颜色
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getColor(R.color.color_send_read));
                spannableString.setSpan(colorSpan, 0, session.getMsg().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            if (session.getMsg().equals("[发送失败]")) {
                //发送失败颜色
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getColor(R.color.color_fail));
                spannableString.setSpan(colorSpan, 0, session.getMsg().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            if (session.getMsg().equals("[非好友]")) {
                //消息提示颜色
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getColor(R.color.color_no_friend));
                spannableString.setSpan(colorSpan, 0, session.getMsg().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            if (session.getMsg().equals("[新好友]")) {
                //新好友颜色
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getColor(R.color.color_new_friend));
                spannableString.setSpan(colorSpan, 0, session.getMsg().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            // This marker is shown as the new-friend marker but in the read colour; the end index
            // still comes from the original text, which fits because both strings are 5 characters
            // long.
            if (session.getMsg().equals("新好友已读")) {
                spannableString = new SpannableString("[新好友]");
                //新好友颜色
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getColor(R.color.color_rec_read));
                spannableString.setSpan(colorSpan, 0, session.getMsg().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            // The text is set whether or not a colour was applied.
            msg.setText(spannableString);
        }
        return v;
    }
}
