/*
 * Drives the native contact-list platform view through its per-view Flutter method channel. Each
 * test logs in, creates a view, invokes methods on it as Dart would with dart(), and then reads
 * the view's ListView adapter. Position 0 is the header, the last position is the footer with the
 * friend count, and names() reads only the wrapped friend adapter. Calls that native code makes
 * back to Dart are recorded per channel and compared in order through dartCalls().
 */
package com.lanraria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sollebex.app.event.user.Event_Update_Backname;
import com.sollebex.app.pages.friends.AddFriendActivity;
import com.sollebex.app.pages.friends.new_friend.ApplyListActivity;
import com.sollebex.app.pages.web.KefuWebActivity;
import com.sollebex.app.util.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ContactViewTest {
    /**
     * Channel of the view created with id 1. The suffix is the platform view id, so the view
     * created with id 2 below uses the "_2" channel.
     */
    private static final String CHANNEL = "com.lanraria.app/ContactView_1";
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The returned server object lets a test change friend data on the server side before or
        // during the test.
        server = TestSupport.fresh();
    }

    static ListView list(PlatformView v) {
        return v.getView().findViewById(R.id.listview);
    }

    /** The header (0), friend rows and footer (last) as the list shows them. */
    static View row(PlatformView v, int position) {
        ListAdapter a = list(v).getAdapter();
        // Negative positions count from the end, so -1 is the footer: with an adapter count of 4,
        // -1 maps to 3.
        return a.getView(position < 0 ? a.getCount() + position : position, null, list(v));
    }

    static String footer(PlatformView v) {
        // A list with no adapter yet gives an empty string instead of failing, so waitFor can poll
        // before the first load.
        return list(v).getAdapter() == null ? "" : ((TextView) row(v, -1).findViewById(R.id.footer)).getText().toString();
    }

    static List<String> names(PlatformView v) {
        // Unwraps the header/footer adapter so that only friend rows are read. Null items in the
        // friend adapter are skipped.
        ListAdapter friends = ((HeaderViewListAdapter) list(v).getAdapter()).getWrappedAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < friends.getCount(); i++) {
            if (friends.getItem(i) != null) {
                out.add(((TextView) friends.getView(i, null, list(v)).findViewById(R.id.username)).getText().toString());
            }
        }
        return out;
    }

    void dart(String method, Object args) {
        // Invokes native code as Dart would. TestSupport.Answer receives the reply, which these
        // tests do not check.
        activity.getFlutterEngine().getDartExecutor().invokeNative(CHANNEL, method, args, new TestSupport.Answer());
    }

    List<String> dartCalls() {
        List<String> out = new ArrayList<>();
        // Each call recorded on this channel becomes its method name followed by its arguments,
        // e.g. "jumpFriendPersonalInfoPage{uid=1001}".
        for (MethodCall c : activity.getFlutterEngine().getDartExecutor().getDartCalls(CHANNEL)) {
            out.add(c.method + c.arguments);
        }
        return out;
    }

    String started() {
        // Takes the next activity started from this activity; every call here expects that a start
        // has happened.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getShortClassName() + " " + intent.getExtras();
    }

    @Test
    public void listsFriendsFromServerSearchesAndOpensPages() {
        // On the server, user 1002 gives peer 1004 the remark "Davy" before logging in, so the
        // list shows that remark as the row name.
        server.getStore().call("/api/v1/friend/update/info.json", Map.of("uid", "1002", "peer_uid", "1004", "mark_name", "Davy"), "token-1002");
        activity = TestSupport.login(1002, "token-1002", "Bob");
        // Stores a new_friend_id before the view is created; the header's red dot is expected to
        // be visible further down.
        PreferenceUtil.commitLong("new_friend_id", 1004);
        PlatformView v = TestSupport.contactView(activity, 1002, "token-1002");
        assertEquals(List.of("Alice", "Davy"), names(v));
        assertEquals("2位联系人", footer(v));
        // A search filters the rows, and the footer count follows the filtered list: "Davy" leaves
        // one row and a count of 1.
        dart("searchFriends", "Davy");
        assertEquals(List.of("Davy") + "1位联系人", names(v) + footer(v));
        dart("searchFriends", "Ali");
        assertEquals(List.of("Alice"), names(v));
        // A refresh with null arguments brings back the full list and its count.
        dart("refreshFriendsList", null);
        assertEquals(List.of("Alice", "Davy") + "2位联系人", names(v) + footer(v));

        // The Dart call and each of the two clicks start AddFriendActivity, so three started
        // intents are checked in order.
        dart("addFriends", null);
        v.getView().findViewById(R.id.add_friends).performClick();
        v.getView().findViewById(R.id.tv_addFriend).performClick();
        for (int i = 0; i < 3; i++) {
            assertTrue(started().startsWith(AddFriendActivity.class.getName()));
        }
        View header = row(v, 0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.red_circle).getVisibility());
        header.findViewById(R.id.ll_new_friend).performClick();
        String apply = started();
        // The apply page must receive this view's own token and uid as extras.
        assertTrue(apply, apply.startsWith(ApplyListActivity.class.getName()) && apply.contains("im_token_key=token-1002") && apply.contains("uid_key=1002"));
        header.findViewById(R.id.ll_kefu).performClick();
        String kefu = started();
        // The help page URL carries the viewer's uid as the openid query parameter.
        assertTrue(kefu, kefu.startsWith(KefuWebActivity.class.getName()) && kefu.contains("https://support.messenger.example/") && kefu.contains("&openid=1002"));

        // Position 2 is the row for uid 1001, as the recorded taps show.
        View alice = row(v, 2);
        alice.performClick();
        alice.findViewById(R.id.wish).performClick();
        // The first call reports the new-friend tab state: 1 here, where a new_friend_id was
        // stored, and 0 in the tests without one. The row tap opens the profile, and the wish icon
        // asks about the wish list, passing the shown name.
        assertEquals(List.of("updateFriendTabIcon1", "jumpFriendPersonalInfoPage{uid=1001}", "checkWishListIsOpen{uid=1001, friendName=Alice}"), dartCalls());
    }

    @Test
    public void updateContactUiAppliesFriendEvents() {
        activity = TestSupport.login(1002, "token-1002", "Bob");
        PlatformView v = TestSupport.contactView(activity, 1002, "token-1002");
        // Events arrive as the event type name, then '!', then a JSON payload. A remark change
        // renames the row in place.
        dart("updateContactUI", "Event_Update_Backname!{\"uid\":1001,\"backname\":\"Ally\"}");
        assertEquals(List.of("Ally", "Dave"), names(v));
        // Deleting a friend removes the row and lowers the footer count straight away.
        dart("updateContactUI", "Event_Del_Friend!{\"uid\":1001}");
        assertEquals(List.of("Dave") + "1位联系人", names(v) + footer(v));
        // The added friend's row appears only later, so the test polls the footer before checking
        // names.
        dart("updateContactUI", "Event_Agree_Friend!{\"userId\":1003}");
        TestSupport.waitFor(() -> footer(v).equals("2位联系人"));
        assertEquals(List.of("Dave", "Carol"), names(v));
        dart("updateContactUI", "Event_new_friendType!{\"isnew\":true}");
        assertEquals(View.VISIBLE, row(v, 0).findViewById(R.id.red_circle).getVisibility());
        dart("updateContactUI", "Event_new_friendType!{\"isnew\":false}");
        assertEquals(View.GONE, row(v, 0).findViewById(R.id.red_circle).getVisibility());
        // Only the initial tab state and the two new-friend events reached Dart on this channel;
        // the other events sent nothing.
        assertEquals(List.of("updateFriendTabIcon0", "updateFriendTabIcon1", "updateFriendTabIcon0"), dartCalls());
        // Deletes 1004 on the server only. After the reload event below, the list is whatever the
        // server holds for 1002, replacing the local edits above.
        server.getStore().call("/api/v1/friend/delete.json", Map.of("peer_uid", "1004"), "token-1002");
        dart("updateContactUI", "RequestFriendListEventType!event");
        TestSupport.waitFor(() -> names(v).equals(List.of("Alice")));

        Map<String, Object> carol = new HashMap<>();
        carol.put("im_token_key", "token-1003");
        carol.put("uid_key", 1003);
        // A second view, with id 2, for user 1003, who starts with no friends; its calls use the
        // "_2" channel.
        PlatformView none = activity.getFlutterEngine().getPlatformViewsController().getRegistry().createView("com.lanraria.app/ContactView", 2, carol);
        // With no friends, the footer shows a fixed text instead of a count.
        TestSupport.waitFor(() -> footer(none).equals("您还没有好友哦！"));
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        dart.invokeNative("com.lanraria.app/ContactView_2", "updateContactUI", "Event_Agree_Friend!{\"userId\":1001}", new TestSupport.Answer());
        TestSupport.waitFor(() -> footer(none).equals("1位联系人"));
        row(none, 2).performClick();
        // Index 1, because another call on this channel comes before the tap.
        MethodCall tap = dart.getDartCalls("com.lanraria.app/ContactView_2").get(1);
        assertEquals("jumpFriendPersonalInfoPage{uid=1001}", tap.method + tap.arguments);
    }

    @Test
    public void remarkWithExclamationMarkReachesContactView() {
        activity = TestSupport.login(1002, "token-1002", "Bob");
        PlatformView v = TestSupport.contactView(activity, 1002, "token-1002");
        // Dart hands friend events on to ContactView.
        activity.getFlutterEngine().getDartExecutor().listen("FriendEventChannelName", null, e -> dart("updateContactUI", e));
        // The remark itself contains '!', so the view must split the event string on the first '!'
        // only.
        EventBus.getDefault().post(new Event_Update_Backname("t", 1001, "Ally!"));
        assertEquals(List.of("Ally!", "Dave"), names(v));
    }

    @Test
    public void viewWithoutLoadedListTakesCallsAndTaps() throws Exception {
        activity = TestSupport.login(1002, "token-1002", "Bob");
        Map<String, Object> params = new HashMap<>();
        params.put("im_token_key", "expired");
        params.put("uid_key", 1002);
        // Created with the token "expired"; the later assertNull shows that no list is loaded for
        // it.
        PlatformView v = activity.getFlutterEngine().getPlatformViewsController().getRegistry().createView("com.lanraria.app/ContactView", 1, params);
        TestSupport.settle();
        // Search, refresh and reload on a view with no adapter must neither fail nor create an
        // adapter.
        dart("searchFriends", "Ali");
        dart("refreshFriendsList", null);
        dart("updateContactUI", "RequestFriendListEventType!event");
        TestSupport.settle();
        assertNull(list(v).getAdapter());

        // An agree event still builds a list, here from the single friend it adds.
        dart("updateContactUI", "Event_Agree_Friend!{\"userId\":1001}");
        TestSupport.waitFor(() -> footer(v).equals("1位联系人"));
        View alice = row(v, 2);
        alice.performClick();
        alice.findViewById(R.id.wish).performClick();
        // The tab icon call is 0 because no new_friend_id was stored in this test.
        assertEquals(List.of("updateFriendTabIcon0", "jumpFriendPersonalInfoPage{uid=1001}", "checkWishListIsOpen{uid=1001, friendName=Alice}"), dartCalls());
    }
}
