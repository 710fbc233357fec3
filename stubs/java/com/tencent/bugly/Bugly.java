/* Bugly stand-in (stubs/): the real crash-report SDK sends to its maker's servers, which these machines must never contact. This keeps what it is given, logs one line of it and sends nothing. */
package com.tencent.bugly;

import android.content.Context;
import android.util.Log;

public class Bugly {
    private static BuglyStrategy strategy;

    public static void init(Context context, String appId, boolean isDebug, BuglyStrategy strategy) {
        Bugly.strategy = strategy;
        Log.i("Bugly", "init appId=" + appId + ", debug=" + isDebug + ", " + strategy);
    }

    public static BuglyStrategy getStrategy() {
        return strategy;
    }
}
