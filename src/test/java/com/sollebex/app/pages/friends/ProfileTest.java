/*
 * Robolectric tests that drive the friend profile screens for user 1001 against a StandInServer
 * that is rebuilt for every test. Each test first runs aliceHearsFromBob, which logs Alice in,
 * hosts her contacts list, connects Bob as a live peer and has him send a message so that a
 * session with him exists. Each screen is built by Robolectric from the Intent that the previous
 * screen started, so extras pass along the same path as in the app. Results are checked in several
 * places: the server store, EventBus sticky events, MainActivity.sessions, the contacts adapter
 * and footer, and the local database. tearDown stops Bob's IM connection.
 */
package com.sollebex.app.pages.friends;

import static com.lanraria.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lanraria.app.Event.RequestFriendListEvent;
import com.lanraria.app.MainActivity;
import com.lanraria.app.R;
import com.lanraria.app.TestSupport;
import com.lanraria.app.TestSupport.Peer;
import com.sollebex.app.base.Datas;
import com.sollebex.app.db.DataManager;
import com.sollebex.app.db.Msg_;
import com.sollebex.app.event.user.Event_Update_Backname;
import com.sollebex.app.pages.friends.del.DelActivity;
import com.sollebex.app.pages.friends.del.FeedbackActivity;
import com.sollebex.app.pages.friends.edit.EditFriendInfoActivity;
import com.sollebex.app.pages.friends.watch.WatchInfoActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Assigned in setUp for each test, and used to read back what the app sent to the server.
     */
    StandInServer server;
    /**
     * Set only by aliceHearsFromBob, so it stays null in any test that skips that helper.
     */
    Peer bob;
    /**
     * Kept after login so that later assertions can read its adapter and footer once other screens
     * have changed the data behind them.
     */
    FriendsFragment contacts;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.fresh();
    }

    @After
    public void tearDown() {
        // The null check covers tests that never connected Bob.
        if (bob != null) {
            bob.im.stop();
        }
    }

    /** Alice's contacts are shown, and Bob's message has given her a session with him. */
    void aliceHearsFromBob() {
        TestSupport.login(1001, "token-1001", "Alice");
        contacts = FriendsTest.host();
        // The contacts must finish loading before Bob connects, or his message could arrive before
        // the list exists.
        waitFor(() -> contacts.adapter != null);
        bob = new Peer(1002, "token-1002").connected();
        bob.send(1001, "{\"text\":\"hi\",\"uuid\":\"bob-1\"}", 0);
        // The session is matched by uid 1002 and the name Bob, and remarkIsEditedAndFollowed later
        // expects that same session to be renamed.
        waitFor(() -> MainActivity.sessions.stream().anyMatch(s -> s.getUid() == 1002 && s.getName().equals("Bob")));
    }

    @Test
    public void remarkIsEditedAndFollowed() {
        aliceHearsFromBob();
        // The uid extra is passed as a long (1002L), and WatchInfoActivity loads the profile for
        // it.
        ActivityController<WatchInfoActivity> watching = Robolectric.buildActivity(WatchInfoActivity.class,
                new Intent().putExtra("uid", 1002L)).setup();
        View watch = watching.get().getWindow().getDecorView();
        // The profile fields are filled in asynchronously, so the test waits for the name before
        // it reads sex and phone.
        waitFor(() -> FriendsTest.text(watch, R.id.tv_username).equals("Bob"));
        assertEquals("男", FriendsTest.text(watch, R.id.tv_sex));
        assertEquals("13800001002", FriendsTest.text(watch, R.id.tv_phone));
        watch.findViewById(R.id.btn_edit).performClick();
        // FriendsTest.started returns the Intent that the edit click started, so the edit screen
        // gets the same extras the watch screen supplied.
        EditFriendInfoActivity edit = Robolectric.buildActivity(EditFriendInfoActivity.class,
                FriendsTest.started(watching.get(), EditFriendInfoActivity.class)).setup().get();
        EditText name = edit.findViewById(R.id.et_username);
        waitFor(() -> name.getText().toString().equals("Bob"));
        // A name of a single space is rejected like an empty one: a toast is shown and the screen
        // stays open.
        name.setText(" ");
        edit.findViewById(R.id.btn_save).performClick();
        assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());

        name.setText("老鲍");
        ((EditText) edit.findViewById(R.id.et_remark)).setText("同事");
        // Choosing radiobutton1 is what makes the server later report sex=2.
        edit.findViewById(R.id.radiobutton1).performClick();
        edit.findViewById(R.id.et_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so (2000, 0, 2) is 2 January 2000, which is shown as
        // "2000-01-02".
        picker.updateDate(2000, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the date-set callback before the field is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("2000-01-02", ((EditText) edit.findViewById(R.id.et_birthday)).getText().toString());
        edit.findViewById(R.id.btn_save).performClick();
        // Saving goes through the server, and the activity finishes only after the reply arrives.
        waitFor(edit::isFinishing);

        Map<String, Object> info = server.getStore().call("/api/v1/friend/info.json", Map.of("uid", "1001", "peer_uid", "1002"), "token-1001");
        // The server's info map is checked through its toString form, and the absence of
        // "birth_day=0," shows that a non-zero birthday was stored.
        assertTrue(info.toString(), info.toString().contains("mark_name=老鲍") && info.toString().contains("sex=2")
                && info.toString().contains("mark_content=同事") && !info.toString().contains("birth_day=0,"));
        // The save must reach every place that shows Bob's name: a sticky friend-list refresh
        // request, a sticky rename event, the session list, the contacts row and the cached
        // contacts.
        assertNotNull(EventBus.getDefault().getStickyEvent(RequestFriendListEvent.class));
        assertEquals("老鲍", EventBus.getDefault().getStickyEvent(Event_Update_Backname.class).backname);
        assertTrue(MainActivity.sessions.stream().anyMatch(s -> s.getUid() == 1002 && s.getName().equals("老鲍")));
        // Position 1 of the contacts adapter is Bob's row here.
        assertEquals("老鲍", FriendsTest.text(contacts.adapter.getView(1, null, contacts.listview), R.id.username));
        assertEquals("老鲍", Datas.contacts.getData().get(0).getMark_name());
        // Pausing and resuming the watch screen makes it reload, which is when the new remark
        // appears.
        watching.pause().resume();
        waitFor(() -> FriendsTest.text(watch, R.id.tv_username).equals("老鲍"));
    }

    @Test
    public void deleteRemovesContactHistoryAndSession() {
        aliceHearsFromBob();
        // UserInfoActivity receives the friend as a JSON string in the "data" extra, here with an
        // empty mark_name.
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent().putExtra("data", "{\"uid\":1002,\"nick_name\":\"Bob\",\"mark_name\":\"\",\"avatar\":\"\"}")).setup().get();
        profile.findViewById(R.id.del).performClick();
        DelActivity del = Robolectric.buildActivity(DelActivity.class, FriendsTest.started(profile, DelActivity.class)).setup().get();

        del.findViewById(R.id.feedback).performClick();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, FriendsTest.started(del, FeedbackActivity.class)).setup().get();
        EditText content = feedback.findViewById(R.id.username);
        content.setText("Bob spams me");
        // An expired token makes the feedback upload fail, so the error toast appears and the
        // screen stays open. The real token is then put back and the same text is sent again.
        Datas.getUserInfo().getData().setToken("expired");
        // Feedback is sent by the keyboard's send action on the text field, not by a button.
        content.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> "意见返回失败！请稍后重试！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(feedback.isFinishing());
        Datas.getUserInfo().getData().setToken("token-1001");
        content.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(feedback::isFinishing);
        assertTrue(server.getStore().feedback.contains("Bob spams me"));

        del.findViewById(R.id.del).performClick();
        // Deleting asks for confirmation first, and the friend is removed only after the dialog's
        // ok button is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(del::isFinishing);
        assertEquals("删除好友成功！", ShadowToast.getTextOfLatestToast());
        assertFalse(server.getStore().areFriends(1001L, 1002L));
        // This counts messages in the local box where Bob is either sender or receiver, so zero
        // means the whole chat history with him was deleted.
        assertEquals(0, DataManager.getInstance().getMsgBox().query().equal(Msg_.sender, 1002).or().equal(Msg_.receiver, 1002).build().count());
        assertTrue(MainActivity.sessions.stream().noneMatch(s -> s.getUid() == 1002));
        // The footer counts the remaining contacts, and Bob was the only one.
        assertEquals("0位联系人", contacts.footer.getText().toString());
        assertTrue(profile.isFinishing());
    }
}
