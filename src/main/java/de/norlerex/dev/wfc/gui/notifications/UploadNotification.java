package de.norlerex.dev.wfc.gui.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.norlerex.R;
import de.norlerex.dev.wfc.model.Login;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.other.Utils;
import de.norlerex.dev.wfc.services.AppService;
import de.norlerex.dev.wfc.services.LoginService;
import de.norlerex.dev.wfc.services.SettingsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Diese Klasse übernimmt die Anzeige und das "update" der Notifications für den Status des Uploads
 **/
public class UploadNotification {

    private static final String NOTIFICATION_CHANNEL_ID_UPLOAD = "wfc_upload";
    private static final String NOTIFICATION_CHANNEL_NAME_UPLOAD = "wfc_upload";
    private static final String NOTIFICATION_CHANNEL_DESCRIPTION_UPLOAD = "upload";
    //UID der Notification um mehrere übereinander zu legen
    private final int uid = (int) (System.currentTimeMillis() % 1000000L);

    private Context context;
    /**
     * Stays empty until a login with a username is found. updateGUI retries on each update.
     */
    private String username = "";
    /**
     * Orders whose upload is still running. When it is empty, the batch is over.
     */
    private final List<Order> orders = new ArrayList<>();
    /**
     * Count of successful uploads. It is never reset, so a reused instance keeps counting from
     * earlier batches.
     */
    private int done = 0;
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    private NotificationManagerCompat notificationManagerCompat;

    /**
     * Prepares the builder but posts nothing; the notification first appears on uploadStarted.
     */
    public UploadNotification() {
        start();
    }

    public void start() {
        this.context = AppService.getInstance().getContext().getApplicationContext();
        createNotificationChannel(context);
        setUsername();

        builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_UPLOAD)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(context.getString(R.string.notification_uploading))
                .setContentText(username)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true)
                .setProgress(0, 0, true);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
        }
    }

    /**
     * Informiert die Notification darüber, dass der Upload für eine Bestellung gestartet wurde
     * @param order Die Bestellung, zu der, die Meldung erfolgt
     */
    public void uploadStarted(Order order) {
        // The same order added twice needs two finish calls before the list is empty, because
        // remove drops only one entry.
        orders.add(order);
        builder.setContentTitle(context.getString(R.string.notification_uploading))
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setProgress(0, 0, true);
        updateGUI();
    }

    /**
     * Informiert die Notification darüber, dass der Upload für eine Bestellung erfolgreich beendet wurde
     * @param order Die erfolgreich hochgeladene Bestellung
     */
    public void uploadDone(Order order) {
        done++;
        uploadFinished(order);
    }


    /**
     * 	Informiert die Notification darüber, dass der Upload für eine Bestellung beendet wurde
     * @param order Die hochgeladene Bestellung
     *
     */
    public void uploadFinished(Order order) {
        // Every started order must end here, through uploadDone on success or directly on failure.
        // Otherwise the list never empties and the final state never shows.
        orders.remove(order);
        if (orders.size() == 0) {
            // When none succeeded, the progress notification is removed instead of showing "0
            // uploads done".
            if (done > 0) {
                String title = "";
                title += done + " ";
                // Only a count of exactly 1 takes the singular label.
                if (done == 1) {
                    title += context.getString(R.string.notification_upload_done);
                } else {
                    title += context.getString(R.string.notification_uploads_done);
                }
                builder.setContentTitle(title)
                        .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                        .setProgress(0, 0, false);
                updateGUI();
            } else {
                cancel();
            }
        }
    }

    /**
     * 	Alle Benachrichtigungen zum Upload werden abgebrochen
     */
    public void cancel() {
        // Unlike the download version, this cancels regardless of the upload-notification setting.
        if (notificationManager != null) {
            notificationManager.cancel(uid);
        } else {
            notificationManagerCompat.cancel(uid);
        }
    }


    /**
     * 	Die Benachrichtigung, wie Titel, Benutzername, Fortschritt usw., wird aktualisiert
     */
    private void updateGUI() {
        if (SettingsService.INSTANCE.getSettings().getUploadNotification()) {
            // Retried on every update, because the login may not have been available when start()
            // ran.
            setUsername();
            if (notificationManager != null) {
                notificationManager.notify(uid, builder.build());
            } else {
                notificationManagerCompat.notify(uid, builder.build());
            }
        }
    }


    /**
     * Setzt den Benutzernamen der Notification, falls er noch nicht gesetzt ist
     */
    private void setUsername() {
        // Once set, the username is never looked up again, even if the login changes.
        if (username.length() == 0) {
            Login login = LoginService.getInstance().getLoginSafe(context);
            if (login != null && login.getUsername() != null) {
                username = login.getUsername();
                // setUsername runs before the builder exists in start(), which sets the content
                // text itself, so this step is skipped there.
                if (builder != null) {
                    builder.setContentText(username);
                }
            }
        }
    }

    /**
     * Erstellt einen NotificationChannel für die Upload-Benachrichtigungen
     *
     * @param context Context der aktuellen Activity oder des Services
     */
    private void createNotificationChannel(Context context) {
        // Channels exist only from API 26; below that, the compat manager posts without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_UPLOAD, NOTIFICATION_CHANNEL_NAME_UPLOAD, NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION_UPLOAD);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);

            notificationManager = Utils.checkForNullAndWarn(context.getSystemService(NotificationManager.class),
                    "UploadNotification#createNotificationChannel",
                    "Fehler beim Anlegen des Nachrichtenchannels");

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        } else {
            notificationManagerCompat = NotificationManagerCompat.from(context);
        }
    }
}
