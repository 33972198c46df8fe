/*
 * Robolectric tests for the settings area: the settings fragment, renaming, avatar upload, QR
 * cards, notification switches, the about and delete-account flow, sharing, and the web screens.
 * setUp gives each test a fresh StandInServer and empties FileProvider's static path cache.
 * login() signs Alice in through MainActivity's login_channel with a phone number and avatar, as
 * Flutter would. Screens are hosted or built with Robolectric, started Intents are read from
 * shadows, and results are checked in the server store, Datas, EventBus sticky events, toasts,
 * notifications and stopped services. The shown and decode helpers check Glide loads and read QR
 * bitmaps with ZXing.
 */
package com.sollebex.app.pages.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.request.Request;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanraria.app.MainActivity;
import com.lanraria.app.R;
import com.lanraria.app.TestSupport;
import com.sollebex.app.base.Datas;
import com.sollebex.app.event.user.Event_Update_Avatar;
import com.sollebex.app.event.user.Event_Update_Username;
import com.sollebex.app.im.MsgService;
import com.sollebex.app.login.TelActivity;
import com.sollebex.app.pages.friends.del.FeedbackActivity;
import com.sollebex.app.pages.setting.del.DelUserActivity;
import com.sollebex.app.pages.web.KefuWebActivity;
import com.sollebex.app.pages.web.WebActivity;
import com.sollebex.app.util.NotificationUtil;
import com.sollebex.app.util.PreferenceUtil;
import com.sollebex.app.util.QiNiuUtil;
import com.yanzhenjie.permission.bridge.BridgeActivity;
import com.yanzhenjie.permission.bridge.BridgeService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The avatar sent at login, which shown() later expects Glide to have loaded into the settings
     * icon.
     */
    private static final String AVATAR = "https://imapi.example/avatar/1001.png";
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.fresh();
        app = RuntimeEnvironment.getApplication();
        // sCache is a private static field of FileProvider. Reflection opens it so the map can be
        // emptied before each test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear(); // kept from an earlier test's directories
    }

    /** Alice logs in through login_channel with her phone and avatar, as the Dart side does. */
    private void login() {
        // A fresh MainActivity is built so that its Flutter engine receives the IM_Login call.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, Object> args = TestSupport.loginArgs(1001, "token-1001", "Alice");
        args.put("phone_key", "13800001001");
        args.put("avatar_key", AVATAR);
        // invokeNative plays the Flutter side calling native code, and the Answer receives the
        // reply.
        main.getFlutterEngine().getDartExecutor().invokeNative("login_channel", "IM_Login", args, new TestSupport.Answer());
    }

    private static SettingFragment hosted(FragmentActivity host) {
        SettingFragment fragment = new SettingFragment();
        // commitNow attaches the fragment synchronously, so getView() returns a view as soon as
        // this helper returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String opened(Activity from) {
        // getNextStartedActivity removes the Intent it returns, so repeated calls walk through the
        // activities in the order they were started.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static void okInLatestDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
    }

    /** Waits until Glide has shown model in the view. */
    private static void shown(View view, Object model) {
        TestSupport.waitFor(() -> {
            // Glide keeps its Request as a view tag under glide_custom_view_target_tag. A load
            // counts as shown once that request is complete and its string form contains "[model="
            // followed by the expected model and a comma.
            Request r = (Request) view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
            return r != null && r.isComplete() && r.toString().contains("[model=" + model + ",");
        });
    }

    private static String decode(View image) throws Exception {
        // This assumes the ImageView holds a BitmapDrawable.
        Bitmap b = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
        // One int per pixel, read row by row with the bitmap width as stride.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // If no QR code is found, QRCodeReader throws and the test fails.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    @Test
    public void settingFragmentShowsProfileOpensScreensAndLogsOut() {
        login();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        View v = hosted(host).getView();
        // vv1 shows the app version name.
        assertEquals("1.0.0", text(v, R.id.vv1));
        assertEquals("Alice", text(v, R.id.username));
        assertEquals("Alice", text(v, R.id.username1));
        assertEquals("用户 ID ：1001", text(v, R.id.tel));
        assertEquals("13800001001", text(v, R.id.tel1));
        shown(v.findViewById(R.id.icon_img), AVATAR);
        // The two arrays run in parallel: clicking ids[i] must start screens[i].
        int[] ids = {R.id.username, R.id.qrcode, R.id.set, R.id.about, R.id.share};
        Class<?>[] screens = {ChangeUsernameActivity.class, QrCodeActivity.class, SetActivity.class, AboutActivity.class, ShareActivity.class};
        for (int i = 0; i < ids.length; i++) {
            v.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), opened(host));
        }
        v.findViewById(R.id.logout).performClick();
        assertEquals("确定要退出登录吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
        okInLatestDialog();
        assertNull(Datas.getUserInfo());
        // Logging out clears the user in Datas and also stops MsgService.
        assertEquals(MsgService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void renameReachesServerStoreAndBothProfileScreens() {
        login();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SettingFragment fragment = hosted(host);
        // The Intent the click starts is kept so the rename result can be delivered back to the
        // host through it.
        fragment.getView().findViewById(R.id.username1).performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        ChangeUsernameActivity change = Robolectric.buildActivity(ChangeUsernameActivity.class, open).setup().get();
        ((EditText) change.findViewById(R.id.username)).setText("Alicia");
        change.findViewById(R.id.ok).performClick();
        TestSupport.waitFor(change::isFinishing);
        assertEquals("Alicia", server.getStore().user(1001).nick_name);
        // Clearing the cache makes getUserInfo reload, which shows the new name was also stored
        // locally.
        Datas.userInfo = null;
        assertEquals("Alicia", Datas.getUserInfo().getData().getNick_name());
        // Result code 100 carries the new name back. Passing it to the host updates the fragment's
        // username field.
        assertEquals(100, shadowOf(change).getResultCode());
        shadowOf(host).receiveResult(open, 100, shadowOf(change).getResultIntent());
        assertEquals("Alicia", text(fragment.getView(), R.id.username));
        // The sticky rename event's TAG names the screen that posted it.
        assertEquals("SettingFragment", EventBus.getDefault().getStickyEvent(Event_Update_Username.class).TAG);

        SelfUserInfoActivity self = Robolectric.buildActivity(SelfUserInfoActivity.class).setup().get();
        assertEquals("Alicia", text(self.getWindow().getDecorView(), R.id.username));
        assertEquals("1001", text(self.getWindow().getDecorView(), R.id.uid1));
        self.findViewById(R.id.username).performClick();
        Intent again = shadowOf(self).getNextStartedActivity();
        assertEquals(ChangeUsernameActivity.class.getName(), again.getComponent().getClassName());
        // The result carries the name in the "username" extra. The fragment's username1 field
        // follows through the rename event, not through this result.
        shadowOf(self).receiveResult(again, 100, new Intent().putExtra("username", "Ally"));
        assertEquals("Ally", text(self.getWindow().getDecorView(), R.id.username));
        assertEquals("Ally", text(fragment.getView(), R.id.username1));
        assertEquals("SelfUserInfoActivity", EventBus.getDefault().getStickyEvent(Event_Update_Username.class).TAG);
        host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // Removing the fragment also unregisters it from EventBus.
        assertFalse(EventBus.getDefault().isRegistered(fragment));

        // With an expired token, saving a name logs the user out and opens TelActivity.
        Datas.getUserInfo().getData().setToken("expired");
        ChangeUsernameActivity expired = Robolectric.buildActivity(ChangeUsernameActivity.class).setup().get();
        expired.findViewById(R.id.ok).performClick();
        TestSupport.waitFor(expired::isFinishing);
        assertNull(Datas.getUserInfo());
        assertEquals(TelActivity.class.getName(), opened(expired));
    }

    @Test
    public void pickedAvatarIsUploadedStoredAndShownAndDenialToasts() throws Exception {
        login();
        // Permissions are granted up front, so the icon click goes straight to the content picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        View icon = hosted(host).getView().findViewById(R.id.icon_img);
        icon.performClick();
        // The picker starts asynchronously. peek waits without removing the Intent, and get then
        // takes it.
        TestSupport.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent pick = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A bundled PNG is written to the cache and exposed through the app's FileProvider
        // authority, so the picked result is a content Uri like one a real picker returns.
        File picked = new File(app.getCacheDir(), "pick.png");
        byte[] png = app.getResources().openRawResource(R.drawable.ava).readAllBytes();
        Files.write(picked.toPath(), png);
        Uri uri = FileProvider.getUriForFile(app, "com.sollebex.app.fileprovider", picked);
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The upload runs in the background and ends by posting the sticky avatar event.
        TestSupport.waitFor(() -> EventBus.getDefault().getStickyEvent(Event_Update_Avatar.class) != null);
        Event_Update_Avatar event = EventBus.getDefault().getStickyEvent(Event_Update_Avatar.class);
        assertEquals("SettingFragment", event.TAG);
        assertTrue(event.url.endsWith(".png"));
        assertEquals(server.getStore().user(1001).avatar, event.url);
        // The stored file is looked up by the path part of the returned URL and must equal the
        // picked bytes exactly.
        assertArrayEquals(png, server.getStore().file(URI.create(event.url).getPath()));
        Datas.userInfo = null;
        assertEquals(event.url, Datas.getUserInfo().getData().getAvatar());
        // The settings icon shows the local Uri, while the profile screen loads the uploaded URL.
        shown(icon, uri);
        SelfUserInfoActivity self = Robolectric.buildActivity(SelfUserInfoActivity.class).setup().get();
        shown(self.findViewById(R.id.icon), event.url);
        // This getToken overload takes raw bytes, and its upload is stored under /u_1001.
        QiNiuUtil.getInstance().getToken(png, app);
        TestSupport.waitFor(() -> server.getStore().file("/u_1001") != null);
        // A missing file ends in the 上传头像失败！ toast, and the avatar URL stays unchanged.
        QiNiuUtil.getInstance().getToken("SelfUserInfoActivity", new File(app.getCacheDir(), "gone.png"), "gone.png", app);
        TestSupport.waitFor(() -> "上传头像失败！".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.settle();
        assertEquals(event.url, server.getStore().user(1001).avatar);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // Background exceptions are caught here instead of crashing, so that an upload after
        // cancel() can be shown to throw nothing.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        int toasts = ShadowToast.shownToastCount();
        try {
            QiNiuUtil.getInstance().cancel();
            QiNiuUtil.getInstance().getToken("SelfUserInfoActivity", picked, "cancelled.png", app);
            // This waits for either an exception or a new toast, then settles. The assertions that
            // follow require no exception, no stored file and an unchanged avatar.
            TestSupport.waitFor(() -> !thrown.isEmpty() || ShadowToast.shownToastCount() > toasts);
            TestSupport.settle();
            assertEquals("[]", thrown.toString());
            assertNull(server.getStore().file("/cancelled.png"));
            assertEquals(event.url, server.getStore().user(1001).avatar);
            assertEquals(event.url, Datas.getUserInfo().getData().getAvatar());
        } finally {
            // Restores the previous handler even if an assertion failed.
            Thread.setDefaultUncaughtExceptionHandler(handler);
            Field instance = QiNiuUtil.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Nulling the static instance makes the next getInstance() create a fresh object.
            instance.set(null, null); // cancel() is sticky on the singleton
        }

        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Binding is routed to a real BridgeService binder, so the permission library's bridge can
        // work under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BridgeService.class),
                Robolectric.buildService(BridgeService.class).create().get().onBind(new Intent()));
        self.findViewById(R.id.change_icon).performClick();
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The permission request runs in BridgeActivity, built from the Intent the app started.
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Two PERMISSION_DENIED results are reported for the request, which leads to the 请授权
        // toast.
        bridge.onRequestPermissionsResult(shadowOf(bridge).getLastRequestedPermission().requestCode,
                shadowOf(bridge).getLastRequestedPermission().requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        TestSupport.waitFor(() -> "请授权".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void qrCardDecodesToAScanOfTheUser() throws Exception {
        login();
        QrCodeActivity qr = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
        assertEquals("Alice", text(qr.getWindow().getDecorView(), R.id.name));
        assertEquals("用户ID：1001", text(qr.getWindow().getDecorView(), R.id.mid));
        // User 1002 scans the decoded card. The server answers with an add_friend command that
        // points at uid 1001.
        Map<String, String> scan = Map.of("uid", "1002", "code", decode(qr.findViewById(R.id.img)));
        Map<String, Object> reply = server.getStore().call("/api/v1/scan.json", scan, "token-1002");
        assertEquals("add_friend", reply.get("cmd"));
        assertEquals(1001L, ((Map<?, ?>) reply.get("data")).get("uid"));
    }

    @Test
    public void switchesSyncMessageNoticesAndGateFriendNotices() {
        TestSupport.login(1001, "token-1001", "Alice");
        // The server copy is turned off before SetActivity opens, so opening the screen must bring
        // the local notify_msg1001 preference down to false.
        server.getStore().user(1001).notification = false;
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        TestSupport.waitFor(() -> !PreferenceUtil.getBoolean("notify_msg1001", true));
        Switch msg = set.findViewById(R.id.new_msg_open);
        // Turning the message switch on writes both the local preference and the server flag.
        msg.performClick();
        TestSupport.waitFor(() -> PreferenceUtil.getBoolean("notify_msg1001", false));
        assertTrue(server.getStore().user(1001).notification);
        assertEquals("新消息通知 (已开启)", msg.getText().toString());

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Switch friend = set.findViewById(R.id.new_friend_open);
        // Friend notices start switched on.
        assertTrue(friend.isChecked());
        friend.performClick();
        assertFalse(PreferenceUtil.getBoolean("notify_friend1001", true));
        // While friend notices are off, a pushed add command still records new_friend_id, but no
        // notification is posted.
        server.getImServer().sendSystem(1001, "{\"cmd\":\"add\",\"data\":{\"uid\":1003,\"nickname\":\"Carol\"}}");
        TestSupport.waitFor(() -> PreferenceUtil.getLong("new_friend_id", -1) == 1003);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        friend.performClick();
        // Once switched on again, the next add command posts one notification.
        server.getImServer().sendSystem(1001, "{\"cmd\":\"add\",\"data\":{\"uid\":1004,\"nickname\":\"Dave\"}}");
        TestSupport.waitFor(() -> PreferenceUtil.getLong("new_friend_id", -1) == 1004);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        msg.performClick();
        TestSupport.waitFor(() -> !PreferenceUtil.getBoolean("notify_msg1001", true));
        assertFalse(server.getStore().user(1001).notification);
        // With message notices off, this message notification is not posted, so the count stays at
        // 1.
        NotificationUtil.sendSimpleNotification(app, "新消息提醒", "您收到一条新的消息", "CUSTOM_NOTIFY_FRIEND_MESSAGE", "{}");
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void aboutOpensItsPagesAndDeletesTheAccount() {
        login();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // ver shows the version name after "Version ".
        assertEquals("Version 1.0.0", text(about.getWindow().getDecorView(), R.id.ver));
        about.findViewById(R.id.secret).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://im-web.example/api/v1/user/protocol.html", web.getStringExtra("URL"));
        about.findViewById(R.id.update).performClick();
        assertEquals("market://details?id=com.sollebex.app", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.home).performClick();
        assertEquals("https://im-web.example/", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), opened(about));
        // secret2 asks for confirmation, and DelUserActivity starts only after ok is clicked.
        about.findViewById(R.id.secret2).performClick();
        okInLatestDialog();
        Intent del = shadowOf(about).getNextStartedActivity();
        assertEquals(DelUserActivity.class.getName(), del.getComponent().getClassName());

        DelUserActivity delUser = Robolectric.buildActivity(DelUserActivity.class, del).setup().get();
        delUser.findViewById(R.id.del).performClick();
        okInLatestDialog();
        TestSupport.waitFor(delUser::isFinishing);
        // Deleting the account removes the user from the store, clears Datas, stops MsgService and
        // opens TelActivity.
        assertNull(server.getStore().user(1001));
        assertNull(Datas.getUserInfo());
        assertEquals(MsgService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(TelActivity.class.getName(), opened(delUser));
    }

    @Test
    public void shareShowsTheLinkAsQrSavesAndSharesTheCard() throws Exception {
        login();
        // A first ShareActivity runs through its whole lifecycle and its background work is
        // settled before the instance under test is built.
        Robolectric.buildActivity(ShareActivity.class).setup().pause().stop().destroy();
        TestSupport.settle();
        // The public directory is set to the external storage root, so the saved card lands in a
        // folder that can be listed below.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // as on a device
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        TextView url = share.findViewById(R.id.url);
        // The share link arrives asynchronously.
        TestSupport.waitFor(() -> url.getText().length() > 0);
        assertEquals("https://im-web.example/share?uid=1001", url.getText().toString());
        assertEquals("1001", text(share.getWindow().getDecorView(), R.id.my_id));
        // The QR image must decode to exactly the displayed link.
        assertEquals(url.getText().toString(), decode(share.findViewById(R.id.qr)));
        share.findViewById(R.id.save).performClick();
        assertEquals("二维码已经保存到相册了哦！", ShadowToast.getTextOfLatestToast());
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // Saving writes exactly one non-empty file to Pictures.
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        share.findViewById(R.id.share).performClick();
        // Sharing starts a chooser, and the actual ACTION_SEND Intent is wrapped inside its
        // EXTRA_INTENT.
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared through the app's FileProvider, and the stream must yield at least
        // one byte.
        assertEquals("com.sollebex.app.fileprovider", stream.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertTrue(in.read() >= 0);
        }
    }

    @Test
    public void telRestartsMainOnAClearedTaskAndWebScreensLoadTheirUrl() {
        // TelActivity starts MainActivity as soon as it is created and then finishes.
        TelActivity tel = Robolectric.buildActivity(TelActivity.class).setup().get();
        Intent main = shadowOf(tel).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking checks that both flags are set while allowing any others.
        assertEquals(flags, main.getFlags() & flags);
        assertTrue(tel.isFinishing());
        // Each web screen must load the URL from its "URL" extra into its webview.
        for (Class<? extends Activity> type : java.util.List.of(WebActivity.class, KefuWebActivity.class)) {
            Intent open = new Intent().putExtra("URL", "https://support.messenger.example/");
            Activity web = Robolectric.buildActivity(type, open).setup().get();
            assertEquals("https://support.messenger.example/", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        }
    }
}
