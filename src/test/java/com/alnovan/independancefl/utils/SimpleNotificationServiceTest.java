/*
 * Drives SimpleNotificationService by calling onStartCommand with an action and the two extras,
 * then reads what it posted through Robolectric's notification manager shadow. Show, update and
 * dismiss are checked in turn, including an update with no earlier show and one with empty
 * content. The last test builds PlayerActivity directly to check that it plays its intent's data.
 */
package com.alnovan.independancefl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.alnovan.independancefl.PlayerActivity;
import com.outsidersports.sr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The notification service as the host drives it, read back from the notification manager, and
 * the player that the notification's tap opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleNotificationServiceTest {

    /**
     * JUnit makes a new test object for each test, so each test gets its own freshly created
     * service.
     */
    private final SimpleNotificationService service =
            Robolectric.buildService(SimpleNotificationService.class).create().get();

    @Test
    public void showPostsTheOngoingNotificationThatOpensThePlayer() {
        start(SimpleNotificationService.ACTION_SHOW_NOTIFICATION, "LIVE", "Kick-off at 8");

        // The tests expect the service to post under id 5346; any other id would make this return
        // null.
        Notification notification = notifications().getNotification(5346);
        // The title is the app name followed by the added text in parentheses: LIVE gives
        // Independance FL (LIVE).
        assertEquals("Independance FL (LIVE)", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Kick-off at 8", text(notification, Notification.EXTRA_TEXT));
        // The ticker carries the added text alone.
        assertEquals("LIVE", notification.tickerText.toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.notification_video_icon, notification.getSmallIcon().getResId());
        // The saved intent is what the tap would send, read without firing it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PlayerActivity.class.getName(), tap.getComponent().getClassName());
        // The address comes from the stream_address string resource, parsed into a Uri.
        assertEquals(Uri.parse(service.getString(R.string.stream_address)), tap.getData());
    }

    @Test
    public void updateReplacesTitleAndText() {
        start(SimpleNotificationService.ACTION_SHOW_NOTIFICATION, "LIVE", "Kick-off at 8");
        start(SimpleNotificationService.ACTION_UPDATE_NOTIFICATION, "HT", "1 - 0");

        // The update reposts under the same id, so there is still one notification.
        assertEquals(1, notifications().size());
        Notification notification = notifications().getNotification(5346);
        assertEquals("Independance FL (HT)", text(notification, Notification.EXTRA_TITLE));
        assertEquals("1 - 0", text(notification, Notification.EXTRA_TEXT));
    }

    @Test
    public void updateBeforeAnyShowShowsIt() {
        // With nothing shown yet, update still posts an ongoing notification.
        start(SimpleNotificationService.ACTION_UPDATE_NOTIFICATION, "HT", "1 - 0");

        Notification notification = notifications().getNotification(5346);
        assertEquals("Independance FL (HT)", text(notification, Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void updateWithoutContentShowsTheShortDescriptionAndKeepsTheText() {
        start(SimpleNotificationService.ACTION_SHOW_NOTIFICATION, "LIVE", "Kick-off at 8");
        // Empty content sets the info line to Live stream and leaves the earlier text in place.
        start(SimpleNotificationService.ACTION_UPDATE_NOTIFICATION, "HT", "");

        Notification notification = notifications().getNotification(5346);
        assertEquals("Live stream", text(notification, Notification.EXTRA_INFO_TEXT));
        assertEquals("Kick-off at 8", text(notification, Notification.EXTRA_TEXT));
    }

    @Test
    public void dismissCancelsAllAndStopsTheService() {
        start(SimpleNotificationService.ACTION_SHOW_NOTIFICATION, "LIVE", "Kick-off at 8");
        // Dismiss needs neither extra, so both are null.
        start(SimpleNotificationService.ACTION_DISMISS_NOTIFICATION, null, null);

        assertEquals(0, notifications().size());
        // The service stops itself after cancelling.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void playerPlaysItsIntentsData() {
        // Any address works here; the activity only hands it to the VideoView.
        Uri stream = Uri.parse("http://localhost:8080/live");
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, stream)).setup().get();

        ViewGroup content = player.findViewById(android.R.id.content);
        ShadowVideoView video = shadowOf((VideoView) content.getChildAt(0));
        assertEquals(stream.toString(), video.getVideoURIString());
        // START means the view's start was called after the address was set.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    private void start(String action, String title, String content) {
        // Flags 0 and start id 1, as for a plain first start.
        service.onStartCommand(new Intent(action)
                .putExtra(SimpleNotificationService.EXTRA_ADD_TO_NOTIF_TITLE, title)
                .putExtra(SimpleNotificationService.EXTRA_NOTIF_CONTENT, content), 0, 1);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text null, so a failed check shows a value
        // instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }
}
