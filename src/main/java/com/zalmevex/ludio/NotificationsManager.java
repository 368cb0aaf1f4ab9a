/*
 * Posts app notifications through a process-wide singleton, creating each channel on demand with
 * sound, lights and vibration off. Instantiate must run before GetInstance returns anything but
 * null, and each call replaces the instance together with its builder map. Every notification gets
 * a random id. Progress and stored notifications keep their builder in _builders, so
 * UpdateProgressNotification and ProgressCompleted can re-post under the same id.
 * ProgressCompleted and Dispose drop that builder, and later calls for the id then do nothing.
 */
package com.zalmevex.ludio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

@SuppressWarnings("all")
public class NotificationsManager{
    private static final int DOWNLOAD_CHANNEL_ID = 1;
    private static NotificationsManager _manager;
    private Context _context;
    private NotificationManager _nman;
    /**
     * Maps a notification id to the builder that produced it. Only ids present here can be
     * updated, and a lookup miss makes the update methods return silently.
     */
    private HashMap<Integer, NotificationCompat.Builder> _builders = new HashMap<>();
    static public void Instantiate(Context c){
        _manager = new NotificationsManager(c);
    }
    static public NotificationsManager GetInstance(){
        return _manager;
    }

    private NotificationsManager(Context c){
        _context = Objects.requireNonNull(c);
        _nman = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The id is the hash of a random UUID, so it can be negative. Ids are not checked against ones
     * already in use.
     */
    private int newIndex(){
        return UUID.randomUUID().hashCode();
    }

    private NotificationCompat.Builder Builder(String channelID) {
        return new NotificationCompat.Builder(_context, channelID);
    }

    /**
     * Error notifications are posted with store=false and their id is discarded, so nothing here
     * can update them later.
     */
    public void createErrorNotification(String title, String text){
        build_notification(title, text, null, "error_channel", "Error", "Displays Errors", false, false);
    }

    /**
     * Shared path for createNotification and createErrorNotification. It registers the channel,
     * builds and posts the notification, optionally keeps the builder, and returns the id with the
     * built Notification.
     */
    private NotificationsManagerArgs build_notification(String title, String text, Intent contentIntent, String channelID, String channelName, String channelDescription, boolean ongoing, boolean store){
        int ReturnID = newIndex();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel c = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            c.setDescription(channelDescription);
            c.setSound(null, null);
            c.enableLights(false);
            c.enableVibration(false);
            _nman.createNotificationChannel(c);
        }


        NotificationCompat.Builder n = Builder(channelID);
        n.setSmallIcon(R.drawable.ludio_notif);

        n.setColor(ContextCompat.getColor(_context, R.color.colorPrimary));

        // The PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT. Intents that differ only
        // in extras therefore share one PendingIntent, and the latest call's extras apply to all
        // of them.
        if(contentIntent != null)
            n.setContentIntent(PendingIntent.getActivity(_context.getApplicationContext(), 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        n.setContentTitle(title)
                .setOngoing(ongoing)
                .setContentText(text);
        n.setSound(null);
        n.setOnlyAlertOnce(true);
        n.setVibrate(new long[] { 0L });
        n.setWhen(System.currentTimeMillis());

        Notification nf = n.build();

        // The ongoing flag is also set on the built Notification, on top of setOngoing on the
        // builder.
        if(ongoing){nf.flags |= Notification.FLAG_ONGOING_EVENT;}

        _nman.notify(ReturnID, nf);

        if(store)
            _builders.put(ReturnID, n);

        return new NotificationsManagerArgs(ReturnID, nf);
    }

    public NotificationsManagerArgs createNotification(String title, String text, Intent contentIntent, String channelID, String channelName, String channelDescription, boolean ongoing){
        return build_notification(title, text, contentIntent, channelID, channelName, channelDescription, ongoing, true);
    }

    /**
     * Same channel and styling as build_notification, plus a determinate bar out of 100 starting
     * at 0. It is always stored and always ongoing, and the caller keeps the returned id for
     * updates.
     */
    public int CreateProgressNotification(String title, String text, String channelID, String channelName, String channelDescription){
        int ReturnID = newIndex();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel c = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            c.setDescription(channelDescription);
            c.setSound(null, null);
            c.enableLights(false);
            c.enableVibration(false);
            _nman.createNotificationChannel(c);
        }

        NotificationCompat.Builder n = Builder(channelID);
        n.setSmallIcon(R.drawable.ludio_notif);
        n.setColor(ContextCompat.getColor(_context, R.color.colorPrimary));

        n.setContentTitle(title)
                .setOngoing(true)
                .setContentText(text);
        n.setSound(null);
        n.setOnlyAlertOnce(true);
        n.setVibrate(new long[] { 0L });
        n.setWhen(System.currentTimeMillis());

        n.setProgress(100, 0, false);

        Notification nf = n.build();
        nf.flags |= Notification.FLAG_ONGOING_EVENT;

        _nman.notify(ReturnID, nf);

        _builders.put(ReturnID, n);

        return ReturnID;
    }

    public void UpdateProgressNotification(int ID, int progress){
        NotificationCompat.Builder b = _builders.get(ID);
        if(b == null) return;

        // Progress is on the fixed 0 to 100 scale, so passing 45 shows the bar 45% full.
        b.setProgress(100, progress, false);
        _nman.notify(ID, b.build());
    }

    public void ProgressCompleted(int ID, Intent intent){
        NotificationCompat.Builder b = _builders.get(ID);
        if(b == null) return;

        // Max 0 with progress 0 removes the bar. Auto-cancel then lets a tap dismiss the now
        // non-ongoing notification.
        b.setProgress(0, 0, false);
        b.setContentText("File Downloaded");
        b.setAutoCancel(true);
        b.setOngoing(false);

        if(intent != null)
            b.setContentIntent(PendingIntent.getActivity(_context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        _nman.notify(ID, b.build());
        // The builder is dropped after the final post, so further updates for this id are ignored.
        _builders.remove(ID);
    }

    /**
     * Cancels the shown notification and forgets its builder, whether or not one was stored.
     */
    public void Dispose(int id){
        _nman.cancel(id);
        _builders.remove(id);
    }

}
