/*
 * Builds and posts the high-priority new-message notification that MeshService raises for packets
 * carrying a stored tag. ensureChannel creates the message channel once; it is called when the
 * service creates its channels and again before every post. Every message reuses one notification
 * id, so several arrivals show as a single entry. A separate public version with only generic text
 * is what a secure lock screen shows.
 */
package app.drasatia.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Powiadomienie o nowej wiadomości. Bez tresci: na zablokowanym ekranie widac tylko
 * ogolna informacje.
 */
final class Notifier {

    // kanal o wysokiej waznosci, osobny od cichego kanalu uslugi
    static final String CH_MSG = "drasatia_messages";
    private static final int NOTIF_MSG = 19539;

    private Notifier() {}

    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Skips creation when the channel already exists, so the call made before every post costs
        // one lookup.
        if (nm == null || nm.getNotificationChannel(CH_MSG) != null) return;
        NotificationChannel ch = new NotificationChannel(CH_MSG, ctx.getString(R.string.notif_channel_messages),
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(ctx.getString(R.string.notif_channel_messages_desc));
        // Private visibility hides the full notification on a secure lock screen and shows the
        // public version instead.
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(ch);
    }

    /**
     * 1 powiadomienie o nowej wiadomości -> tylko informacja, nic wiecej
     */
    static void newMessage(Context ctx) {
        try {
            ensureChannel(ctx);
            // publiczna wersja: co widać na zablokowanym ekranie
            Notification pub = new NotificationCompat.Builder(ctx, CH_MSG)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle("Drasatia")
                    .setContentText(ctx.getString(R.string.notif_new_message))
                    .build();
            // Auto-cancel removes the notification once tapped, and the tap opens the app through
            // openApp.
            Notification n = new NotificationCompat.Builder(ctx, CH_MSG)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(ctx.getString(R.string.notif_new_message))
                    .setContentText(ctx.getString(R.string.notif_open_to_read))
                    .setContentIntent(openApp(ctx))
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setPublicVersion(pub)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build();
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed NOTIF_MSG id makes a new message replace an unread earlier notification
            // instead of stacking.
            if (nm != null) nm.notify(NOTIF_MSG, n);
        } catch (SecurityException ignored) {
            // brak przyznanego POST_NOTIFICATIONS: okej; cichy odbiór działa bez powiadomienia
        }
    }

    /**
     * Uses the launcher intent, falling back to MainActivity, with request code 0, in the same way
     * as MeshService.openApp.
     */
    static PendingIntent openApp(Context ctx) {
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (i == null) i = new Intent(ctx, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(ctx, 0, i, flags);
    }
}
