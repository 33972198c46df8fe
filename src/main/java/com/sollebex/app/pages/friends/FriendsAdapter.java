/*
 * Builds contact-list rows on top of FriendsAdapter1's grouped data. getView inflates item_friend
 * and shows either a letter header or a friend row. Taps on the row and on its wish icon go to two
 * optional listeners. The listener fields are read when a tap happens, not when the row is built,
 * so a listener set later still works for rows already on screen.
 */
package com.sollebex.app.pages.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanraria.app.R;
import com.sollebex.app.models.FriendModel;
import com.sollebex.app.util.GlideRoundTransform;

import java.util.List;

/**
 * Contact list with the same letter groups as FriendsAdapter1, but rows without a check box: a
 * row tap and its wish icon are handed to the listeners, and do nothing when none is set.
 */
public class FriendsAdapter extends FriendsAdapter1 {

    TabWishIconListener tabWishIconListener;
    TabItemListener tabItemListener;

    public FriendsAdapter(List<FriendModel.DataBean> friends1, Context context) {
        super(friends1, context);
    }

    /**
     * Drops every group, so a following update(List) starts from an empty list.
     */
    public void clearData() {
        friends.clear();
        notifyDataSetChanged();
    }

    public void setTabWishIconListener(TabWishIconListener tabWishIconListener) {
        this.tabWishIconListener = tabWishIconListener;
    }

    public void setTabItemListener(TabItemListener tabItemListener) {
        this.tabItemListener = tabItemListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not used, so each row's
        // visibility and click handlers start from the layout's defaults.
        View view = LayoutInflater.from(context).inflate(R.layout.item_friend, null);
        TextView devider = view.findViewById(R.id.devider);
        ImageView avimg = view.findViewById(R.id.icon_img);
        TextView username = view.findViewById(R.id.username);
        ImageView wish = view.findViewById(R.id.wish);
        FriendModel.DataBean friend = getItem(position);
        // A null item is a group header showing only its letter.
        if (friend == null) {
            devider.setVisibility(View.VISIBLE);
            avimg.setVisibility(View.GONE);
            username.setVisibility(View.GONE);
            wish.setVisibility(View.GONE);
            devider.setText(getItemSort(position) + "");
            return view;
        }
        devider.setVisibility(View.GONE);
        // Display name is the mark name when it is non-null and non-empty, otherwise the nick
        // name; e.g. mark "" and nick "Ann" shows "Ann".
        String name = friend.getMark_name() == null || friend.getMark_name().equals("")
                ? friend.getNick_name() : friend.getMark_name();
        username.setText(name);
        // A failed avatar load shows R.drawable.ava, corners are rounded by 4 dp, and ALL keeps
        // both the source and the rounded bitmap in the disk cache.
        RequestOptions options = new RequestOptions().error(R.drawable.ava).transform(new GlideRoundTransform(context, 4))
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(context).load(friend.getAvatar()).apply(options).into(avimg);
        view.setOnClickListener(v -> {
            if (tabItemListener != null) {
                // The long uid is narrowed to int for the listener, so a uid above
                // Integer.MAX_VALUE wraps to another number.
                tabItemListener.tapItem((int) friend.getUid());
            }
        });
        wish.setOnClickListener(v -> {
            if (tabWishIconListener != null) {
                // Passes the same name chosen above, so the listener gets exactly what the row
                // shows.
                tabWishIconListener.tapWishIcon((int) friend.getUid(), name);
            }
        });
        return view;
    }

    public interface TabWishIconListener {
        void tapWishIcon(int uid, String friendName);
    }

    public interface TabItemListener {
        void tapItem(int uid);
    }
}
