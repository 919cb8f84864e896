// Stand-in for Fabric, the outside service that hosts Crashlytics; no registry serves it. It starts
// nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
