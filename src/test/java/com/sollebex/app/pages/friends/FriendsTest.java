/*
 * Tests the contact list, friend search, QR cards and profile screen. Server state is changed with
 * getStore().call under a user's token, then the test checks FriendsFragment's adapter and footer,
 * started intents and toasts. host() attaches a new FriendsFragment to a plain AppCompatActivity.
 * Contacts load asynchronously, so tests waitFor the adapter or footer before asserting. The
 * static helpers read view text, check and consume the next started intent, drive the search box,
 * bind search rows, and save QR bitmaps as PNG files for scan() to feed to the scanner.
 */
package com.sollebex.app.pages.friends;

import static com.lanraria.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.kymjs.rxvolley.client.HttpCallback;
import com.lanraria.app.MainActivity;
import com.lanraria.app.R;
import com.lanraria.app.TestSupport;
import com.sollebex.app.base.Datas;
import com.sollebex.app.event.user.Event_Agree_Friend;
import com.sollebex.app.event.user.Event_Del_Friend;
import com.sollebex.app.event.user.Event_Update_Backname;
import com.sollebex.app.pages.chat.ChatActivity;
import com.sollebex.app.pages.friends.Adapter.SearchAdapter;
import com.sollebex.app.pages.friends.del.DelActivity;
import com.sollebex.app.pages.friends.new_friend.ApplyListActivity;
import com.sollebex.app.pages.friends.watch.WatchInfoActivity;
import com.sollebex.app.pages.select.SelectedShareActivity;
import com.sollebex.app.pages.setting.QrCodeActivity;
import com.sollebex.app.util.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import cn.bertsir.zbar.QrManager;
import io.flutter.embedding.engine.dart.DartExecutor;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /**
     * Set before each test; its store is used to change friendships and read friend requests.
     */
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Each test starts from the state TestSupport.fresh() sets up.
        server = TestSupport.fresh();
    }

    /** FriendsFragment in a plain AppCompat host, as its toolbar needs. */
    static FriendsFragment host() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FriendsFragment fragment = new FriendsFragment();
        // commitNow attaches the fragment synchronously, so its view exists when host() returns.
        // Each call creates a new activity and fragment.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static Intent started(Activity activity, Class<?> type) {
        // Takes and removes the next started intent. With none started it fails with a
        // NullPointerException, since it does not wait.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    void remark(String name) {
        // Sets the remark Alice, 1001, uses for Bob, 1002. The empty name passed later removes it,
        // so Bob's nickname is shown again.
        server.getStore().call("/api/v1/friend/update/info.json", Map.of("uid", "1001", "peer_uid", "1002", "mark_name", name), "token-1001");
    }

    @Test
    public void contactListGroupsByInitialWithRemarks() throws Exception {
        TestSupport.login(1001, "token-1001", "Alice");
        remark("张三");
        String[] reply = new String[1];
        FriendPresenter.getInstance().getFriendsParam(new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                reply[0] = t;
            }
        }, "token-1001", 1001);
        // The friends request returns JSON that must already carry the remark.
        waitFor(() -> reply[0] != null);
        assertTrue(reply[0], reply[0].contains("\"mark_name\":\"张三\""));

        FriendsFragment fragment = host();
        waitFor(() -> fragment.adapter != null);
        // One friend gives a footer with a count of 1. The first group letter is 'Z' for this
        // remark.
        assertEquals("1位联系人", fragment.footer.getText().toString());
        assertEquals('Z', fragment.adapter.getItemSort(0));
        assertEquals("张三", text(fragment.adapter.getView(1, null, fragment.listview), R.id.username));
        assertEquals(1002, Datas.contacts.getData().get(0).getUid());
        // The fetched list is also cached under the "contacts" preference.
        assertTrue(PreferenceUtil.getString("contacts", "").contains("张三"));

        remark("");
        View pull = fragment.getView().findViewById(R.id.refreshLayout);
        long t = SystemClock.uptimeMillis();
        // 21 touch events, one down, 19 moves and one up, drag from y=20 to y=620 in 10 ms steps.
        // This pulls the refresh layout far enough to reload.
        for (int i = 0; i <= 20; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 20 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 100, 20 + i * 30, 0));
        }
        // Lets the refresh run on the main looper before waiting for the list to regroup under
        // 'B'.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> fragment.adapter.getItemSort(0) == 'B');
        assertEquals("Bob", text(fragment.adapter.getView(1, null, fragment.listview), R.id.username));

        Activity activity = fragment.requireActivity();
        // The toolbar's add item opens AddFriendActivity, and the list's header row opens
        // ApplyListActivity with the token and uid extras.
        shadowOf(activity).clickMenuItem(R.id.navigation_add);
        started(activity, AddFriendActivity.class);
        ((HeaderViewListAdapter) fragment.listview.getAdapter()).getView(0, null, fragment.listview).performClick();
        Intent apply = started(activity, ApplyListActivity.class);
        assertEquals("token-1001", apply.getStringExtra("im_token_key"));
        assertEquals(1001, apply.getIntExtra("uid_key", 0));
    }

    /** No FriendsFragment event handler has thrown (EventBus logs what its subscribers throw). */
    static void noHandlerThrew() {
        // Any EventBus log line naming FriendsFragment's class counts as a thrown handler.
        assertTrue(ShadowLog.getLogsForTag("EventBus").stream().noneMatch(l -> l.msg.contains(FriendsFragment.class.getName())));
    }

    @Test
    public void noFriendsAndExpiredLogin() {
        TestSupport.login(1003, "token-1003", "Carol");
        FriendsFragment fragment = host();
        // Carol has no friends, so the footer shows the empty-list message.
        waitFor(() -> fragment.footer.getText().toString().equals("您还没有好友哦！"));
        // Changing the stored token makes the next fragment's load fail with the expired-login
        // toast.
        Datas.getUserInfo().getData().setToken("expired");
        host();
        waitFor(() -> "登录失效，请重新登录！".equals(ShadowToast.getTextOfLatestToast()));
        // Events for a uid that is not in the list must be handled without throwing.
        EventBus.getDefault().post(new Event_Update_Backname("test", 1001, "Ally"));
        EventBus.getDefault().post(new Event_Del_Friend("test", 1001));
        noHandlerThrew();
        // Removing the fragment must unregister it from EventBus.
        fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNow();
        assertFalse(EventBus.getDefault().isRegistered(fragment));
    }

    @Test
    public void contactListKeepsEachFriendOnceInItsGroup() {
        MainActivity main = TestSupport.login(1001, "token-1001", "Alice");
        // Takes the id of the first friend request in the store and agrees to it as Alice.
        long dave = server.getStore().requests().get(0).id;
        server.getStore().call("/api/v1/friend/agree.json", Map.of("uid", "1001", "req_id", "" + dave), "token-1001");
        server.getStore().call("/api/v1/friend/update/info.json", Map.of("uid", "1001", "peer_uid", "1004", "mark_name", "bill"), "token-1001");
        ListView contacts = TestSupport.contactView(main, 1001, "token-1001").getView().findViewById(R.id.listview);
        FriendsFragment fragment = host();
        waitFor(() -> fragment.adapter != null);
        assertEquals(3, fragment.adapter.getCount());
        // Renaming 1003, not yet a friend, must not add a row. The empty remark for 1002 restores
        // the nickname, so the first group is 'B'.
        EventBus.getDefault().post(new Event_Update_Backname("test", 1003, "Bea"));
        EventBus.getDefault().post(new Event_Update_Backname("test", 1002, ""));
        assertEquals('B', fragment.adapter.getItemSort(0));
        assertEquals("bill", text(fragment.adapter.getView(2, null, fragment.listview), R.id.username));

        FriendsAdapter before = fragment.adapter;
        // Detach and attach rebuild the adapter. The count stays 3, so reloading does not
        // duplicate any friend.
        fragment.getParentFragmentManager().beginTransaction().detach(fragment).commitNow();
        fragment.getParentFragmentManager().beginTransaction().attach(fragment).commitNow();
        waitFor(() -> fragment.adapter != before);
        assertEquals(3, fragment.adapter.getCount());

        // Carol renames herself, Alice sends her a request and she accepts, which brings the
        // footer to three contacts.
        server.getStore().call("/api/v1/user/update/nickname.json", Map.of("nick_name", "김민"), "token-1003");
        server.getStore().call("/api/v1/friend/add.json", Map.of("uid", "1001", "peer_uid", "1003"), "token-1001");
        long carol = server.getStore().requests().stream().filter(q -> q.peer_uid == 1003).findFirst().get().id;
        server.getStore().call("/api/v1/friend/agree.json", Map.of("uid", "1003", "req_id", "" + carol), "token-1003");
        waitFor(() -> fragment.footer.getText().toString().equals("3位联系人"));
        assertEquals("김민", text(fragment.adapter.getView(4, null, fragment.listview), R.id.username));
        DartExecutor dart = main.getFlutterEngine().getDartExecutor();
        // Calls the contact view's Flutter channel as Dart would, passing an Event_Agree_Friend
        // payload for 1003.
        dart.invokeNative("com.lanraria.app/ContactView_1", "updateContactUI", "Event_Agree_Friend!{\"userId\":1003}", new TestSupport.Answer());
        ListAdapter shown = ((HeaderViewListAdapter) contacts.getAdapter()).getWrappedAdapter();
        // The contact view's wrapped list grows to 5 entries after the call.
        waitFor(() -> shown.getCount() == 5);
        dart.invokeNative("com.lanraria.app/ContactView_1", "refreshFriendsList", null, new TestSupport.Answer());
        assertEquals("김민", text(shown.getView(1, null, contacts), R.id.username));
        // A rename event with a Cyrillic name for the new friend must not throw in any
        // FriendsFragment handler.
        EventBus.getDefault().post(new Event_Update_Backname("test", 1003, "Иван"));
        noHandlerThrew();
    }

    static View searchRow(AddFriendActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rl_search_list);
        SearchAdapter adapter = (SearchAdapter) list.getAdapter();
        // Creates and binds a new holder, so the returned row reflects the adapter's data at that
        // position.
        SearchAdapter.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static void search(AddFriendActivity activity, String text) {
        EditText search = activity.findViewById(R.id.search);
        search.setText(text);
        // Fires the IME search action directly, as pressing search on the keyboard would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchAddsOrOpensChat() {
        TestSupport.login(1001, "token-1001", "Alice");
        AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        // Blank input only shows a prompt toast and searches nothing.
        search(add, " ");
        assertEquals("请输入用户ID或者手机号", ShadowToast.getTextOfLatestToast());
        search(add, "13800001004");
        waitFor(() -> add.userList.size() == 1);
        // Adding user 1004 from search makes them friends at once: the page closes, a sticky
        // Event_Agree_Friend names 1004 and the server records the friendship.
        searchRow(add, 0).findViewById(R.id.add).performClick();
        waitFor(add::isFinishing);
        assertEquals("已成为好友", ShadowToast.getTextOfLatestToast());
        assertEquals(1004, EventBus.getDefault().getStickyEvent(Event_Agree_Friend.class).userId);
        assertTrue(server.getStore().areFriends(1001L, 1004L));

        AddFriendActivity chat = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        search(chat, "1002");
        waitFor(() -> chat.userList.size() == 1);
        View row = searchRow(chat, 0);
        // For an existing friend the add button is hidden and the chat button opens ChatActivity
        // with an int uid extra.
        assertEquals(View.GONE, row.findViewById(R.id.add).getVisibility());
        row.findViewById(R.id.chat).performClick();
        assertEquals(1002, started(chat, ChatActivity.class).getIntExtra("uid", 0));

        Intent carol = new Intent().putExtra("data", "{\"uid\":1003,\"nick_name\":\"Carol\",\"avatar\":\"\"}");
        AddUserInfoActivity info = Robolectric.buildActivity(AddUserInfoActivity.class, carol).setup().get();
        assertEquals("Carol", text(info.getWindow().getDecorView(), R.id.msg));
        // From a stranger's page, sending creates a request from 1001 to 1003 with status 1 on the
        // server.
        info.findViewById(R.id.send).performClick();
        waitFor(info::isFinishing);
        assertEquals("好友申请已发送", ShadowToast.getTextOfLatestToast());
        assertTrue(server.getStore().requests().stream().anyMatch(q -> q.uid == 1001 && q.peer_uid == 1003 && q.status == 1));
    }

    static File png(ImageView view) throws Exception {
        File file = File.createTempFile("card", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            ((BitmapDrawable) view.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static Intent scan(AddFriendActivity activity, File card, Class<?> type) {
        // The scanner reads its image from this system property, so set it before clicking scan.
        System.setProperty(QrManager.IMAGE_PROPERTY, card.getPath());
        activity.findViewById(R.id.set).performClick();
        // Peeks first so the intent is not consumed before started() checks its class.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return started(activity, type);
    }

    @Test
    public void qrCardsScanToAddPageOrProfile() throws Exception {
        TestSupport.login(1002, "token-1002", "Bob");
        QrCodeActivity bobCard = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
        // Bob's own QR page shows his user id and renders the card to scan later.
        assertEquals("用户ID：1002", text(bobCard.getWindow().getDecorView(), R.id.mid));
        File bob = png(bobCard.findViewById(R.id.img));

        TestSupport.login(1001, "token-1001", "Alice");
        // Grants the camera and storage permissions the scan button needs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        add.findViewById(R.id.qr).performClick();
        // The qr button shows Alice's own card in a dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Alice", text(dialog.getWindow().getDecorView(), R.id.name));
        File alice = png(dialog.findViewById(R.id.img));
        try {
            // Scanning Alice's own card opens AddUserInfoActivity with her uid.
            assertTrue(scan(add, alice, AddUserInfoActivity.class).getStringExtra("data").contains("\"uid\":1001"));
            // host() loads Datas.contacts; only after that does Bob's card count as a contact and
            // open UserInfoActivity.
            host();
            waitFor(() -> Datas.contacts != null);
            assertTrue(scan(add, bob, UserInfoActivity.class).getStringExtra("data").contains("\"nick_name\":\"Bob\""));
        } finally {
            // Clears the property so later tests do not scan this file.
            System.clearProperty(QrManager.IMAGE_PROPERTY);
        }
    }

    @Test
    public void profileOpensChatRecommendDetailsAndDelete() throws Exception {
        TestSupport.login(1001, "token-1001", "Alice");
        Intent bob = new Intent().putExtra("data", "{\"uid\":1002,\"nick_name\":\"Bob\",\"mark_name\":\"老鲍\",\"avatar\":\"\"}");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, bob).setup().get();
        View screen = info.getWindow().getDecorView();
        // The profile shows the remark instead of the nickname, and the uid under its own label.
        assertEquals("老鲍", text(screen, R.id.name));
        assertEquals("用户ID:1002", text(screen, R.id.uid));
        info.findViewById(R.id.send_msg).performClick();
        assertEquals(1002, started(info, ChatActivity.class).getLongExtra("uid", 0));
        info.findViewById(R.id.recommend).performClick();
        started(info, SelectedShareActivity.class);
        // The recommend button stores the uid in SelectedShareActivity's static "uid" field, read
        // here by reflection.
        Field shared = SelectedShareActivity.class.getDeclaredField("uid");
        shared.setAccessible(true);
        assertEquals(1002L, shared.get(null));
        info.findViewById(R.id.watch).performClick();
        assertEquals(1002, started(info, WatchInfoActivity.class).getLongExtra("uid", 0));
        // The watch and delete buttons each open their page with the uid as a long extra.
        info.findViewById(R.id.del).performClick();
        assertEquals(1002, started(info, DelActivity.class).getLongExtra("uid", 0));
    }
}
