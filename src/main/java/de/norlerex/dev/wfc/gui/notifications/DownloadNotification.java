/*
 * Shows one progress notification for a download run and updates it in stages. start creates the
 * channel, the builder and the manager, and posts an indeterminate "downloading" state. The update
 * and show methods then change the title and progress on that same builder. finish switches to the
 * done icon and shows a summary of counts. Every post uses the same uid, so each call replaces the
 * previous notification. start must run before any other method, because it sets the context,
 * builder and managers.
 */
package de.norlerex.dev.wfc.gui.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.norlerex.R;
import de.norlerex.dev.wfc.model.Login;
import de.norlerex.dev.wfc.other.Utils;
import de.norlerex.dev.wfc.services.AppService;
import de.norlerex.dev.wfc.services.LoginService;
import de.norlerex.dev.wfc.services.SettingsService;

/**
 * Diese Klasse übernimmt die Anzeige und das "update" der Notifications für den Status des Downloads
 **/
public class DownloadNotification {

    /**
     * On API 26 and above the builder must name an existing channel, and createNotificationChannel
     * creates it before the builder is made.
     */
    private static final String NOTIFICATION_CHANNEL_ID_DOWNLOAD = "wfc_download";
    private static final String NOTIFICATION_CHANNEL_NAME_DOWNLOAD = "wfc_download";
    private static final String NOTIFICATION_CHANNEL_DESCRIPTION_DOWNLOAD = "download";
    /**
     * 1000 * 60 * 5 = 300000 ms, which is five minutes. It is passed to setTimeoutAfter so the
     * notification disappears on its own after that time.
     */
    private static final long NOTIFICATION_TIME_OUT = 1000L * 60L * 5L;
    private static final long RETRY_DELAY = 1000L;
    //UID der Notification um mehrere übereinander zu legen
    private final int uid = (int) (System.currentTimeMillis() % 1000000L);

    private Context context;
    private NotificationCompat.Builder builder;
    /**
     * Holds text built by setLabels and shown by finish(). start resets this to empty, so finish()
     * without arguments shows an empty title unless setLabels ran first.
     */
    private String finishLabel;
    private String finishResults;
    /**
     * createNotificationChannel sets this manager on API 26 and above and
     * notificationManagerCompat below that. updateGUI and cancel use this one when it is non-null
     * and the compat one otherwise.
     */
    private NotificationManager notificationManager;
    private NotificationManagerCompat notificationManagerCompat;

    public void start() {
        finishResults = "";
        finishLabel = "";
        context = AppService.getInstance().getContext().getApplicationContext();
        createNotificationChannel(context);

        // Falls back to an empty string when there is no login or no name, so the content text is
        // never null.
        String username = "";
        Login login = LoginService.getInstance().getLoginSafe(context);
        if (login != null && login.getUsername() != null) {
            username = login.getUsername();
        }

        // The indeterminate bar (0, 0, true) stays until a save progress or finish sets real
        // values. The timeout removes a notification that is never finished.
        builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_DOWNLOAD)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.notification_downloading))
                .setContentText(username)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true)
                .setProgress(0, 0, true)
                .setTimeoutAfter(NOTIFICATION_TIME_OUT);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
        }


        // Posts the initial state at once, but only if the download-notification setting is on.
        updateGUI();
    }

    /**
     * Setzt den Inhalt der Notification auf Anzeige des aktuellen Speicherstatus
     *
     * @param max      Maximalwert des Fortschritts
     * @param progress Aktueller Fortschritt beim Speichern
     */
    public void updateSaveProgress(int max, int progress) {
        builder.setContentTitle(context.getString(R.string.notification_saving))
                .setProgress(max, progress, false);
        updateGUI();
        // Posts the same notification a second time after one second. new Handler() binds to the
        // calling thread's Looper, so this method must be called on a thread that has one.
        retryDelayed(RETRY_DELAY);
    }

    private void retryDelayed(long delay) {
        // The delayed call posts whatever the builder holds when it runs, so any title set in the
        // meantime is what gets shown.
        new Handler().postDelayed(this::updateGUI, delay);
    }


    /**
     * 	Beendigt den Download und erzeugt die entsprechenden Labels
     * @param num Gesamte Anzahl der Bestellungen
     * @param statistics Anzahl der hinzugefügten, geänderten, gelöschten, reaktivierten und ignorierten Bestellungen
     */
    public void finish(int num, int[] statistics) {
        // setLabels must run before finish() so that the title and the expanded text contain these
        // counts.
        setLabels(num, statistics);
        finish();
    }

    /**
     * 	Beendigt den Download und setzt die Notification auf Finish
     */
    public void finish() {
        // Progress (0, 0, false) removes the bar. BigTextStyle shows the multi-line summary when
        // the notification is expanded.
        builder.setContentTitle(finishLabel)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setProgress(0, 0, false)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(finishResults));
        updateGUI();
    }

    /**
     * 	Erzeugt die Beschreibungen für das "Finish" des Downloads
     */
    private void setLabels(int num, int[] statistics) {
        finishLabel = "";
        finishLabel += num + " ";
        // For example, num 1 gives "1 " plus the singular done text, and num 3 gives "3 " plus the
        // plural text.
        if (num == 1) {
            finishLabel += context.getString(R.string.notification_download_done);
        } else {
            finishLabel += context.getString(R.string.notification_downloads_done);
        }
        finishResults = "";
        // Maps index 0 to added, 1 to updated, 2 to reactivated, 3 to ignored and 4 to deleted, so
        // the array needs at least five entries. The last line has no trailing newline.
        finishResults += context.getString(R.string.order_added) + " " + statistics[0] + "\n";
        finishResults += context.getString(R.string.order_updated) + " " + statistics[1] + "\n";
        finishResults += context.getString(R.string.order_reactivated) + " " + statistics[2] + "\n";
        finishResults += context.getString(R.string.order_ignored) + " " + statistics[3] + "\n";
        finishResults += context.getString(R.string.order_deleted) + " " + statistics[4] + "";
    }

    /**
     * The counts are stored now but shown only by a later finish(). Meanwhile the title changes to
     * the process download with an indeterminate bar.
     */
    public void showProcessDownload(int num, int[] statistics) {
        setLabels(num, statistics);
        builder.setContentTitle(context.getString(R.string.downloading_processes))
                .setProgress(0, 0, true);
        updateGUI();
    }

    public void showCatalogDownload(int num, int[] statistics){
        setLabels(num, statistics);
        builder.setContentTitle(context.getString(R.string.downloading_catalogs))
                .setProgress(0, 0, true);
        updateGUI();
    }

    /**
     * This overload leaves any labels built earlier untouched.
     */
    public void showCatalogDownload(){
        builder.setContentTitle(context.getString(R.string.downloading_catalogs))
                .setProgress(0, 0, true);
        updateGUI();
    }

    /**
     * Alle Benachrichtigungen zum Download werden abgebrochen
     */
    public void cancel() {
        // Like updateGUI, this does nothing while the download-notification setting is off.
        if (SettingsService.INSTANCE.getSettings().getDownloadNotification()) {
            if (notificationManager != null) {
                notificationManager.cancel(uid);
            } else {
                notificationManagerCompat.cancel(uid);
            }
        }
    }

    /**
     * Die Benachrichtigung, wie Titel, Benutzername, Fortschritt usw., wird aktualisiert
     */
    private void updateGUI() {
        if (SettingsService.INSTANCE.getSettings().getDownloadNotification()) {
            if (notificationManager != null) {
                notificationManager.notify(uid, builder.build());
            } else {
                notificationManagerCompat.notify(uid, builder.build());
            }
        }
    }
    /**
     * Erstellt einen NotificationChannel für die Download-Benachrichtigungen
     *
     * @param context Context der aktuellen Activity oder des Services
     */
    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no vibration or sound keeps the frequent progress updates quiet.
            // Creating a channel with an id that already exists does not add a second channel.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_DOWNLOAD, NOTIFICATION_CHANNEL_NAME_DOWNLOAD, NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION_DOWNLOAD);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);

            notificationManager = Utils.checkForNullAndWarn(context.getSystemService(NotificationManager.class),
                    "DownloadNotification#createNotificationChannel",
                    "Fehler beim Anlegen des Nachrichtenchannels");
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        } else {
            // Below API 26 there are no channels, so the compat manager posts the notifications
            // instead.
            notificationManagerCompat = NotificationManagerCompat.from(context);
        }
    }
}
