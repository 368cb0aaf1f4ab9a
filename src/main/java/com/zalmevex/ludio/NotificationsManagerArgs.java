/*
 * Pairs the id a notification was posted under with the built Notification.
 */
package com.zalmevex.ludio;

import android.app.Notification;

public class NotificationsManagerArgs {
    public int ID;
    public Notification Notif;
    public NotificationsManagerArgs(int id, Notification notif){
        ID = id;
        Notif = notif;
    }
}
