// Stand-in for the push SDK's networking helper: only its shared context, which nothing sets
// here, so it stays null.
package anet.channel.util;

import android.content.Context;

public class Utils {
    public static Context context;
}
