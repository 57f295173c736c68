/*
 * Checks AppHelpers' connectivity and orientation helpers by driving Robolectric's shadow
 * connectivity and sensor managers, with every callback recorded as a string in one list. Network
 * tests set the active network, send the connectivity broadcast and advance the main looper, then
 * compare the list. A change to online is told at once; a drop is told only after four seconds,
 * and only if the network is still offline then. Orientation tests feed accelerometer readings for
 * chosen angles and expect a name only when the held orientation changes. Both groups also check
 * that the receiver and sensor registrations follow whether any listener is present.
 */
package com.alnovan.independancefl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alnovan.independancefl.utils.AppHelpers.Network;
import com.alnovan.independancefl.utils.AppHelpers.Orientations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app start and the connectivity and orientation helpers, through the application that
 * Robolectric creates from the manifest. AppHelpers keeps static state across tests, so each test
 * removes the listeners that it adds and first brings the last reported state to a known value.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {

    /**
     * Both listeners append here in call order, so one equality check covers what was told and in
     * which order; tests clear it after their setup steps.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;

    /**
     * Records each network callback under a short name.
     */
    private final Network.NetworkStateListener networkListener = new Network.NetworkStateListener() {
        @Override
        public void onNetworkAvailable() {
            events.add("available");
        }

        @Override
        public void onNetworkUnvailable() {
            events.add("unavailable");
        }
    };

    /**
     * Records the orientation that the helper holds at the moment of the callback, read back
     * through getCurrentOrientation, so the list shows names such as PORTRAIT.
     */
    private final Orientations.DeviceOrientationListener orientationListener =
            () -> events.add(String.valueOf(Orientations.getCurrentOrientation()));

    @Before
    public void setUp() {
        // Robolectric builds this from the manifest, so it is the app's own application object.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void appStartsAsTheManifestsApplication() {
        assertTrue(app instanceof AppHelpers);
        // isOnline reads the shadow connectivity manager, so setting it online first makes the
        // expected result independent of its default.
        setOnline(true);
        assertTrue(Network.isOnline());
    }

    @Test
    public void isOnlineFollowsTheActiveNetwork() {
        setOnline(true);
        assertTrue(Network.isOnline());
        setOnline(false);
        assertFalse(Network.isOnline());
        // With no active network at all, isOnline reports offline rather than failing.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        assertFalse(Network.isOnline());
    }

    @Test
    public void listenersHearChangesAndTheReceiverLivesWithThem() {
        // Adding a listener tells it the current state at once; the network, not set here, counts
        // as online.
        Network.addNetworkStateListener(networkListener);
        assertEquals(List.of("available"), events);
        // Adding the first listener registers the connectivity receiver.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        // Makes offline the last reported state, so that the next online broadcast is a change.
        settleOffline();

        broadcast(true);
        // A second online broadcast repeats the held state and adds nothing.
        broadcast(true);
        assertEquals("only a change is told", List.of("available"), events);

        broadcast(false);
        // A drop is held back and not told at once.
        assertEquals(List.of("available"), events);
        // After four seconds of looper time the held drop is told.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(List.of("available", "unavailable"), events);

        Network.removeNetworkStateListener(networkListener);
        // Removing the only listener unregisters the receiver.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void addingTellsTheCurrentStateAndALaterDropIsHeard() {
        // With the network down, adding tells unavailable straight away, with no four-second wait.
        setOnline(false);
        Network.addNetworkStateListener(networkListener);
        assertEquals(List.of("unavailable"), events);
        Network.removeNetworkStateListener(networkListener);
        events.clear();

        setOnline(true);
        // Being online, adding tells available; the drop that follows still waits out the delay.
        Network.addNetworkStateListener(networkListener);
        broadcast(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(List.of("available", "unavailable"), events);
        Network.removeNetworkStateListener(networkListener);
    }

    @Test
    public void aDropThatRecoversWithinFourSecondsSaysNothing() {
        // This online broadcast makes online the last reported state, whatever earlier tests left.
        Network.addNetworkStateListener(networkListener);
        broadcast(true);
        events.clear();

        broadcast(false);
        // The network comes back with no broadcast, so the held drop finds it online when it runs
        // and tells nothing.
        setOnline(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(List.of(), events);

        Network.removeNetworkStateListener(networkListener);
    }

    @Test
    public void aRemovedListenerHearsNothingMore() {
        // A second listener with empty callbacks keeps the receiver registered after the recorded
        // one is removed.
        Network.NetworkStateListener other = new Network.NetworkStateListener() {
            @Override
            public void onNetworkAvailable() {
            }

            @Override
            public void onNetworkUnvailable() {
            }
        };
        Network.addNetworkStateListener(other);
        Network.addNetworkStateListener(networkListener);
        settleOffline();
        Network.removeNetworkStateListener(networkListener);

        // After settling offline this broadcast is a change, so it would reach any listener still
        // present.
        broadcast(true);
        assertEquals(List.of(), events);
        // The receiver stays while any listener remains.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        Network.removeNetworkStateListener(other);
    }

    @Test
    public void orientationBandsAreToldOnChangeOnly() {
        // Robolectric's sensor manager has no accelerometer unless one is added.
        Sensor accelerometer = addAccelerometer();
        Orientations.addorientationChangeListener(orientationListener);
        // Starting at 180 makes the first angle below, 0, a change whatever orientation earlier
        // tests left.
        tilt(accelerometer, 180);
        events.clear();

        // Only 0, 90, 180 and 270 bring a new orientation; every other angle here either stays in
        // the band already held or falls between bands, and neither tells listeners.
        for (int angle : new int[] {0, 40, 320, 359, 90, 50, 130, 180, 140, 220, 270, 230, 310}) {
            tilt(accelerometer, angle);
        }
        assertEquals(List.of("PORTRAIT", "REVERSE_LANDSCAPE", "REVERSE_PORTRAIT", "LANDSCAPE"), events);
        assertSame(Orientations.LANDSCAPE, Orientations.getCurrentOrientation());

        Orientations.removeOrientationChangeListener(orientationListener);
        // Removing the listener also unregisters from the sensor manager.
        assertTrue(sensors().getListeners().isEmpty());
    }

    @Test
    public void anAngleBetweenBandsKeepsTheLastOrientation() {
        Sensor accelerometer = addAccelerometer();
        Orientations.addorientationChangeListener(orientationListener);
        // 90 makes REVERSE_LANDSCAPE the held orientation.
        tilt(accelerometer, 90);
        events.clear();

        // Each diagonal angle leaves the held orientation in place and tells nothing.
        for (int angle : new int[] {45, 135, 225, 315}) {
            tilt(accelerometer, angle);
            assertSame(Orientations.REVERSE_LANDSCAPE, Orientations.getCurrentOrientation());
        }
        assertEquals(List.of(), events);
        Orientations.removeOrientationChangeListener(orientationListener);
    }

    /** Brings the last reported state to offline and forgets what that told. */
    private void settleOffline() {
        // The wait lets the held drop be told before the list is cleared.
        broadcast(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        events.clear();
    }

    /**
     * idle runs the receiver on the main looper without advancing time, so a held drop stays
     * pending until a test waits.
     */
    private void broadcast(boolean online) {
        setOnline(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setOnline(boolean online) {
        // A Wi-Fi network that is available and either connected or disconnected as asked.
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    private Sensor addAccelerometer() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors().addSensor(accelerometer);
        return accelerometer;
    }

    /** Sends the gravity that OrientationEventListener reads as the given angle. */
    private void tilt(Sensor accelerometer, int degrees) {
        double radians = Math.toRadians(degrees);
        // OrientationEventListener negates x and y and takes 90 minus the angle of atan2(-y, x) in
        // degrees; with x = -g sin a and y = g cos a that is 90 - (90 - a) = a, and z of zero
        // keeps the reading flat enough to count.
        float[] values = {(float) (-9.81 * Math.sin(radians)), (float) (9.81 * Math.cos(radians)), 0f};
        // The event goes to every registered sensor listener, which is how the helper's listener
        // receives it.
        sensors().sendSensorEventToListeners(new SensorEvent(accelerometer, 3, 0, values));
    }
}
