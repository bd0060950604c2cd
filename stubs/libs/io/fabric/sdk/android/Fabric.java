// Stand-in for Fabric's SDK entry point (crash reporting and analytics are a remote service that
// is not reachable here): it only keeps the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric instance;
    private final List<Object> kits;

    private Fabric(Object... kits) {
        this.kits = Arrays.asList(kits);
    }

    public static Fabric with(Context context, Object... kits) {
        instance = new Fabric(kits);
        return instance;
    }
}
