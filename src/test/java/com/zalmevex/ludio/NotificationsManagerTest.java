/*
 * Checks NotificationsManager through the shadow NotificationManager. A progress notification is
 * made on its own channel, ongoing and at 0; updates move it; completion turns it into a finished,
 * dismissible notification with a tap intent; and Dispose removes it. Ids the manager never
 * created are ignored.
 */
package com.zalmevex.ludio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsManagerTest {
    private NotificationManager system;
    private ShadowNotificationManager shadow;
    private NotificationsManager manager;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        system = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        shadow = shadowOf(system);
        // The singleton is given the application context before GetInstance is called.
        NotificationsManager.Instantiate(context);
        manager = NotificationsManager.GetInstance();
    }

    @Test
    public void progressNotificationUpdatesCompletesAndDisposes() {
        int id = manager.CreateProgressNotification("Downloading", "In Progress...", "download_channel", "Downloads", "d");
        assertNotNull(system.getNotificationChannel("download_channel"));
        assertEquals(0, shadow.getNotification(id).extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue((shadow.getNotification(id).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        manager.UpdateProgressNotification(id, 40);
        assertEquals(40, shadow.getNotification(id).extras.getInt(Notification.EXTRA_PROGRESS));

        manager.ProgressCompleted(id, new Intent(Intent.ACTION_VIEW));
        Notification done = shadow.getNotification(id);
        assertEquals("File Downloaded", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Completion clears the bar, leaving max 0, drops the ongoing flag, and sets the content
        // intent.
        assertEquals(0, done.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse((done.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(done.contentIntent);

        // Once completed the id is no longer updated.
        manager.UpdateProgressNotification(id, 90);
        // Max is still 0 after the update to 90, so the completed notification was not turned back
        // into a progress one.
        assertEquals(0, shadow.getNotification(id).extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        manager.Dispose(id);
        assertNull(shadow.getNotification(id));
    }

    @Test
    public void unknownIdsAreIgnored() {
        // Updating or completing an id that was never created posts nothing, so the shadow stays
        // empty.
        manager.UpdateProgressNotification(12345, 50);
        manager.ProgressCompleted(12345, null);
        assertEquals(0, shadow.size());
    }
}
