/*
 * Files friends into groups keyed by the upper-cased first pinyin letter of their mark name, or of
 * their nick name when no mark name is set, and feeds them to a list as a letter header row
 * followed by that group's friends. The groups live in the friends list sorted by that letter, and
 * getCount, getItem and getItemSort all walk it in one flattened order in which a null item marks
 * a header. The constructor and update(List) rebuild the groups, while del,
 * update(FriendModel.DataBean) and update(Event_Update_Backname) edit them in place and call
 * notifyDataSetChanged. Ticking a friend's checkbox records its uid in checks, relabels the send
 * button of SelectedShareActivity and hands the checks to SelectedShareActivity.update.
 */
package com.sollebex.app.pages.friends;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.lanraria.app.R;
import com.sollebex.app.event.user.Event_Update_Backname;
import com.sollebex.app.models.FriendModel;
import com.sollebex.app.pages.select.SelectedShareActivity;
import com.sollebex.app.util.GlideRoundTransform;
import com.sollebex.app.util.PyUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FriendsAdapter1 extends BaseAdapter {

    String TAG = "FriendsAdapter";
    Context context;
    /**
     * Groups ordered by their start character; each group's friends stay in the order they were
     * added.
     */
    List<Item> friends = new ArrayList<>();
    /**
     * Uids of ticked friends, each held once, in the order they were ticked; update(List) does not
     * clear it, so ticks survive a reload of the friend list.
     */
    List<Long> checks = new ArrayList<>();
    /**
     * Builds the groups once from friends1; a null list leaves the adapter with no groups and a
     * count of 0.
     */
    public FriendsAdapter1(List<FriendModel.DataBean> friends1, Context context) {
        this.context =context ;

        if(friends1 == null){
            friends = new ArrayList<>();
        }else {
            for (FriendModel.DataBean f : friends1) {
                Log.e(TAG, "FriendsAdapter: 好友 "+ new Gson().toJson(f) );
                String py= "";

                // A non-empty mark name wins over the nick name, the same rule getView uses to
                // pick the shown name.
                if(f.getMark_name() == null || f.getMark_name().equals("")){
                    py = f.getNick_name();
                }else{
                    py = f.getMark_name();
                }

                //判断是否为空用户名

                if(py.equals("")){
                    // The placeholder is written back into the nick name, so getView shows it for
                    // this friend; update(List) skips empty-named friends instead of renaming
                    // them.
                    py = "空用户名";
                    f.setNick_name(py);
                }

                String pys = PyUtil.getPY1(py);

                // Friends whose pinyin comes back empty are filed under a ' ' group, as in
                // update(List).
                if(pys.equals(""))pys = " ";

                pys = pys.toUpperCase();

                char start = pys.charAt(0);


                boolean hasStart = false;

                // The first friend opens the first group; after that a linear search over the
                // groups finds one with the same start, and an unmatched start opens a new group
                // at the end, whose place is fixed by the sort below.
                if (friends.size() == 0) {
                    Item item = new Item();
                    item.start = start;
                    item.friends = new ArrayList<>();
                    item.friends.add(f);
                    friends.add(item);
                }else {

                    for (int i = 0; i < friends.size(); i++) {
                        if (friends.get(i).start == start) {
                            hasStart = true;
                            if(friends.get(i).friends == null){
                                friends.get(i).friends = new ArrayList<>();
                            }
                            friends.get(i).friends.add(f);
                            break;
                        }
                    }

                    if (!hasStart) {
                        Item item = new Item();
                        item.start = start;
                        item.friends = new ArrayList<>();
                        item.friends.add(f);
                        friends.add(item);
                    }
                }
            }
        }

        // Sorts groups by character code: ' ' (32) comes before 'A' (65) and 'A' before 'Z' (90),
        // so groups built as Z, A, ' ' end up as ' ', A, Z.
        friends.sort(new Comparator<Item>() {
            @Override
            public int compare(Item o1, Item o2) {
                return o1.start - o2.start;
            }
        });


        Log.e(TAG, "FriendsAdapter: 好友列表"+ new Gson().toJson(friends1) );
    }


    //先通过起始找到对应的好友组
    //然后找到对应的昵称，更新即可。
    public void  update(Event_Update_Backname event_update_backname){

        // Finds the group index and the index inside that group of the first friend whose uid
        // matches; the outer isFind check stops the search once the inner loop has matched.
        int iitem = 0 ;
        int ifriend = 1;
        boolean isFind = false;
        for (int i = 0; i < friends.size(); i++) {
            for (int j = 0; j < friends.get(i).friends.size(); j++) {
                if(friends.get(i).friends.get(j).getUid() == event_update_backname.uid ){
                    iitem = i;
                    ifriend = j;
                    isFind =true;
                    break;
                }
            }

            if(isFind)break;
        }

        // A uid that is not in the list leaves every friend as it is.
        if(!isFind)return;

        FriendModel.DataBean f = friends.get(iitem).friends.get(ifriend);


        // The current start is worked out from the name before the change, so it can be compared
        // with newStart to decide whether the friend must move to another group.
        String py= "";

        if(f.getMark_name() == null || f.getMark_name().equals("")){
            py = f.getNick_name();
        }else{
            py = f.getMark_name();
        }


        // A friend with no display name is only redrawn and the method returns.
        if(py.equals("")){
            notifyDataSetChanged();
            return;
        }



        String pys = PyUtil.getPY1(py);

        if(pys.equals(""))pys = " ";


        pys = pys.toUpperCase();


        char start = pys.charAt(0);

        //新备注名的首字母: a cleared name goes by the nick name, and an empty pinyin by ' '
        String pyn = PyUtil.getPY1("".equals(event_update_backname.backname) ? f.getNick_name() : event_update_backname.backname);
        char  newStart = (pyn.equals("") ? " " : pyn).toUpperCase().charAt(0);

        // Same initial: the new mark name is set in place and the friend keeps its position inside
        // its group.
        if(start == newStart){
            f.setMark_name(event_update_backname.backname);


        }else{

            f.setMark_name(event_update_backname.backname);

            //先移除
            if(friends.get(iitem).friends.size() == 1){
                friends.remove(iitem);
            }else {
                friends.get(iitem).friends.remove(ifriend);
            }


            //移除之后添加到新的分组
            boolean hasStart = false;
            // Appending to an existing group does not change the order of groups, so no sort is
            // needed on this path.
            for (int i = 0; i <  friends.size(); i++) {
                if (friends.get(i).start == newStart) {
                    hasStart = true;
                    friends.get(i).friends.add(f);
                    break;
                }
            }

            if (!hasStart) {
                Item item = new Item();
                item.start = newStart;
                item.friends = new ArrayList<>();
                item.friends.add(f);
                friends.add(item);

                // Only a newly created group needs the re-sort; for example, moving a friend from
                // an 'L' group into a new 'C' group places C ahead of L.
                friends.sort(new Comparator<Item>() {
                    @Override
                    public int compare(Item o1, Item o2) {
                        return o1.start - o2.start;
                    }
                });
            }

        }


        notifyDataSetChanged();
    }
    /**
     * Removes the first friend with this uid, dropping its group when it was the only member; an
     * unknown uid changes nothing and triggers no redraw.
     */
    public void del(long uid){
        boolean isFind= false;
        for (int i = 0; i < friends.size(); i++) {
            for (int j = 0; j < friends.get(i).friends.size(); j++) {
                if(friends.get(i).friends.get(j).getUid() == uid ){
                    if(friends.get(i).friends.size()  == 1 ||friends.get(i).friends.size()  == 0){
                        friends.remove(i);
                    }else{
                        friends.get(i).friends.remove(j);
                    }
                    isFind =true;
                    notifyDataSetChanged();
                    break;
                }
            }

            if(isFind)break;
        }

    }
    /**
     * Files a single friend by the initial of its nick name alone, without looking at the mark
     * name.
     */
    public void update(FriendModel.DataBean f){


        //计算要添加到哪里
        String py = PyUtil.getPY1(f.getNick_name());

        // A blank initial is filed under a ' ' group, as in update(List).
        if(py.equals(""))py = " ";

        py = py.toUpperCase();

        char start = py.charAt(0);

        boolean hasStart = false;
        {
            for (int i = 0; i < friends.size(); i++) {
                if (start == friends.get(i).start) {
                    hasStart = true;
                    friends.get(i).friends.add(f);
                    break;
                }
            }

            // A new group is added at the end of the list without re-sorting, so it shows after
            // the existing groups until the groups are rebuilt; both branches redraw.
            if (!hasStart) {
                Item item = new Item();
                item.start = start;
                item.friends = new ArrayList<>();
                item.friends.add(f);
                friends.add(item);

                notifyDataSetChanged();
            } else {
                notifyDataSetChanged();
            }
        }

    }

    /**
     * 设置好友列表
     * @param friends1
     */
    public void update(List<FriendModel.DataBean> friends1){

        // The new list replaces the old groups rather than being added to them.
        friends = new ArrayList<>();
        if(friends1 == null){
            friends = new ArrayList<>();
        }else {
            Log.e(TAG, "update: 好友列表"+ new Gson().toJson(friends1) );
            for (FriendModel.DataBean f : friends1) {

                Log.e(TAG, "update: 好友 "+ new Gson().toJson(f) );

                String py;


                if(f.getMark_name() == null || f.getMark_name().equals("")){
                    py = f.getNick_name();
                }else{
                    py = f.getMark_name();
                }

                // Friends with no display name are left out of the groups and never shown.
                if(py.equals(""))continue;

                String py1 = PyUtil.getPY1(py);

                Log.e(TAG, "update: 好友 py "+py1 );


                if(py1.equals("")){
                    py1 = " ";
                }


                // Upper-cased like the constructor's, so 'a' and 'A' share one group.
                char start = py1.toUpperCase().charAt(0);

                Log.e(TAG, "update: 好友 start "+start );
                boolean hasStart = false;

                if (friends.size() == 0) {
                    Item item = new Item();
                    item.start = start;
                    item.friends = new ArrayList<>();
                    item.friends.add(f);
                    friends.add(item);
                }else {


                    for (int i = 0; i < friends.size(); i++) {
                        if (friends.get(i).start == start) {
                            hasStart = true;
                            if(friends.get(i).friends == null){
                                friends.get(i).friends = new ArrayList<>();
                            }
                            friends.get(i).friends.add(f);
                            break;
                        }
                    }

                    if (!hasStart) {
                        Item item = new Item();
                        item.start = start;
                        item.friends = new ArrayList<>();
                        item.friends.add(f);
                        friends.add(item);
                    }
                }
            }
        }

        friends.sort(new Comparator<Item>() {
            @Override
            public int compare(Item o1, Item o2) {
                return o1.start - o2.start;
            }
        });


        Log.e(TAG, "update: " + new Gson().toJson(friends));
        notifyDataSetChanged();

    }




    @Override
    public int getCount() {
        // One position per group header plus one per friend; groups A with 2 friends and B with 1
        // give 2 + 3 = 5.
        if(friends == null || friends.size() == 0)return 0;
        int count = friends.size();

        for (Item i : friends) {
            if(i.friends != null){
                count += i.friends.size();
            }
        }

        return count ;
    }

    /**
     * Walks the groups in the same flattened order as getCount; with A holding 2 friends and B
     * holding 1, positions 0 and 3 are headers and return null, 1 and 2 are A's friends and 4 is
     * B's friend.
     */
    @Override
    public FriendModel.DataBean getItem(int position) {
        if(friends == null)return null;

        if(position ==0){
            return null;
        }


        int count = 0;
        for (int i = 0; i < friends.size() ; i++) {
            count = count +1;
            if(position == count -1)return null;
            for (int j = 0; j < friends.get(i).friends.size(); j++) {
                count = count +1;
                if(position == count -1)return friends.get(i).friends.get(j);
            }
        }

        return null;
    }

    /**
     * Adds the uid when checked is true and removes it when false, keeping each uid at most once;
     * the share activity's send button then shows the selection count.
     */
    private void addCheck(Long uid ,boolean checked){
        boolean found= false;
        int index = 0;
        for (int i = 0; i < checks.size(); i++) {
            if(checks.get(i).equals(uid)){
                found = true;
                index = i;
                break;
            }
        }

        if(found){
            if(!checked){
                checks.remove(index);
            }
        }else {
            if(checked){
                checks.add(uid);
            }
        }

        // With three uids ticked the label reads "发送 (3) "; with none it falls back to "发送".
        if(checks.size() >0){
            SelectedShareActivity.send.setText("发送 ("+checks.size()+") ");
        }else{
            SelectedShareActivity.send.setText("发送");
        }

    }

    public List<Long> getChecks() {
        return checks;
    }

    /**
     * Returns the group letter for a header position using the same walk as getItem; friend
     * positions fall through to 'A', and getView only asks for header positions.
     */
    public char getItemSort(int position){
        if(friends == null)return 'A';

        if(position ==0){
            return  friends.get(0).start;
        }


        int count = 0;
        for (int i = 0; i < friends.size() ; i++) {
            count = count +1;
            if(position == count -1)return  friends.get(i).start;
            for (int j = 0; j < friends.get(i).friends.size(); j++) {
                count = count +1;

            }
        }

        return 'A';

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not used, so no listener or
        // checkbox state carries over from an earlier row.
        View view = LayoutInflater.from(context).inflate(R.layout.item_friend1, null);
        ImageView avimg = view.findViewById(R.id.icon_img);
        TextView nameView = view.findViewById(R.id.username);
        final TextView devider = view.findViewById(R.id.devider);
        final CheckBox che = view.findViewById(R.id.che);

        // A null item means this position is a group header.
        if(getItem(position) == null){

            // Clearing the click listener keeps a tap on a header from toggling any checkbox.
            view.setOnClickListener(null);
            devider.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.GONE);
            avimg.setVisibility(View.GONE);
            che.setVisibility(View.GONE);
            devider.setText(getItemSort(position)+"");
        }else{

            devider.setVisibility(View.GONE);
            nameView.setVisibility(View.VISIBLE);
            avimg.setVisibility(View.VISIBLE);
            che.setVisibility(View.VISIBLE);

            // The checkbox state is restored by looking up this friend's uid in checks.
            boolean ischecked = false;
            for (int i = 0; i < checks.size(); i++) {
                if(checks.get(i) == getItem(position).getUid()){
                    ischecked = true;
                    break;
                }
            }

            // The state is set before the change listener is attached, so restoring it does not
            // call addCheck or SelectedShareActivity.update.
            che.setChecked(ischecked);

            String username = getItem(position).getNick_name();
            String mark_name = getItem(position).getMark_name();

            String nu     = "用户编号:  "+getItem(position).getUid();
            //设置头像
            avimg.setVisibility(View.VISIBLE);
            // The avatar falls back to the ava drawable on error, goes through GlideRoundTransform
            // with 4, and DiskCacheStrategy.ALL caches both the source and the transformed image.
            RequestOptions options = new RequestOptions().error(R.drawable.ava).transform(new GlideRoundTransform(context, 4))
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(context).load(getItem(position).getAvatar()).apply(options)
                    .into(avimg);
            //设置好友名字
            if(mark_name == null || mark_name.equals("")){
                nameView.setText(username);
            }else{
                nameView.setText(mark_name);
            }

            // Both branches pass the uid and new state to addCheck, then hand the checks list
            // itself to SelectedShareActivity.update.
            che.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if(isChecked){
                        Log.e(TAG, "getView: check "  );

                        addCheck(getItem(position).getUid(),isChecked);

                    } else{
                        Log.e(TAG, "getView: uncheck "  );
                        addCheck(getItem(position).getUid(),isChecked);
                    }

                    SelectedShareActivity.update(getChecks());
                }
            });


            // A row tap flips the checkbox, which fires the listener above, so tapping the row and
            // tapping the box take the same path.
            view.setOnClickListener(v -> {
                if(che.isChecked()){
                    che.setChecked(false);
                }else{
                    che.setChecked(true);
                }
            });

        }

        return view;
    }

    /**
     * The id is just the position, so ids shift whenever groups are added, removed or moved.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Always reporting non-empty means a list view using this adapter never switches to its empty
     * view, even when getCount is 0.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }
    /**
     * One letter group: start is its header character and friends holds its members in insertion
     * order.
     */
    public static class Item{
        boolean ischecked = false;
        char start    ;
        List<FriendModel.DataBean> friends = new ArrayList<>();
    }
}
