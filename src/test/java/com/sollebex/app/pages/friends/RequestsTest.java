/*
 * Robolectric tests for friend requests in both directions, each run against a fresh
 * StandInServer. addAs and direct store calls act as the other user's app, and the tests then
 * watch how Alice's app reacts. Those reactions are the "new_friend_id" preference, the static
 * red_circle badge, Dart calls on login_channel, posted notifications and the ApplyListActivity
 * rows. The per-user preferences "notify_friend1001" and the token held in Datas are switched
 * during a test to cover muted notices and failed requests.
 */
package com.sollebex.app.pages.friends;

import static com.lanraria.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanraria.app.MainActivity;
import com.lanraria.app.R;
import com.lanraria.app.TestSupport;
import com.sollebex.app.base.Datas;
import com.sollebex.app.pages.friends.new_friend.ApplyListActivity;
import com.sollebex.app.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.fresh();
    }

    /**
     * This reads the title extra of every notification posted so far. String.valueOf turns a
     * missing title into the text "null" instead of throwing.
     */
    static List<String> notificationTitles() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().stream()
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))).collect(Collectors.toList());
    }

    /** Another user's app asks the server to add peer as a friend. */
    void addAs(long uid, String token, long peer) {
        // The store takes every parameter as a string, so the ids are turned into strings with ""
        // + and the token of the user making the request is supplied.
        server.getStore().call("/api/v1/friend/add.json", Map.of("uid", "" + uid, "peer_uid", "" + peer), token);
    }

    @Test
    public void incomingRequestNotifiesAndIsAgreed() {
        MainActivity main = TestSupport.login(1001, "token-1001", "Alice");
        FriendsFragment fragment = FriendsTest.host();
        waitFor(() -> fragment.adapter != null);
        // Friend notices are muted first, so the request from 1003 must update the badge without
        // posting a notification (checked just below).
        PreferenceUtil.commitBoolean("notify_friend1001", false);
        addAs(1003, "token-1003", 1001);
        // Three signals are awaited together: 1003 stored as the newest request, the red badge
        // visible, and an updateFriendTabIcon call with argument 1 sent to Dart.
        waitFor(() -> PreferenceUtil.getLong("new_friend_id", -1) == 1003 && FriendsFragment.red_circle.getVisibility() == View.VISIBLE
                && main.getFlutterEngine().getDartExecutor().getDartCalls("login_channel").stream()
                .anyMatch(c -> c.method.equals("updateFriendTabIcon") && Integer.valueOf(1).equals(c.arguments)));
        assertTrue(notificationTitles().isEmpty());
        ((HeaderViewListAdapter) fragment.listview.getAdapter()).getView(0, null, fragment.listview).performClick();
        ApplyListActivity apply = Robolectric.buildActivity(ApplyListActivity.class,
                FriendsTest.started(fragment.requireActivity(), ApplyListActivity.class)).setup().get();
        // Opening the request list resets new_friend_id to -1. The default of 0 in this read tells
        // a reset apart from a missing value.
        assertEquals(-1, PreferenceUtil.getLong("new_friend_id", 0));
        waitFor(() -> FriendsFragment.red_circle.getVisibility() == View.GONE);
        ListView list = apply.findViewById(R.id.listview);
        // The list is filled from the server, and once loaded it holds two rows with Carol's
        // request first.
        waitFor(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Carol", FriendsTest.text(row, R.id.msg_name));
        TextView agree = row.findViewById(R.id.agree);
        assertEquals("同意", agree.getText().toString());
        agree.performClick();
        // The label changes to 已添加 as soon as it is clicked, before the server reply that the
        // toast waits for.
        assertEquals("已添加", agree.getText().toString());
        waitFor(() -> "同意添加好友成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.getStore().areFriends(1001L, 1003L));

        // With notices switched back on, the request from 1004 must post exactly one notification
        // titled 新好友提醒.
        PreferenceUtil.commitBoolean("notify_friend1001", true);
        addAs(1004, "token-1004", 1001);
        waitFor(() -> PreferenceUtil.getLong("new_friend_id", -1) == 1004 && FriendsFragment.red_circle.getVisibility() == View.VISIBLE);
        assertEquals(List.of("新好友提醒"), notificationTitles());
    }

    @Test
    public void failedAgreeIsShownAndCanBeRetried() throws Exception {
        TestSupport.login(1001, "token-1001", "Alice");
        ApplyListActivity apply = Robolectric.buildActivity(ApplyListActivity.class,
                new Intent().putExtra("im_token_key", "token-1001").putExtra("uid_key", 1001)).setup().get();
        ListView list = apply.findViewById(R.id.listview);
        // One pending request row is expected, and agreeing to it makes 1001 and 1004 friends.
        waitFor(() -> list.getChildCount() == 1);
        // With an expired token the agree call fails, so a failure toast appears and the button is
        // enabled again for a retry.
        Datas.getUserInfo().getData().setToken("expired");
        list.getChildAt(0).findViewById(R.id.agree).performClick();
        waitFor(() -> "同意添加好友失败".equals(ShadowToast.getTextOfLatestToast()) && list.getChildAt(0).findViewById(R.id.agree).isEnabled());
        Datas.getUserInfo().getData().setToken("token-1001");
        list.getChildAt(0).findViewById(R.id.agree).performClick();
        waitFor(() -> server.getStore().areFriends(1001L, 1004L));
        // Lets remaining background work finish before the test ends.
        TestSupport.settle();
    }

    @Test
    public void agreedRequestAddsContactAndSession() {
        TestSupport.login(1001, "token-1001", "Alice");
        FriendsFragment fragment = FriendsTest.host();
        waitFor(() -> fragment.adapter != null);
        // Here Alice is the one asking: her request to 1003 is looked up in the store by peer_uid,
        // and then accepted with 1003's token.
        addAs(1001, "token-1001", 1003);
        long id = server.getStore().requests().stream().filter(q -> q.peer_uid == 1003).findFirst().get().id;
        server.getStore().call("/api/v1/friend/agree.json", Map.of("uid", "1003", "req_id", "" + id), "token-1003");
        // The footer is updated from the server's push after 1003 agrees, going to 2位联系人.
        waitFor(() -> fragment.footer.getText().toString().equals("2位联系人"));
        // Carol's row is at adapter position 3.
        assertEquals("Carol", FriendsTest.text(fragment.adapter.getView(3, null, fragment.listview), R.id.username));
        // The new friend also gets a session whose last message reads [新好友].
        waitFor(() -> MainActivity.sessions.stream().anyMatch(s -> s.getUid() == 1003 && s.getMsg().equals("[新好友]") && s.getName().equals("Carol")));
        assertTrue(notificationTitles().contains("对方同意好友申请"));
    }
}
