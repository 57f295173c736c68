/*
 * Stand-in for Fabric's SDK, which no registry here serves. Crash reporting is an outside
 * service: this only lets AppHelpers.onCreate run, and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Starts no kit and returns nothing, unlike Fabric's, which returns its instance.
     */
    public static void with(Context context, Object... kits) {
    }
}
