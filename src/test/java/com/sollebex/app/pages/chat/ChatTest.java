/*
 * Runs ChatActivity and the screens it opens under Robolectric, end to end. Each test logs a user
 * in with start() and connects peer IM clients with peer(). It then exchanges messages and checks
 * four places: the ObjectBox Msg box, the chat adapter's rows, EventBus sticky events and the
 * server's store. Delivery is asynchronous, so results are polled with waitFor. row() builds a
 * fresh adapter view on every call, so each call binds the data as it is at that moment. tearDown
 * stops every peer that peer() collected.
 */
package com.sollebex.app.pages.chat;

import static com.lanraria.app.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.TextureMapView;
import com.beetle.im.IMMessage;
import com.google.gson.Gson;
import com.kymjs.rxvolley.client.HttpCallback;
import com.lanraria.app.MainActivity;
import com.lanraria.app.R;
import com.lanraria.app.TestSupport;
import com.lanraria.app.TestSupport.Peer;
import com.sollebex.app.db.DataManager;
import com.sollebex.app.db.Msg;
import com.sollebex.app.db.Session;
import com.sollebex.app.im.FriendEvent;
import com.sollebex.app.im.MsgAckEvent;
import com.sollebex.app.im.MsgEvent;
import com.sollebex.app.im.MsgUtil;
import com.sollebex.app.im.SendMsgEvent;
import com.sollebex.app.pages.friends.AddUserInfoActivity;
import com.sollebex.app.pages.friends.FriendsAdapter1;
import com.sollebex.app.pages.friends.UserInfoActivity;
import com.sollebex.app.pages.location.ShowLocationActivity;
import com.sollebex.app.pages.select.SelectedShareActivity;
import com.sollebex.app.util.PreferenceUtil;
import com.sollebex.app.util.TimeUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import io.objectbox.Box;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Application context, used to build intents and to reach the cache directory and system
     * services.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by peer(), so tearDown can stop exactly the IM clients this test opened.
     */
    private final List<Peer> peers = new ArrayList<>();
    /**
     * Replaced before each test; tests read its store to check uploaded files.
     */
    private StandInServer server;
    /**
     * Set by start() and needed by tests that launch screens from the main activity, such as the
     * contact-share test.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test begins from whatever state TestSupport.fresh() sets
        // up.
        server = TestSupport.fresh();
    }

    @After
    public void tearDown() {
        // Stops each peer's IM client so that no connection opened by peer() outlives its test.
        for (Peer p : peers) {
            p.im.stop();
        }
    }

    @Test
    public void openChatListsThreadOldestFirstWithTimeHeaders() {
        start(1001, "Alice");
        Peer bob = peer(1002);
        // Seconds since the epoch, because bob.send takes its timestamp in seconds. The three
        // messages sit at now-7200, now-7100 and now.
        int now = (int) (System.currentTimeMillis() / 1000);
        bob.send(1001, json("text", "one", "uuid", uuid()), now - 7200);
        bob.send(1001, json("text", "two", "uuid", uuid()), now - 7100);
        bob.send(1001, json("text", "three", "uuid", uuid()), now);
        // Only start asserting once all three incoming messages are stored, or the adapter could
        // show a partial thread.
        waitFor(() -> box().count() == 3);
        // The same checks run twice, with the uid extra given as an int and as a long, so
        // ChatActivity must read either type.
        for (Intent intent : new Intent[]{chatIntent().putExtra("uid", 1002), chatIntent().putExtra("uid", 1002L)}) {
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
            assertEquals("Bob", ((TextView) chat.findViewById(R.id.title)).getText().toString());
            assertEquals(3, chat.adapter.getCount());
            String[] texts = {"one", "two", "three"};
            // Row 1 is only 100 s after row 0 and shows no time header. Row 2 is 7100 s after row
            // 1 and gets one. The first row always has a header.
            int[] headers = {View.VISIBLE, View.GONE, View.VISIBLE};
            for (int i = 0; i < 3; i++) {
                assertEquals(texts[i], text(row(chat, i), R.id.msg_text));
                assertEquals(headers[i], row(chat, i).findViewById(R.id.time).getVisibility());
            }
            // The header shows TimeUtil's format of the first message time in milliseconds. The
            // 1000L keeps the multiplication in long arithmetic, because seconds times 1000
            // overflows int.
            assertEquals(TimeUtil.getDateToString((now - 7200) * 1000L), text(row(chat, 0), R.id.time));
        }
    }

    @Test
    public void sendTextIsStoredAckedDeliveredAndMakesSession() throws Exception {
        start(1001, "Alice");
        Peer bob = peer(1002);
        ChatActivity chat = chat(1002);
        // With an empty input box a click sends nothing: no SendMsgEvent is posted and nothing is
        // stored.
        chat.findViewById(R.id.send).performClick();
        assertNull(EventBus.getDefault().getStickyEvent(SendMsgEvent.class));
        assertEquals(0, box().count());

        chat.et_msg.setText("hello");
        chat.findViewById(R.id.send).performClick();
        // The message is stored as soon as send is clicked, before any ack. That is why isSend is
        // still false here.
        Msg sent = box().getAll().get(0);
        String uuid = MsgUtil.getUuId(sent);
        assertFalse(sent.isSend());
        // The input box is cleared right after sending.
        assertEquals("", chat.et_msg.getText().toString());
        // isSend flips to true only after the ack arrives, and the sticky MsgAckEvent carries the
        // same uuid.
        waitFor(() -> box().get(sent.id).isSend());
        assertEquals(uuid, EventBus.getDefault().getStickyEvent(MsgAckEvent.class).getUuid());
        // Blocks until Bob's client receives the message with this uuid. Its content is a JSON
        // object whose "text" field holds the typed words.
        IMMessage got = bob.await(uuid);
        assertEquals(1001, got.sender);
        assertEquals("hello", new JSONObject(got.content).getString("text"));
        // Sending to Bob creates a session named from Bob's contact entry, with the status label
        // the test expects for a sent, unread message.
        Session session = MsgUtil.findSessionByUserId(1002);
        assertEquals("Bob", session.getName());
        assertEquals("[已发未读]", session.getMsg());

        // An incoming reply must appear in the open chat's adapter live, not only in the box.
        bob.send(1001, json("text", "hi Alice", "uuid", uuid()), 0);
        waitFor(() -> chat.adapter.getCount() == 2);
        assertEquals(2, box().count());
    }

    @Test
    public void sendPickedImageAndUploadAudio() throws Exception {
        start(1001, "Alice");
        Peer bob = peer(1002);
        ChatActivity chat = chat(1002);
        // Picking an image starts a GET_CONTENT chooser for a result; the test answers it itself.
        chat.findViewById(R.id.pick_img).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File png = new File(app.getCacheDir(), "picked.png");
        // A 6x4 PNG written to the cache gives the upload real bytes to compare later.
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor(() -> box().count() == 1);
        // The message only reaches the box after the upload, and its "image" field holds the URL
        // the server assigned.
        String url = new JSONObject(box().getAll().get(0).getContent()).getString("image");
        // The server's store holds the exact picked bytes under the URL's path.
        assertArrayEquals(Files.readAllBytes(png.toPath()), server.getStore().file(URI.create(url).getPath()));
        assertTrue(bob.await(MsgUtil.getUuId(box().getAll().get(0))).content.contains(url));

        // Bob echoes the same URL, so both an outgoing row and an incoming row carry the uploaded
        // picture.
        bob.send(1001, json("image", url, "uuid", uuid()), 0);
        waitFor(() -> chat.adapter.getCount() == 2);
        View mine = row(chat, 0);
        View theirs = row(chat, 1);
        // Row 0 is Alice's own message and shows the right-hand avatar; row 1 is Bob's and shows
        // the left-hand one.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.icon_right).getVisibility());
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.icon_left).getVisibility());
        // Image loading is asynchronous, so the test waits until both rows show the downloaded
        // bitmap.
        waitFor(() -> shown(mine) && shown(theirs));

        File audio = new File(app.getCacheDir(), "voice.amr");
        Files.write(audio.toPath(), new byte[]{1, 2, 3, 4, 5});
        // One-element array, because the anonymous callback can only write to an effectively final
        // local.
        String[] answer = new String[1];
        ChatPresenter.getInstance().uploadAudio(new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                answer[0] = t;
            }
        }, audio);
        waitFor(() -> answer[0] != null);
        // The upload reply is JSON, with the stored file's URL at data.url.
        String audioUrl = new JSONObject(answer[0]).getJSONObject("data").getString("url");
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, server.getStore().file(URI.create(audioUrl).getPath()));
    }

    @Test
    public void receivedMessageIsStoredOnceAndNotifiesInBackground() {
        start(1001, "Alice");
        Peer bob = peer(1002);
        // The same JSON body, same uuid included, is sent twice, so the duplicate must be dropped.
        String same = json("text", "twice", "uuid", uuid());
        bob.send(1001, same, 0);
        bob.send(1001, same, 0);
        bob.send(1001, json("text", "after", "uuid", uuid()), 0);
        // "after" is sent last, so once it is the sticky MsgEvent both earlier sends have been
        // handled.
        waitFor(() -> EventBus.getDefault().getStickyEvent(MsgEvent.class) != null
                && MsgUtil.getText(EventBus.getDefault().getStickyEvent(MsgEvent.class).msg).equals("after"));
        // Two rows: "twice" once and "after" once. The foreground app posts no notification.
        assertEquals(2, box().count());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // Marking the app's only process as cached makes it count as in the background for the
        // next message.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        bob.send(1001, json("text", "in background", "uuid", uuid()), 0);
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        // A message received in the background raises a notification with the expected title.
        assertEquals("新消息提醒", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        nm.cancelAll();
        // A false value under "notify_msg" plus the user id mutes notifications for user 1001.
        PreferenceUtil.commitBoolean("notify_msg1001", false);
        bob.send(1001, json("text", "muted", "uuid", uuid()), 0);
        // Four stored messages means the muted one arrived. The empty list shows it raised no
        // notification, because cancelAll cleared the earlier one.
        waitFor(() -> box().count() == 4);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void readReceiptsStartCountdownThenBurn() {
        start(1001, "Alice");
        Peer bob = peer(1002);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, chatIntent().putExtra("uid", 1002L)).setup();
        ChatActivity chat = controller.get();
        chat.et_msg.setText("burn me");
        chat.findViewById(R.id.send).performClick();
        Msg mine = box().getAll().get(0);
        String mineUuid = MsgUtil.getUuId(mine);
        bob.await(mineUuid);
        // A read receipt is a message whose "read" object names the msgid of the message that was
        // read.
        bob.send(1001, json("read", Map.of("msgid", mineUuid), "uuid", uuid()), 0);
        waitFor(() -> "[已发已读]".equals(label(1002)));
        // After the receipt the session label changes and the sticky ChatStatusEvent carries
        // status 7.
        assertEquals(7, EventBus.getDefault().getStickyEvent(ChatStatusEvent.class).getStatus());
        // The read field shows its label followed by one digit and a quote mark, so the countdown
        // has started.
        assertTrue(text(row(chat, 0), R.id.read).matches("已读 \\d\""));

        String theirsUuid = uuid();
        bob.send(1001, json("text", "read me", "uuid", theirsUuid), 0);
        // Waits for Bob to receive something tied to theirsUuid from Alice's side once the open
        // chat shows his message.
        bob.await(theirsUuid);
        waitFor(() -> "[已读消息]".equals(label(1002)));
        // Reading an incoming message sets status 4 and starts the countdown on that row too.
        assertEquals(4, EventBus.getDefault().getStickyEvent(ChatStatusEvent.class).getStatus());
        assertTrue(text(row(chat, 1), R.id.read).matches("已读 \\d\""));

        // Setting the stored countdown start for this uuid 11 s in the past makes it expired at
        // the next check.
        PreferenceUtil.commitLong(mineUuid, System.currentTimeMillis() - 11000);
        // Binding the row is what runs the expiry check here, so this call must come before the
        // box is asserted.
        row(chat, 0);
        assertEquals("发送消息已删除", box().get(mine.id).getContent());
        // Once burned, the row's time field shows the deleted-message text in place of a time.
        assertEquals("发送消息已删除", text(row(chat, 0), R.id.time));

        // With the chat destroyed, no row is bound, yet the incoming message still burns and its
        // session label changes.
        controller.pause().stop().destroy();
        PreferenceUtil.commitLong(theirsUuid, System.currentTimeMillis() - 11000);
        waitFor(() -> "[收到消息已删除]".equals(label(1002)));
        assertEquals("收到消息已删除", box().getAll().get(1).getContent());
    }

    @Test
    public void messageToNonFriendIsMarkedAndOffersVerificationAndResend() throws Exception {
        start(1001, "Alice");
        // No peer is connected for 1003, and Carol is not Alice's friend.
        ChatActivity chat = chat(1003);
        chat.et_msg.setText("hi Carol");
        chat.findViewById(R.id.send).performClick();
        Msg sent = box().getAll().get(0);
        String uuid = MsgUtil.getUuId(sent);
        // The server's rejection marks the message type 3 both in the box and in the adapter's
        // copy.
        waitFor(() -> box().get(sent.id).getMsg_type() == 3 && chat.adapter.getItem(0).getMsg_type() == 3);
        // The sticky FriendEvent names the rejected message and the user it was sent to.
        FriendEvent event = EventBus.getDefault().getStickyEvent(FriendEvent.class);
        assertEquals(uuid, event.msgid);
        assertEquals(1003, event.uid);
        // The session for 1003 is created asynchronously, so the test waits for it before checking
        // the name.
        waitFor(() -> MsgUtil.findSessionByUserId(1003) != null);
        assertEquals("Carol", MsgUtil.findSessionByUserId(1003).getName());

        View row = row(chat, 0);
        // A type 3 row shows the resend button and puts the verification prompt in its time field.
        assertEquals(View.VISIBLE, row.findViewById(R.id.resend).getVisibility());
        assertEquals("你不在对方的好友列表，发送朋友验证", text(row, R.id.time));
        // Tapping the prompt opens AddUserInfoActivity, whose "data" extra is JSON with the peer's
        // uid.
        row.findViewById(R.id.time).performClick();
        Intent verify = nextStarted(chat);
        assertEquals(AddUserInfoActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(1003, new JSONObject(verify.getStringExtra("data")).getLong("uid"));

        // Clearing the old sticky event means the wait below passes only on a new FriendEvent from
        // the resend.
        EventBus.getDefault().removeStickyEvent(FriendEvent.class);
        row.findViewById(R.id.resend).performClick();
        assertEquals("消息正在重发", ShadowToast.getTextOfLatestToast());
        waitFor(() -> EventBus.getDefault().getStickyEvent(FriendEvent.class) != null);
        // The resend reuses the original uuid, not a new one.
        assertEquals(uuid, EventBus.getDefault().getStickyEvent(FriendEvent.class).msgid);
    }

    @Test
    public void rowsOpenTextContactsCardsMapAndPlayAudio() throws Exception {
        start(1001, "Alice");
        Peer bob = peer(1002);
        String audioUrl = "https://im-api.example/audios/voice.amr";
        // Registers the audio URL with ShadowMediaPlayer with a 3000 ms duration, so playback can
        // prepare that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioUrl), new ShadowMediaPlayer.MediaInfo(3000, 0));
        String[] ids = {uuid(), uuid(), uuid(), uuid(), uuid()};
        bob.send(1001, json("text", "look here", "uuid", ids[0]), 0);
        // Two contact cards: one for Bob, who is Alice's contact, and one for 1004, who is not.
        bob.send(1001, json("friend_share", Map.of("uid", 1002, "nick_name", "Bob", "avatar", ""), "uuid", ids[1]), 0);
        bob.send(1001, json("friend_share", Map.of("uid", 1004, "nick_name", "Dave", "avatar", ""), "uuid", ids[2]), 0);
        bob.send(1001, json("location_share", Map.of("latitude", 31.23, "longitude", 121.47), "uuid", ids[3]), 0);
        bob.send(1001, json("audio", Map.of("url", audioUrl, "duration", 3), "uuid", ids[4]), 0);
        waitFor(() -> box().count() == 5);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, chatIntent().putExtra("uid", 1002L)).setup();
        ChatActivity chat = controller.get();
        // Opening the chat makes Bob receive something tied to each of the first four ids.
        for (int i = 0; i < 4; i++) {
            bob.await(ids[i]);
        }
        // The audio message's id does not reach Bob on opening; it does only after playback
        // starts.
        assertNull(bob.find(ids[4]));

        TextView text = row(chat, 0).findViewById(R.id.msg_text);
        // Two clicks on the text open PopMsgActivity with the full text in "data".
        text.performClick();
        text.performClick();
        Intent pop = nextStarted(chat);
        assertEquals("look here", pop.getStringExtra("data"));
        PopMsgActivity popped = Robolectric.buildActivity(PopMsgActivity.class, pop).setup().get();
        // Tapping the pop-up's container closes it.
        popped.findViewById(R.id.container).performClick();
        assertTrue(popped.isFinishing());
        // The incoming row's avatar opens a profile whose "data" JSON holds the sender's uid.
        row(chat, 0).findViewById(R.id.icon_left).performClick();
        assertEquals(1002, new JSONObject(nextStarted(chat).getStringExtra("data")).getLong("uid"));

        // The card for a contact opens UserInfoActivity; the card for a stranger opens
        // AddUserInfoActivity with that stranger's uid.
        row(chat, 1).findViewById(R.id.userinfo).performClick();
        Intent contact = nextStarted(chat);
        assertEquals(UserInfoActivity.class.getName(), contact.getComponent().getClassName());
        row(chat, 2).findViewById(R.id.userinfo).performClick();
        Intent stranger = nextStarted(chat);
        assertEquals(AddUserInfoActivity.class.getName(), stranger.getComponent().getClassName());
        assertEquals(1004, new JSONObject(stranger.getStringExtra("data")).getLong("uid"));

        View location = row(chat, 3);
        assertEquals(View.VISIBLE, location.findViewById(R.id.map).getVisibility());
        location.findViewById(R.id.mapc).performClick();
        Intent map = nextStarted(chat);
        assertEquals(ShowLocationActivity.class.getName(), map.getComponent().getClassName());
        ShowLocationActivity shown = Robolectric.buildActivity(ShowLocationActivity.class, map).setup().get();
        ViewGroup mapView = shown.findViewById(R.id.map);
        // Walks three levels of first children inside the map view to the TextView that shows the
        // centre and zoom in this environment.
        TextView centre = (TextView) ((ViewGroup) ((ViewGroup) mapView.getChildAt(0)).getChildAt(0)).getChildAt(0);
        // The location message's coordinates reach ShowLocationActivity, printed to six decimals
        // with zoom 18.
        assertEquals("31.230000, 121.470000  zoom 18", centre.getText().toString());

        View audio = row(chat, 4).findViewById(R.id.msg_audio);
        // The first click plays the audio URL through the static audioUtil; a second click on the
        // same row stops it.
        audio.performClick();
        assertTrue(ChatActivity.audioUtil.isPlaying());
        assertEquals(audioUrl, ChatActivity.audioUtil.playingFile);
        bob.await(ids[4]);
        audio.performClick();
        assertFalse(ChatActivity.audioUtil.isPlaying());

        int[] life = new int[2]; // map views' onCreate and onDestroy calls
        // A cloned inflater with a factory that builds counting TextureMapViews. Every other view
        // name returns null and inflates as usual.
        chat.adapter.inflater = LayoutInflater.from(app).cloneInContext(chat);
        chat.adapter.inflater.setFactory((name, context, attrs) -> !name.equals(TextureMapView.class.getName()) ? null
                : new TextureMapView(context, attrs) {
                    @Override
                    public void onCreate(Bundle state) {
                        life[0]++;
                    }

                    @Override
                    public void onDestroy() {
                        life[1]++;
                    }
                });
        // Advances the main looper 3 s. After that more than one map view must have been created
        // through the new inflater.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(life[0] > 1);
        controller.pause().stop().destroy();
        // Destroying the activity must call onDestroy once for every map view onCreate was called
        // on.
        assertEquals(life[0], life[1]);
    }

    @Test
    public void shareContactSendsCardToEachCheckedFriend() throws Exception {
        start(1002, "Bob");
        Peer alice = peer(1001);
        Peer dave = peer(1004);
        // Opens the share picker for contact 1004's card from the main activity.
        SelectedShareActivity.open(main, 1004);
        SelectedShareActivity share = Robolectric.buildActivity(SelectedShareActivity.class, nextStarted(main)).setup().get();
        ListView list = share.findViewById(R.id.listview);
        FriendsAdapter1 friends = (FriendsAdapter1) list.getAdapter();
        RecyclerView strip = share.findViewById(R.id.selected_list);
        TextView send = share.findViewById(R.id.send);
        // Selecting each friend should raise the send button's count and the selected strip by
        // one.
        long[] picks = {1001, 1004};
        for (int n = 0; n < picks.length; n++) {
            for (int i = 0; i < friends.getCount(); i++) {
                // getItem can be null for some positions, so those are skipped before matching a
                // uid.
                if (friends.getItem(i) != null && friends.getItem(i).getUid() == picks[n]) {
                    friends.getView(i, null, list).performClick();
                }
            }
            assertEquals("发送 (" + (n + 1) + ") ", send.getText().toString());
            assertEquals(n + 1, strip.getAdapter().getItemCount());
        }
        send.performClick();
        // Every checked friend receives a friend_share message with the card's uid and nick name,
        // Dave included.
        for (Peer p : new Peer[]{alice, dave}) {
            JSONObject card = new JSONObject(p.await("friend_share").content).getJSONObject("friend_share");
            assertEquals(1004, card.getLong("uid"));
            assertEquals("Dave", card.getString("nick_name"));
        }
        // The picker closes after sending.
        assertTrue(share.isFinishing());
    }

    private void start(int uid, String nick) {
        // Tokens follow the "token-" plus uid pattern, which peer() and the server calls reuse.
        main = TestSupport.login(uid, "token-" + uid, nick);
        TestSupport.contactView(main, uid, "token-" + uid);
    }

    private Peer peer(long uid) {
        // Each peer is connected before it is returned and recorded for tearDown.
        Peer p = new Peer(uid, "token-" + uid).connected();
        peers.add(p);
        return p;
    }

    private Intent chatIntent() {
        return new Intent(app, ChatActivity.class);
    }

    private ChatActivity chat(long uid) {
        // Passes the uid as a long extra; openChatListsThreadOldestFirstWithTimeHeaders also
        // covers the int form.
        return Robolectric.buildActivity(ChatActivity.class, chatIntent().putExtra("uid", uid)).setup().get();
    }

    private static Box<Msg> box() {
        return DataManager.getInstance().getMsgBox();
    }

    private static View row(ChatActivity chat, int i) {
        // A null convertView forces a new view, so the row always reflects the adapter's current
        // data and binding side effects.
        return chat.adapter.getView(i, null, chat.listview);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String label(long uid) {
        // Reads MainActivity's static session list; returns null when the user has no session yet.
        for (Session s : MainActivity.sessions) {
            if (s.getUid() == uid) {
                return s.getMsg();
            }
        }
        return null;
    }

    /** True once Glide has put the downloaded picture (not the error avatar) into the row. */
    private static boolean shown(View row) {
        ImageView img = row.findViewById(R.id.img);
        return img.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) img.getDrawable()).getBitmap()).getCreatedFromResId() != R.drawable.ava;
    }

    private static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // Polls, because activities may start asynchronously. Each getNextStartedActivity call
        // consumes the intent it returns.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String uuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Takes alternating keys and values. LinkedHashMap keeps insertion order in the JSON, and Map
     * values become nested objects. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static String json(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new Gson().toJson(map);
    }
}
