/*
 * Flattens grouped results into one list. getItemCount sums the group sizes, and onBindViewHolder
 * walks the groups in the same order to turn a flat position into a group and an index. Both walk
 * the caller's list live, so any change to it needs an adapter notify before the next layout.
 */
package com.sollebex.app.pages.friends.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanraria.app.R;
import com.sollebex.app.models.SearchUserModel;
import com.sollebex.app.util.GlideRoundTransform;

import java.util.List;

/**
 * Search results: one row per user, group by group; the first row of a group shows its gtype.
 * Friends get a chat button, other users an add button. The list is the caller's own and is
 * read afresh on every bind.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    List<SearchUserModel.DataBean> data;
    AddFriendListener addFriendListener;

    public SearchAdapter(List<SearchUserModel.DataBean> data) {
        this.data = data;
    }

    public void setAddFriendListener(AddFriendListener addFriendListener) {
        this.addFriendListener = addFriendListener;
    }

    @Override
    public int getItemCount() {
        // A group with null users counts as zero rows; for example, groups of 2 users, null and 3
        // users give 5.
        int count = 0;
        for (SearchUserModel.DataBean group : data) {
            if (group.users != null) {
                count += group.users.size();
            }
        }
        return count;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_user, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Walk the groups to find the one holding this position and the index inside it.
        SearchUserModel.DataBean group = null;
        int index = position;
        // With groups of sizes 2, 0 and 3, position 3 passes the first group (3-2=1), passes the
        // empty one (1-0=1), and stops at the third with index 1.
        for (SearchUserModel.DataBean g : data) {
            int size = g.users == null ? 0 : g.users.size();
            if (index < size) {
                group = g;
                break;
            }
            index -= size;
        }
        SearchUserModel.DataBean.UsersBean user = group.users.get(index);
        // Index 0 is the first user of its group, so only that row shows the gtype header. The
        // text is still set on hidden rows, which is harmless because they are GONE.
        holder.devider.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        holder.devider.setText(group.gtype);
        holder.username.setText(user.mark_name == null || user.mark_name.equals("") ? user.nick_name : user.mark_name);
        holder.uid.setText("用户ID:" + user.uid);
        // The error drawable covers a failed or missing avatar URL. DiskCacheStrategy.ALL keeps
        // both the source and the transformed image on disk.
        RequestOptions options = new RequestOptions()
                .error(R.drawable.ava)
                .transform(new GlideRoundTransform(holder.itemView.getContext(), 4))
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(holder.itemView.getContext()).load(user.avatar).apply(options).into(holder.icon_img);
        // Both visibilities switch on is_friend, so exactly one button shows per row. Both are set
        // on every bind because a recycled view may carry the opposite state.
        holder.add.setVisibility(user.is_friend ? View.GONE : View.VISIBLE);
        holder.chat.setVisibility(user.is_friend ? View.VISIBLE : View.GONE);
        // Listeners are replaced on each bind and capture this row's user, so a recycled view
        // never acts on an earlier user. The listener field is read at tap time, so one set after
        // binding still works.
        holder.add.setOnClickListener(v -> {
            if (addFriendListener != null) {
                addFriendListener.addFriend(user.uid);
            }
        });
        holder.chat.setOnClickListener(v -> {
            if (addFriendListener != null) {
                addFriendListener.toChat(user.uid);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView devider;
        ImageView icon_img;
        TextView username;
        TextView uid;
        View add;
        View chat;

        ViewHolder(View view) {
            super(view);
            devider = view.findViewById(R.id.devider);
            icon_img = view.findViewById(R.id.icon_img);
            username = view.findViewById(R.id.username);
            uid = view.findViewById(R.id.uid);
            add = view.findViewById(R.id.add);
            chat = view.findViewById(R.id.chat);
        }
    }

    /**
     * addFriend is called from the add button shown to non-friends, and toChat from the chat
     * button shown to friends.
     */
    public interface AddFriendListener {
        void addFriend(int uid);

        void toChat(int uid);
    }
}
