/*
 * Checks the native session list that Flutter opens as the "com.lanraria.app/SessionView" platform
 * view. The list shows only the logged-in user's sessions. Tapping a row opens a chat and marks
 * that row read. The view also follows the updates and notice texts that Dart pushes over CHANNEL,
 * and calls back to Dart when the notice bar is tapped. Each test logs in through TestSupport,
 * seeds the session box or posts an event, then creates the view and reads the rows back through
 * rows(), so a whole list is compared as one string.
 */
package com.lanraria.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sollebex.app.db.DataManager;
import com.sollebex.app.db.Session;
import com.sollebex.app.db.Session_;
import com.sollebex.app.event.user.Event_Update_Backname;
import com.sollebex.app.pages.chat.ChatActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformView;

@RunWith(RobolectricTestRunner.class)
public class SessionViewTest {
    /**
     * The method channel the tests drive as Dart would, both to push updates into the view and to
     * read the calls the view makes back to Dart.
     */
    private static final String CHANNEL = "com.lanraria.app/SessionView_2";

    @Before
    public void setUp() throws Exception {
        // Clears the session and message boxes and static state, so no session left by an earlier
        // test shows up in the list.
        TestSupport.fresh();
    }

    /**
     * belong is the owning user and uid the other party. The first test lists only sessions whose
     * belong is the logged-in uid 1001, so this helper sets both fields on top of the uid and
     * label from MainActivityTest.session.
     */
    static Session session(long belong, long uid, String name, String label) {
        Session s = MainActivityTest.session(uid, label);
        s.setBelong(belong);
        s.setName(name);
        return s;
    }

    /** Each row as "name label colour" (the colour of the label's one span). */
    static String rows(MainActivity a, ListView list) {
        // Parallel arrays: index c pairs a colour resource with the word written for it, so a span
        // in color_send_read adds " sent-read".
        int[] colours = {R.color.color_rec_unknow, R.color.color_rec_read, R.color.color_send_read, R.color.color_new_friend};
        String[] names = {"unread", "read", "sent-read", "new"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView inflates a fresh row each time, so every call reflects
            // the adapter's current data rather than a reused view.
            View row = list.getAdapter().getView(i, null, list);
            CharSequence label = ((TextView) row.findViewById(R.id.msg)).getText();
            sb.append(((TextView) row.findViewById(R.id.username)).getText()).append(' ').append(label);
            // Each span's colour is compared against all four resources and only matches append a
            // word. For example, the Bob row with an unread-coloured span gives "Bob [未读消息]
            // unread;", while a label with no span or an unknown colour adds nothing after the
            // text.
            for (ForegroundColorSpan span : ((Spanned) label).getSpans(0, label.length(), ForegroundColorSpan.class)) {
                for (int c = 0; c < colours.length; c++) {
                    sb.append(span.getForegroundColor() == a.getColor(colours[c]) ? " " + names[c] : "");
                }
            }
            sb.append(';');
        }
        return sb.toString();
    }

    @Test
    public void listsSessionsOpensChatAndFollowsDart() {
        MainActivity a = TestSupport.login(1001, "token-1001", "Alice");
        // Of the three sessions, the middle one belongs to user 1002, so only Bob and the first
        // Dave may appear. They are expected in the order they were put.
        DataManager.getInstance().getSessionBox().put(List.of(session(1001, 1002, "Bob", "[未读消息]"),
                session(1002, 1004, "Dave", "[已读消息]"), session(1001, 1004, "Dave", "[新好友]")));
        PlatformView v = a.getFlutterEngine().getPlatformViewsController().getRegistry().createView("com.lanraria.app/SessionView", 2, new HashMap<>());
        ListView list = v.getView().findViewById(R.id.listview);
        assertEquals("Bob [未读消息] unread;Dave [新好友] new;", rows(a, list));

        // Clicks position 1, the Dave row for uid 1004. The expected results are a ChatActivity
        // start carrying uid 1004, the row's span changing from the new colour to the read colour,
        // and the stored text rewritten.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName() + " 1004", chat.getComponent().getClassName() + " " + chat.getLongExtra("uid", 0));
        assertEquals("Bob [未读消息] unread;Dave [新好友] read;", rows(a, list));
        // Both uid and belong are matched because two Dave sessions with uid 1004 exist, one per
        // owner, and only user 1001's copy should change.
        assertEquals("新好友已读", DataManager.getInstance().getSessionBox().query().equal(Session_.uid, 1004).equal(Session_.belong, 1001).build().findFirst().getMsg());

        DartExecutor dart = a.getFlutterEngine().getDartExecutor();
        String json = new Gson().toJson(List.of(session(1001, 1003, "Carol", "[已发已读]")));
        // The argument is the prefix, a '!', then a JSON list. The expected rows show the list
        // replaces everything, leaving Carol alone.
        dart.invokeNative(CHANNEL, "updateSessionUI", "RefreshSessionAdapterType!" + json, new TestSupport.Answer());
        assertEquals("Carol [已发已读] sent-read;", rows(a, list));

        TextView notice = v.getView().findViewById(R.id.tv_content);
        // A non-empty text shows the notice bar with that text; an empty string hides it entirely
        // (GONE, not INVISIBLE).
        dart.invokeNative(CHANNEL, "refreshNotify", "3条新通知", new TestSupport.Answer());
        assertEquals(View.VISIBLE + " 3条新通知", notice.getVisibility() + " " + notice.getText());
        dart.invokeNative(CHANNEL, "refreshNotify", "", new TestSupport.Answer());
        assertEquals(View.GONE, notice.getVisibility());
        // Tapping the notice area makes the view call Dart's goToNotify with the logged-in uid
        // 1001 as its argument, which getDartCalls records.
        v.getView().findViewById(R.id.rl_notify).performClick();
        assertEquals("goToNotify 1001", dart.getDartCalls(CHANNEL).get(0).method + " " + dart.getDartCalls(CHANNEL).get(0).arguments);
    }

    /**
     * The new name contains '!', the same character that ends the prefix in the updateSessionUI
     * argument, and the expected row "Bob!" shows the name comes through whole.
     */
    @Test
    public void sessionRefreshKeepsTextWithExclamationMark() {
        MainActivity a = TestSupport.login(1001, "token-1001", "Alice");
        DataManager.getInstance().getSessionBox().put(session(1001, 1002, "Bob", "[未读消息]"));
        a.getSessions();
        PlatformView v = a.getFlutterEngine().getPlatformViewsController().getRegistry().createView("com.lanraria.app/SessionView", 2, new HashMap<>());
        DartExecutor dart = a.getFlutterEngine().getDartExecutor();
        // Dart hands session refreshes on to SessionView.
        dart.listen("EventChannelName", null, e -> dart.invokeNative(CHANNEL, "updateSessionUI", e, new TestSupport.Answer()));
        // Posts a rename of uid 1002 to "Bob!" on the default EventBus; the app's reaction reaches
        // the list only through the Dart listener above.
        EventBus.getDefault().post(new Event_Update_Backname("t", 1002, "Bob!"));
        assertEquals("Bob! [未读消息] unread;", rows(a, v.getView().findViewById(R.id.listview)));
    }
}
