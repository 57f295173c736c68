package com.alnovan.independancefl.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.outsidersports.sr.R;
import com.alnovan.independancefl.PlayerActivity;

/**
 * Started service that shows one ongoing notification under NOTIFICATION_ID, driven by the three
 * actions below.
 */
public class SimpleNotificationService extends Service {

    public static final String ACTION_SHOW_NOTIFICATION = "SimpleNotificationService.ACTION_SHOW_NOTIFICATION";
    public static final String ACTION_UPDATE_NOTIFICATION = "SimpleNotificationService.ACTION_UPDATE_NOTIFICATION";
    public static final String ACTION_DISMISS_NOTIFICATION = "SimpleNotificationService.ACTION_DISMISS_NOTIFICATION";

    public static final String EXTRA_ADD_TO_NOTIF_TITLE = "SimpleNotificationService.EXTRA_ADD_TO_NOTIF_TITLE";
    public static final String EXTRA_NOTIF_CONTENT = "SimpleNotificationService.EXTRA_NOTIF_CONTENT";


    /**
     * The same id is used for show and update, so an update replaces the shown notification
     * instead of adding another.
     */
    final int NOTIFICATION_ID = 5346;


    NotificationManager mNotificationManager;
    Notification.Builder mNotificationBuilder;
    boolean mNotificationIsActive;


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Not bindable; it is driven only through startService intents.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationIsActive = false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears every notification from this app, not just NOTIFICATION_ID.
        mNotificationManager.cancelAll();
    }


    /**
     * this method is responsible of what to do when user request change of notification
     * then, calls the appropriate method to fulfill user request <br> <br>
     * available commands are: <br>
     * { {@link #ACTION_SHOW_NOTIFICATION},              {@link #ACTION_UPDATE_NOTIFICATION},
     * {@link #ACTION_DISMISS_NOTIFICATION},   }
     * <p>
     * it also takes in account of :
     * <p>{@link #EXTRA_NOTIF_CONTENT}</p>
     * <p>{@link #EXTRA_ADD_TO_NOTIF_TITLE}</p>
     *
     * @param intent  we use the intent action and extra to decide which action to do
     * @param flags   not used
     * @param startId not used
     * @return the new behaviour for this service: <b>START_NOT_STICKY</b>
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Both extras may be absent and come back null; with no addToTitle the title is the app's
        // name alone.
        String addToTitle = intent.getStringExtra(EXTRA_ADD_TO_NOTIF_TITLE);
        String content = intent.getStringExtra(EXTRA_NOTIF_CONTENT);

        // Switching on a String throws if the intent has no action; an unknown action does
        // nothing.
        switch (intent.getAction()) {
            case ACTION_SHOW_NOTIFICATION:                     // trigs first notification
                setupAsForeground(addToTitle, content);
                break;

            case ACTION_UPDATE_NOTIFICATION:                   // trigs update notification
                updateNotification(addToTitle, content);
                break;

            case ACTION_DISMISS_NOTIFICATION:                  // trigs dismiss notification
                dismissNotification();
                break;
        }
        // Not restarted after being killed, so a notification state lost that way is not rebuilt.
        return START_NOT_STICKY;
    }


    /**
     * launches the <b>show notification</b> sequence (first time notification showing up)
     *
     * @param addToTitle the string to add to the title of the notification
     * @param contentText the text under the title of the notification
     */
    private void setupAsForeground(String addToTitle, String contentText) {

        Intent videoPlayerActivity = new Intent(this, PlayerActivity.class)
                                                        .setData(Uri.parse(getString(R.string.stream_address)));
        // Request code 0 and flags 0 mean repeated calls reuse an existing matching PendingIntent.
        PendingIntent openVideoPlayerActivity = PendingIntent.getActivity(this, 0, videoPlayerActivity, 0);

        mNotificationBuilder = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.notification_video_icon)   // state bar
                .setTicker(addToTitle)    // the setTicker callback
                .setWhen(0)               // show time in notification background (0 hides it)
                .setContentTitle(getResources().getString(R.string.app_name) + (addToTitle == null ? "" : " (" + addToTitle +")"))
                .setContentText(contentText)
                .setContentIntent(openVideoPlayerActivity)
                .setOngoing(true);

        // coupled setWhen(0) & setOngoing(true) shows the notification without the time
        // at which it has been shown

        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        // Lets updateNotification build the notification first when an update arrives before any
        // show.
        mNotificationIsActive = true;
    }


    /**
     * update the notification title/content, and if notification is not visible, creates it
     * <p>if <i>contentText</i> is null or empty, then a very short description is set instead</p>
     * by default the app's name is used for the title<br>
     * if the <b>addToTitle</b> extra is specified, then it is added to the the title string
     */
    void updateNotification(String addToTitle, String contentText) {

        // first check if the notification is already on display
        if (!mNotificationIsActive) {
            // On this path the notification is posted twice, here and again below with the same
            // id.
            setupAsForeground(addToTitle, contentText);
        }

        mNotificationBuilder.setContentTitle(getResources().getString(R.string.app_name) + (addToTitle == null ? "" : " (" + addToTitle +")"));

        if (contentText == null || contentText.isEmpty()) {
            // With no content text, the short description goes into content info while the
            // previous content text stays shown.
            mNotificationBuilder.setContentInfo(getResources().getString(R.string.very_short_description));
        } else {
            mNotificationBuilder.setContentText(contentText);
        }
        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
    }


    /**
     * dismiss the notification and stops the service
     */
    void dismissNotification() {
        mNotificationManager.cancelAll();
        // Stopping the service runs onDestroy, which cancels all notifications again.
        stopSelf();
    }
}
