/*
 * Starts Crashlytics through Fabric when the app process is created and keeps the Application and
 * a Handler in statics that both nested helpers read, so those helpers only work once onCreate has
 * run. Network registers one connectivity broadcast receiver while it has listeners, and reports
 * online or offline to all of them only when the state differs from the last one reported.
 * Orientations runs one OrientationEventListener while it has listeners, maps each sensor angle to
 * the nearest of four constants within a fixed band, and calls the listeners when the stored
 * constant changes.
 */
package com.alnovan.independancefl.utils;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.OrientationEventListener;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.HashSet;
import java.util.Set;

public class AppHelpers extends Application {

    /**
     * Set in onCreate; isOnline, receiver registration and the orientation sensor all call methods
     * on it, so using either helper before onCreate throws a NullPointerException.
     */
    private static Application sInstance;
    /**
     * Created in onCreate, so it is bound to the main thread's Looper and delayed offline rechecks
     * run there.
     */
    private static Handler sHandler;


    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        sInstance = this;
        sHandler = new Handler();
    }


    public static class Network {

        public interface NetworkStateListener {

            void onNetworkAvailable();

            void onNetworkUnvailable();
        }

        /**
         * Milliseconds. If the link drops while sOldOnline is true and returns within 4000 ms, the
         * online broadcast finds no change and the delayed recheck finds no change either, so
         * listeners never hear of the drop.
         */
        private static final int OFFLINE_RECHECK_DELAY = 4000;
        /**
         * Null means no receiver is registered. The set is created by the first add and set back
         * to null when the last listener is removed; adding the same listener twice stores it
         * once.
         */
        private static volatile Set<NetworkStateListener> sNetworkStateListeners;
        private static BroadcastReceiver sConnectivityChangeReceiver;
        /**
         * Last state reported to listeners; starts false, and each add records the state that it
         * reports.
         */
        private static boolean sOldOnline = false;

        public static boolean isOnline() {
            // No active network gives a null NetworkInfo, which counts as offline.
            ConnectivityManager connMgr = (ConnectivityManager) sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }

        /**
         * Adding a listener calls back every listener with the current state and records it in
         * sOldOnline.
         */
        public static void addNetworkStateListener(final NetworkStateListener newListener) {

            // The first add also registers the receiver; adding the listener here and again below
            // stores it once because the set ignores duplicates.
            if (sNetworkStateListeners == null) {

                sNetworkStateListeners = new HashSet<>();
                sNetworkStateListeners.add(newListener);

                sConnectivityChangeReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Going offline is confirmed only after OFFLINE_RECHECK_DELAY, when
                        // saveStateAndNotify re-reads the state, while coming online is reported at
                        // once.
                        if (!isOnline()) {
                            sHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    saveStateAndNotify();
                                }
                            }, OFFLINE_RECHECK_DELAY);
                        } else {
                            saveStateAndNotify();
                        }
                    }
                };

                // Registered on the Application, so it stays active across activities until the
                // last listener is removed.
                sInstance.registerReceiver(
                        sConnectivityChangeReceiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                );
            }

            sNetworkStateListeners.add(newListener);
            sOldOnline = isOnline();
            notifyStateChangeToAll(sOldOnline);
        }

        public static void removeNetworkStateListener(NetworkStateListener oldListener) {
            // Removing a listener that was never added leaves the set unchanged. Emptying the set
            // unregisters the receiver and clears both fields, so a later add registers a fresh
            // receiver.
            if (sNetworkStateListeners != null && sNetworkStateListeners.size() != 0) {
                sNetworkStateListeners.remove(oldListener);
                if (sNetworkStateListeners.isEmpty()) {
                    sInstance.unregisterReceiver(sConnectivityChangeReceiver);
                    sNetworkStateListeners = null;
                    sConnectivityChangeReceiver = null;
                }
            }
        }

        /**
         * Runs both directly and from the delayed recheck, and always compares against the state
         * last reported. Example: sOldOnline is true, the device goes offline, and after 4000 ms
         * isOnline is still false; false differs from true, so every listener gets
         * onNetworkUnvailable.
         */
        private static void saveStateAndNotify() {
            boolean isOnline = isOnline();
            if (isOnline != sOldOnline) {
                sOldOnline = isOnline;
                notifyStateChangeToAll(sOldOnline);
            }
        }

        private static void notifyStateChangeToAll(boolean haveConnection) {
            // A delayed recheck can fire after the last listener was removed and the set nulled;
            // this guard makes that a no-op apart from updating sOldOnline.
            if (sNetworkStateListeners != null && sNetworkStateListeners.size() != 0) {

                // Listeners must not add or remove network listeners inside these callbacks,
                // because changing a HashSet while iterating it throws
                // ConcurrentModificationException.
                for (NetworkStateListener listener : sNetworkStateListeners) {
                    if (haveConnection) {
                        listener.onNetworkAvailable();
                    } else {
                        listener.onNetworkUnvailable();
                    }
                }
            }
        }
    }

    /**
     * This enum instantly knows which orientation the smartphone has <p>
     * As for now, supports portraits &amp; landscape <p>
     */
    @SuppressWarnings("UnusedDeclaration")
    public enum Orientations {

        /**
         * 0° deg
         */
        PORTRAIT(0),
        /**
         * 90° deg
         */
        REVERSE_LANDSCAPE(90),
        /**
         * 180° deg
         */
        REVERSE_PORTRAIT(180),
        /**
         * 270° deg
         */
        LANDSCAPE(270);

        /**
         * The callback carries no value; listeners read getCurrentOrientation for the new state.
         */
        public interface DeviceOrientationListener {
            void onOrientationChanged();
        }

        /**
         * Centre angle of this constant's band, in the same degrees that OrientationEventListener
         * reports.
         */
        private int mDegrees;
        /**
         * Half-width of every band. With 40, PORTRAIT covers 320–359 and 0–40, REVERSE_LANDSCAPE
         * 50–130, REVERSE_PORTRAIT 140–220 and LANDSCAPE 230–310; readings in the gaps, such as 45
         * or 315, keep the previous value.
         */
        private static final int THRESHOLD = 40;
        /**
         * Stays null until the first reading falls inside a band.
         */
        private static volatile Orientations sCurrentOrientation;
        /**
         * The value listeners were last notified about; compared by reference, which works because
         * enum constants are singletons.
         */
        private static volatile Orientations previousOrientation;
        private static volatile Set<DeviceOrientationListener> sDeviceOrientationListeners;
        private static OrientationEventListener sOrientationEventListener = null;

        Orientations(int degrees) {
            mDegrees = degrees;
        }

        /**
         * Only the first listener creates and enables the sensor listener; later ones join the
         * existing set.
         */
        public static void addorientationChangeListener(DeviceOrientationListener newListener) {
            if (sDeviceOrientationListeners == null) {
                sDeviceOrientationListeners = new HashSet<>();
                sDeviceOrientationListeners.add(newListener);
                initOrientationEventListener();
            } else {
                sDeviceOrientationListeners.add(newListener);
            }
        }

        /**
         * Emptying the set disables the sensor listener. The next add then builds and enables a
         * new one.
         */
        public static void removeOrientationChangeListener(DeviceOrientationListener oldListener) {
            if (sDeviceOrientationListeners != null) {
                sDeviceOrientationListeners.remove(oldListener);
                if (sDeviceOrientationListeners.isEmpty()) {
                    sOrientationEventListener.disable();
                    sDeviceOrientationListeners = null;
                }
            }
        }


        /**
         * Listeners are called only when the stored orientation differs from the last notified
         * one, so repeated readings in the same band cause no callbacks.
         */
        private static void notifyAllIfDifferentOrientation() {
            if (previousOrientation != getCurrentOrientation()) {
                previousOrientation = getCurrentOrientation();
                notifyAllOrientationListeners();
            }
        }

        private static void notifyAllOrientationListeners() {
            for (DeviceOrientationListener listener : sDeviceOrientationListeners) {
                listener.onOrientationChanged();
            }
        }


        /**
         * Uses the Application context so the sensor listener does not hold an activity.
         * SENSOR_DELAY_NORMAL sets how often readings arrive.
         */
        private static void initOrientationEventListener() {
            sOrientationEventListener =
                    new OrientationEventListener(
                            sInstance.getApplicationContext(),
                            SensorManager.SENSOR_DELAY_NORMAL
                    ) {
                        // A reading of ORIENTATION_UNKNOWN (-1), given when the device lies flat,
                        // matches no band and leaves the stored value unchanged.
                        @Override
                        public void onOrientationChanged(int orientation) {
                            // We keep the last known orientation. So if the user first orient
                            // portrait & then laterally, that's what we return.
                            if ((orientation >= (360 - Orientations.PORTRAIT.mDegrees - THRESHOLD) &&
                                    orientation < 360) ||
                                    (orientation >= 0 &&
                                            orientation <= (Orientations.PORTRAIT.mDegrees + THRESHOLD)))
                                Orientations.setCurrentOrientation(Orientations.PORTRAIT);

                            else if (orientation >= Orientations.LANDSCAPE.mDegrees - THRESHOLD &&
                                    orientation <= Orientations.LANDSCAPE.mDegrees + THRESHOLD)
                                Orientations.setCurrentOrientation(Orientations.LANDSCAPE);

                            else if (orientation >= Orientations.REVERSE_PORTRAIT.mDegrees - THRESHOLD &&
                                    orientation <= Orientations.REVERSE_PORTRAIT.mDegrees + THRESHOLD)
                                Orientations.setCurrentOrientation(Orientations.REVERSE_PORTRAIT);

                            else if (orientation >= Orientations.REVERSE_LANDSCAPE.mDegrees - THRESHOLD &&
                                    orientation <= Orientations.REVERSE_LANDSCAPE.mDegrees + THRESHOLD)
                                Orientations.setCurrentOrientation(Orientations.REVERSE_LANDSCAPE);

                            // Runs after every reading, whether or not a band matched; a
                            // notification happens only when the stored value has changed.
                            Orientations.notifyAllIfDifferentOrientation();
                        }
                    };
            // Readings start arriving only after enable.
            sOrientationEventListener.enable();
        }

        private static void setCurrentOrientation(Orientations newOrientation) {
            sCurrentOrientation = newOrientation;
        }

        @SuppressWarnings("UnusedDeclaration")
        public static Orientations getCurrentOrientation() {
            return sCurrentOrientation;
        }
    }
}
