/*
 * Turns alarm intents and direct calls into Android notifications for the app. An alarm reaches
 * processAlarm, which finds the package's launch activity class and gives it, with the intent, to
 * a BackgroundCheckTask. showNotificationFromIntent reads the extras into plain values and
 * forwards them to showNotification only while no GameApp instance exists or the game is in the
 * background. showNotification builds the notification from those values, creates its channel on
 * Android O and later, and posts it through NotificationManager or, when given a service, as that
 * service's foreground notification. startForegroundNotification and showNotification share the
 * "default" channel id and the app-name lookup in getAppName.
 */
package com.sellerex.titan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Holds no state: every member is static, so callers use it without an instance.
 */
public class NotificationHelper {

    /**
     * Does nothing below Android O or without a service. Otherwise it briefly puts the service in
     * the foreground with a bare notification on the low-importance "default" channel.
     * STOP_FOREGROUND_REMOVE then takes that notification away.
     */
    public static void startForegroundNotification(Context context, Service service) {
        if (service != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                String appName = getAppName(context);
                // Creating a channel whose id already exists does not fail; the system keeps that
                // channel and only updates its name, so this call is harmless on every start.
                NotificationChannel chan = new NotificationChannel("default", appName, NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(chan);
            }

            ApplicationInfo appInfo = context.getApplicationInfo();

            Notification notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(appInfo.icon)
                    .setGroup(context.getPackageName())
                    .setAutoCancel(true)
                    .setChannelId("default")
                    .build();

            service.startForeground(-1, notification);
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        }
    }

    /**
     * Tries a string resource literally named app_name in this package first, then the manifest's
     * label resource. It falls back to the non-localized label only when both ids are 0, because
     * getIdentifier and labelRes report "none" as 0 instead of throwing.
     */
    private static String getAppName(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        Resources resources = context.getResources();
        int stringId = resources.getIdentifier("app_name", "string", context.getPackageName());
        if (stringId == 0) {
            stringId = appInfo.labelRes;
        }
        return stringId == 0 ? appInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Any exception in this chain is swallowed and no task is started, for example when
     * getLaunchIntentForPackage returns null for a package without a launcher activity and
     * getComponent then throws.
     */
    public static void processAlarm(Context context, Intent data) {
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            Intent resultActivityIntent = packageManager.getLaunchIntentForPackage(packageName);
            ComponentName componentName = resultActivityIntent.getComponent();
            String className = componentName.getClassName();
            // The launch activity's class is loaded by name so that a tap on the notification can
            // reopen that activity.
            Class<?> resultActivity = Class.forName(className);

            BackgroundCheckTask bgCheck = new BackgroundCheckTask(context, data, resultActivity);
            bgCheck.execute();
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing when the intent carries no extras. A missing string extra reads as null and a
     * missing int as 0, so an intent without "id" cancels id 0 and one without "color" keeps the
     * default color.
     */
    public static void showNotificationFromIntent(Context context, Intent data, Class<?> resultActivity) {
        Bundle dataBundle = data.getExtras();
        if (dataBundle != null) {
            String title = null;
            if (dataBundle.containsKey("title")) title = dataBundle.getString("title");
            String body = dataBundle.getString("msg");
            String sound = dataBundle.getString("sound");
            int id = dataBundle.getInt("id");
            String userId = dataBundle.getString("userId");
            String imageUrl = dataBundle.getString("imageURL");
            String channelId = dataBundle.getString("channelId");
            String channelName = dataBundle.getString("channelName");
            String channelDesc = dataBundle.getString("channelDesc");
            int color = dataBundle.getInt("color");
            GameApp app = GameApp.getInstance();
            // While the game is in the foreground, the alarm shows nothing. Passing a null service
            // makes showNotification post through NotificationManager.notify.
            if (app == null || app.inBackground) {
                NotificationHelper.showNotification(context, body, title, sound, userId, imageUrl, channelId, channelName, channelDesc, color, resultActivity, null);
            }
            // Runs in both branches, so the alarm's id goes to GameApp.cancelNotification whether
            // or not a notification was just posted.
            GameApp.cancelNotification(id);
        }
    }

    /**
     * Returns silently when the system has no NotificationManager. Builder settings come first,
     * then the channel on O, and only after build() are defaults and flags ORed in, because those
     * fields exist only on the built Notification. The image download runs on the calling thread,
     * and network access on the main thread throws NetworkOnMainThreadException, which the
     * IOException catch below does not handle, so callers with an imageUrl must be off the main
     * thread.
     */
    public static void showNotification(final Context context, String body, String title, String sound, String userId, String imageUrl, String channelId, String channelName, String channelDesc, int color, Class<?> resultActivity, Service service) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            ApplicationInfo appInfo = context.getApplicationInfo();
            String packageName = context.getPackageName();

            Resources resources = context.getResources();

            String appName = getAppName(context);
            // On N and later the payload title is used; below N the app name takes the title slot
            // whenever getAppName gave a non-null name. For example, on API 23 with app name
            // "Game" and title "Chest ready", the title shown is "Game".
            String notificationTitle = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || appName == null) ? title : appName;

            // Normalizing null to "" lets the id choice below call isEmpty without a null check.
            if (notificationTitle == null) notificationTitle = "";
            int iconId = appInfo.icon;

                /* Setup the notificationID and PendingIntent*/
            Intent notificationIntent = new Intent(context, resultActivity);
            // With CLEAR_TOP and SINGLE_TOP, an instance of the activity already on top receives
            // the intent through onNewIntent instead of a new instance being created, and
            // activities above it are finished.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            int notificationId;
            // The id also serves as the PendingIntent request code. A non-empty userId keys it, so
            // notifications for the same user replace each other; otherwise the title is hashed,
            // or the body when the title is empty. For example, an empty userId and title with
            // body "Hi" give id "Hi".hashCode() = 72*31+105 = 2337. userId must be non-null here.
            if (!userId.isEmpty()) {
                notificationIntent.putExtra("userId", userId);
                notificationId = userId.hashCode();
            } else notificationId = notificationTitle.isEmpty() ? body.hashCode() : notificationTitle.hashCode();

            // Distinct request codes keep the PendingIntents for different ids apart. With flags
            // 0, an existing PendingIntent with the same code and an equal intent is reused with
            // its old extras.
            PendingIntent pendIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, 0);

                /* Set notification parameters */
            NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context)
                    .setContentIntent(pendIntent)
                    .setSmallIcon(iconId)
                    .setGroup(context.getPackageName())
                    .setAutoCancel(true);

            try {
                // getIdentifier returns 0 when the drawable is absent, so the app icon set on the
                // builder stays as the small icon.
                int smallIconId = resources.getIdentifier("ic_notification", "drawable", packageName);

                if (smallIconId != 0) {
                    notBuilder.setSmallIcon(smallIconId);
                }
            } catch (Resources.NotFoundException ignored) {
            }

            int largeIconId;

            boolean hasOnlineIcon = false;
            // hasOnlineIcon is set only after a download and decode that did not throw. A
            // malformed URL, a timeout or an HTTP error status is an IOException, so each falls
            // through to the bundled ic_icon.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                try {
                    byte[] data = NotificationHelper.downloadImage(imageUrl);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    notBuilder.setLargeIcon(bitmap);
                    hasOnlineIcon = true;
                } catch (IOException ignored) {
                }
            }

            if (!hasOnlineIcon) {
                try {
                    largeIconId = resources.getIdentifier("ic_icon", "drawable", packageName);
                    if (largeIconId != 0) {
                        notBuilder.setLargeIcon(BitmapFactory.decodeResource(resources, largeIconId));

                    }
                } catch (Resources.NotFoundException ignored) {
                }
            }

            // An empty title leaves the content title unset instead of showing a blank line.
            if (notificationTitle != null && !notificationTitle.isEmpty()) {
                notBuilder.setContentTitle(notificationTitle);
            }

            // The body fills the collapsed text, the ticker and the expanded BigTextStyle, so a
            // long message is shown in full when the notification is expanded.
            if (body != null && !body.isEmpty()) {
                notBuilder.setContentText(body);
                notBuilder.setTicker(body);
                notBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            }

            Uri soundUri = null;
            if (sound != null && !sound.isEmpty()) {
                sound = sound.replaceAll("res/", "").replaceAll("\\.wav", "\\.ogg").replaceAll("\\.caf", "\\.ogg");

                String authority = context.getPackageName() + ".assetprovider";
                soundUri = Uri.parse("content://" + authority + "/" + sound);
                notBuilder.setSound(soundUri);
            }

            // A color of 0, which is what a missing extra yields, keeps the system's default
            // accent.
            if (color != 0) {
                notBuilder.setColor(color);
            }

            // The channel is created on each call. The fallback id "default" is the same channel
            // startForegroundNotification uses. From O on, the sound plays only as the channel's.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (channelId == null || channelId.isEmpty()) channelId = "default";
                // A missing channel name falls back to the app name, or to the platform's
                // "untitled" string when getAppName gave null.
                if (channelName == null || channelName.isEmpty()) {
                    if (appName != null) {
                        channelName = appName;
                    } else {
                        channelName = context.getString(android.R.string.untitled);
                    }
                }

                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);

                if (channelDesc != null) {
                    notificationChannel.setDescription(channelDesc);
                }
                if (soundUri != null) {
                    // A channel's sound and importance are fixed once the channel exists, so this
                    // sound takes effect only the first time a given channelId is created; a
                    // different sound needs a different channel id.
                    notificationChannel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                }

                nm.createNotificationChannel(notificationChannel);
                notBuilder.setChannelId(channelId);
            }

            Notification notification = notBuilder.build();

            /* Use the default sound when no custom sound is set. */
            if (sound == null || sound.isEmpty()) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }

            // defaults is a bit mask, so OR keeps the DEFAULT_SOUND bit that may have been set
            // just above.
            notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            try {
                if (service != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // STOP_FOREGROUND_DETACH leaves the notification showing after the service
                    // leaves the foreground. A SecurityException is dropped silently.
                    service.startForeground(notificationId, notification);
                    service.stopForeground(Service.STOP_FOREGROUND_DETACH);
                } else {
                    // Posting with an id that is already showing replaces that notification in
                    // place.
                    nm.notify(notificationId, notification);
                }
            } catch (SecurityException ignored) {

            } catch (Exception e) {
                // Any other exception is passed to GameApp.debuggerException and not rethrown, so
                // a failed post never reaches the caller.
                GameApp.debuggerException(e);
            }
        }
    }

    /**
     * Opens a GET request, reads the whole body into memory through readStream, and closes the
     * stream in finally even when reading throws. An error status makes getInputStream throw an
     * IOException, so no error page is ever decoded as an image.
     */
    private static byte[] downloadImage(String address) throws IOException {
        InputStream is = null;

        byte[] result;
        try {
            URL url = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Both limits are 5000 ms: one for connecting and one for each blocking read, not for
            // the whole download.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();
            is = conn.getInputStream();
            result = readStream(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return result;
    }

    /**
     * Reads 16384-byte chunks until read returns -1, appending exactly len bytes each time because
     * a read may fill only part of the buffer. For example, a 40000-byte body arrives in reads of
     * at most 16384 bytes and yields an array of length 40000; an empty stream yields an empty
     * array.
     */
    private static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        while (true) {
            int len = is.read(buf, 0, buf.length);
            if (len == -1) {
                break;
            }
            baos.write(buf, 0, len);
        }
        baos.flush();
        return baos.toByteArray();
    }
}
