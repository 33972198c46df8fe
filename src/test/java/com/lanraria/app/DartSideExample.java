/*
 * Prints each channel call instead of asserting. It sets printing handlers on the login channel
 * and both view channels, and listens on the two event channels, passing session refreshes back to
 * the session view as Dart does. It then logs in as 1001 over the channel and waits until the IM
 * client connects. Finally it creates the contact view (id 1) and the session view (id 2), waits,
 * and prints the visible text of every row of both lists.
 */
package com.lanraria.app;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beetle.im.IMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

/**
 * Plays the Dart side against MainActivity, with the server stand-in, for seeded user 1001 (Alice),
 * and prints what native code sends back and what the two platform views show. Run on demand:
 * mvn -B -q test -Dtest=DartSideExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class DartSideExample {

    /** Dart's handler for what native code invokes on a channel: print it and answer null. */
    static MethodChannel.MethodCallHandler printer(String channel) {
        // Calling success(null) gives the native caller a reply for every call it makes.
        return (call, result) -> {
            System.out.println("native -> Dart  " + channel + " invokeMethod " + call.method + "(" + call.arguments + ")");
            result.success(null);
        };
    }

    /** The texts of a list's rows (header, rows and footer), one row per entry. */
    static List<String> texts(View root) {
        ListView list = root.findViewById(R.id.listview);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // A null adapter (no list loaded yet) gives no rows instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row becomes its collected texts, in depth-first order, joined with " | ".
            rows.add(TextUtils.join(" | ", collect(adapter.getView(i, null, list), new ArrayList<>())));
        }
        return rows;
    }

    static List<CharSequence> collect(View v, List<CharSequence> out) {
        // Only visible, non-empty TextViews are taken. The check looks at this view alone, so a
        // visible text inside a hidden parent is still collected.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText());
        }
        // Recurses into every child in index order, so the texts appear in layout order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    static void show(String name, View root) {
        System.out.println(name + " shows:");
        List<String> rows = texts(root);
        // An empty list prints a placeholder, so each view still prints one line.
        for (String row : rows.isEmpty() ? List.of("(no rows)") : rows) {
            System.out.println("    " + row);
        }
    }

    @Test
    public void playTheDartSide() throws Exception {
        TestSupport.fresh();
        // Started without login extras; the login comes later over login_channel, as Dart sends
        // it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        PlatformViewRegistry registry = activity.getFlutterEngine().getPlatformViewsController().getRegistry();
        for (String channel : new String[]{"login_channel", "com.lanraria.app/ContactView_1", "com.lanraria.app/SessionView_2"}) {
            // The handlers are set before login, so calls that native code makes during login and
            // view creation are printed.
            dart.setDartHandler(channel, printer(channel));
        }
        dart.listen("FriendEventChannelName", null, e -> System.out.println("native -> Dart  FriendEventChannelName event " + e));
        // Each session event is passed back to the session view's update method on the "_2"
        // channel, which matches the view id 2 created below.
        dart.listen("EventChannelName", null, e -> {
            System.out.println("native -> Dart  EventChannelName event " + e);
            // Dart hands session refreshes on to SessionView.
            dart.invokeNative("com.lanraria.app/SessionView_2", "updateSessionUI", e, new TestSupport.Answer());
        });

        System.out.println("Dart -> native  login_channel IM_Login as 1001 Alice");
        dart.invokeNative("login_channel", "IM_Login", TestSupport.loginArgs(1001, "token-1001", "Alice"), new TestSupport.Answer());
        // Runs the service that the login started, then polls until the IM client reports that it
        // is connected.
        TestSupport.runStartedService();
        TestSupport.waitFor(() -> IMService.getInstance().getConnectState() == IMService.ConnectState.STATE_CONNECTED);
        System.out.println("IM client: " + IMService.getInstance().getConnectState());

        Map<String, Object> params = new HashMap<>();
        params.put("im_token_key", "token-1001");
        params.put("uid_key", 1001);
        params.put("avatar_key", "");
        params.put("nick_name_key", "Alice");
        System.out.println("Dart -> native  create platform view com.lanraria.app/ContactView (id 1)");
        PlatformView contacts = registry.createView("com.lanraria.app/ContactView", 1, params);
        // A non-null adapter marks the first contact load, which finishes before the session view
        // is created.
        TestSupport.waitFor(() -> ((ListView) contacts.getView().findViewById(R.id.listview)).getAdapter() != null);
        System.out.println("Dart -> native  create platform view com.lanraria.app/SessionView (id 2)");
        PlatformView sessions = registry.createView("com.lanraria.app/SessionView", 2, new HashMap<>());
        // Nothing signals that the session view has loaded, so waitFor just polls until about 1.5
        // seconds have passed.
        long end = System.currentTimeMillis() + 1500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);

        show("ContactView", contacts.getView());
        show("SessionView", sessions.getView());
    }
}
