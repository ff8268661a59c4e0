/*
 * Checks how scheduled notifications reach the user: a TimeAlarm broadcast posts one only while
 * GameApp is paused, and its alarm is gone afterwards either way. It also checks what
 * NotificationHelper builds: channel, colour, tap intent, downloaded or fallback large icon, an
 * asset sound served by AssetProvider, and a service's trip into and out of the foreground. Alarms
 * use the notification id as request code, which is how the tests and GameApp.cancelNotification
 * find them again.
 */
package com.sellerex.titan;

import static com.sellerex.titan.GameAppTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;

import com.sellerex.clashroyale.TimeAlarm;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * A service with no binding, only there to record startForeground and stopForeground.
     */
    public static class GameService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * Carries the extras TimeAlarm reads; set a minute ahead so it never fires by itself, as the
     * test delivers it with sendBroadcast.
     */
    private Intent scheduleAlarm(int id) {
        Intent alarm = new Intent(app, TimeAlarm.class)
                .putExtra("title", "Chest ready").putExtra("msg", "Open it now").putExtra("sound", "")
                .putExtra("id", id).putExtra("userId", "player-1").putExtra("imageURL", "")
                .putExtra("channelId", "chests").putExtra("channelName", "Chests").putExtra("channelDesc", "Chest timers")
                .putExtra("color", 0xFF00AA00);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, PendingIntent.getBroadcast(app, id, alarm, 0));
        return alarm;
    }

    private boolean alarmSet(int id) {
        // FLAG_NO_CREATE gives the existing PendingIntent or null, and an intent without extras
        // matches because PendingIntent matching ignores extras.
        return PendingIntent.getBroadcast(app, id, new Intent(app, TimeAlarm.class), PendingIntent.FLAG_NO_CREATE) != null;
    }

    private Notification show(String imageUrl, String sound, Service service) {
        // Only sound, image URL and service vary; get(0) is the latest only when nothing else is
        // posted, hence cancelAll below.
        NotificationHelper.showNotification(app, "body", "title", sound, "", imageUrl, "", "", null, 0, GameApp.class, service);
        return shadowOf(notificationManager).getAllNotifications().get(0);
    }

    @Test
    public void alarmWhilePausedShowsTheNotificationAndCancelsTheAlarm() throws Exception {
        ActivityController<GameApp> game = Robolectric.buildActivity(GameApp.class).setup();
        // Pausing sets inBackground, so the alarm's notification is shown.
        game.pause();
        Intent alarm = scheduleAlarm(7);

        app.sendBroadcast(alarm);
        // The work is asynchronous, so await idles until the alarm is cancelled.
        await(() -> !alarmSet(7));

        assertEquals(1, shadowOf(notificationManager).size());
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Chest ready", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open it now", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("chests", notification.getChannelId());
        assertEquals("Chest timers", notificationManager.getNotificationChannel("chests").getDescription());
        // The color extra is passed through unchanged.
        assertEquals(0xFF00AA00, notification.color);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GameApp.class.getName(), opens.getComponent().getClassName());
        assertEquals("player-1", opens.getStringExtra("userId"));
    }

    @Test
    public void alarmWhileTheGameIsInFrontShowsNothingButCancelsTheAlarm() throws Exception {
        // Left resumed, so inBackground is false and only the cancel happens.
        Robolectric.buildActivity(GameApp.class).setup();
        Intent alarm = scheduleAlarm(8);

        app.sendBroadcast(alarm);
        await(() -> !alarmSet(8));

        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void largeIconIsTheDownloadedImageElseTheAppIcon() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 5x3 PNG tells the downloaded icon apart from the 48-wide fallback.
        Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Bitmap downloaded = show(base + "/icon.png", "", null).getLargeIcon().getBitmap();
            assertEquals(5, downloaded.getWidth());
            assertEquals(3, downloaded.getHeight());

            notificationManager.cancelAll();
            // A path with no handler gets the server's 404, so the app icon is used instead.
            Bitmap fallback = show(base + "/missing.png", "", null).getLargeIcon().getBitmap();
            assertEquals(48, fallback.getWidth());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void soundIsServedFromTheAssetsByTheProvider() throws Exception {
        // res/chime.wav comes out as chime.ogg under the provider's authority on the default
        // channel, so folder and extension are rewritten.
        show("", "res/chime.wav", null);
        Uri sound = notificationManager.getNotificationChannel("default").getSound();
        assertEquals(Uri.parse("content://com.sellerex.clashroyale.assetprovider/chime.ogg"), sound);

        // Opening it runs AssetProvider.openAssetFile, so the descriptor covers the whole asset.
        try (AssetFileDescriptor fd = app.getContentResolver().openAssetFileDescriptor(sound, "r")) {
            assertEquals(app.getAssets().open("chime.ogg").available(), fd.getLength());
        }
        try {
            // A missing asset surfaces as the FileNotFoundException that AssetProvider rethrows.
            app.getContentResolver().openAssetFileDescriptor(Uri.parse("content://com.sellerex.clashroyale.assetprovider/none.ogg"), "r");
            fail("a missing sound opened");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void serviceGoesThroughTheForegroundInBothCalls() {
        GameService service = Robolectric.buildService(GameService.class).create().get();
        ShadowService shadow = shadowOf(service);

        // Alone, startForegroundNotification enters and leaves the foreground at once, removing
        // its notification and creating the default channel at low importance.
        NotificationHelper.startForegroundNotification(app, service);
        assertEquals(-1, shadow.getLastForegroundNotificationId());
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.getNotificationShouldRemoved());
        assertEquals(0, shadowOf(notificationManager).size());
        assertEquals(NotificationManager.IMPORTANCE_LOW, notificationManager.getNotificationChannel("default").getImportance());

        // Via showNotification the foreground id is the title's hashCode and the notification
        // stays posted after the foreground stops.
        Notification shown = show("", "", service);
        assertEquals("title".hashCode(), shadow.getLastForegroundNotificationId());
        assertTrue(shadow.isForegroundStopped());
        assertFalse(shadow.getNotificationShouldRemoved());
        assertEquals("default", shown.getChannelId());
    }
}
