// Stand-in for Fabric's SDK entry point (crash reporting and analytics are a remote service that
// is not reachable here): starting the kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
