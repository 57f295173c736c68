/*
 * Prints, rather than asserts, what a device would show. The service receives the show action with
 * the title and content taken from system properties. The first notification in the notification
 * manager is read back and printed. Its tap intent is then fired, and the activity that it starts
 * is built and its video address printed.
 */
package com.alnovan.independancefl.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.alnovan.independancefl.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, and does what a device does: delivers
 * ACTION_SHOW_NOTIFICATION with -Dtitle and -Dcontent, then taps the notification.
 * Not a test: run it with -Dtest=NotificationExample (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationExample {

    @Test
    public void showAndTap() throws PendingIntent.CanceledException {
        Application app = RuntimeEnvironment.getApplication();
        // create runs the service's onCreate before the start command is delivered by hand.
        SimpleNotificationService service =
                Robolectric.buildService(SimpleNotificationService.class).create().get();
        service.onStartCommand(new Intent(SimpleNotificationService.ACTION_SHOW_NOTIFICATION)
                .putExtra(SimpleNotificationService.EXTRA_ADD_TO_NOTIF_TITLE, System.getProperty("title"))
                .putExtra(SimpleNotificationService.EXTRA_NOTIF_CONTENT, System.getProperty("content")), 0, 1);

        // get(0) takes the first notification posted and throws if the service posted none.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

        // Robolectric records the activity start that the fired intent asks for instead of
        // launching it, and the next line reads it back.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // setup runs the activity's create, start and resume, so the VideoView exists and is the
        // first child of the content frame.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, opened).setup().get();
        ViewGroup content = player.findViewById(android.R.id.content);
        System.out.println("Opened " + opened.getComponent().getClassName() + ", playing "
                + shadowOf((VideoView) content.getChildAt(0)).getVideoURIString());
    }
}
