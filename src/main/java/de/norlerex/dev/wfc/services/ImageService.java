/*
 * Builds the Retrofit client for media uploads and hands the image sync of an order to
 * ImageServiceExtended, passing itself as the upload callback. Retries come back through
 * retryImageUpload and re-enter the same sync with the count handed back. The final success or
 * failure is forwarded to the one ImageDataSyncCallback set by the caller. init must run before a
 * sync, because mediaInterface is null until then, and the sync callback must be set before a sync
 * finishes, or the forwarding calls throw a NullPointerException.
 */
package de.norlerex.dev.wfc.services;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.norlerex.dev.wfc.WFC;
import de.norlerex.dev.wfc.converter.CalendarConverter;
import de.norlerex.dev.wfc.interfaces.callbacks.ImageDataSyncCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.ImageUploadCallback;
import de.norlerex.dev.wfc.interfaces.retrofit.MediaInterface;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.SyncOptions;
import de.norlerex.dev.wfc.other.AuthInterceptor;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ImageService implements ImageUploadCallback {
    public static final String DEFAULT_MIME_TYPE = "*/*";

    private static final ImageService ourInstance = new ImageService();
    private Retrofit retrofit;
    private MediaInterface mediaInterface;

    private ImageDataSyncCallback imageDataSyncCallback;

    public static ImageService getInstance() {
        return ourInstance;
    }

    private ImageService() {
    }

    /**
     * Must run before any sync. Calendar values, including subclasses, are converted by
     * CalendarConverter. Each request passes through AuthInterceptor, and reads may take up to 300
     * seconds while writes time out after 30.
     */
    public void init(Context context) {
        Gson gson = new GsonBuilder()
                .registerTypeHierarchyAdapter(Calendar.class, new CalendarConverter())
                .create();

        // Retrofit rejects a base URL that does not end with a slash, so the server URL from WFC
        // must end with one.
        retrofit = new Retrofit.Builder()
                .baseUrl(WFC.getServerUrl(context))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(new OkHttpClient().newBuilder().addInterceptor(new AuthInterceptor())
                        .readTimeout(300, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .build())
                .build();

        mediaInterface = retrofit.create(MediaInterface.class);
    }

    /**
     * Starts a sync with the retry count taken from the settings.
     */
    public void syncImagesCompressed(Order order, SyncOptions syncOptions) {
        ImageServiceExtended.INSTANCE.syncImagesCompressed(order, SettingsService.INSTANCE.getSettings().getImageRetryCounter(), syncOptions, this, AppService.getInstance().getContext(), mediaInterface);
    }

    /**
     * Gibt den MIME Type zu einer Uri zurück.
     * Wenn kein Mime Type gefunden werden kann, wird null zurückgegeben.
     * */
    @Nullable
    public String getMimeType(Uri uri) {
        // An unknown or missing extension yields null. For example, "photo.JPG" gives the
        // extension "JPG", which is lowercased to "jpg" and maps to "image/jpeg".
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

        return mimeType;
    }

    @Override
    public void retryImageUpload(Order order, int retryCount, SyncOptions syncOptions) {
        ImageServiceExtended.INSTANCE.syncImagesCompressed(order, retryCount, syncOptions, this, AppService.getInstance().getContext(), mediaInterface);
    }

    @Override
    public void onAllImagesUploadSuccess(Order order, SyncOptions syncOptions) {
        // Forwards to the caller's callback, which must have been set through
        // setImageDataSyncCallback.
        imageDataSyncCallback.onImageDataSyncSuccess(order, syncOptions);
    }

    @Override
    public void onImagesUploadFailed(Order order, SyncOptions syncOptions) {
        imageDataSyncCallback.onImageDataSyncFailed(order, syncOptions);
    }

    /**
     * Holds a single listener, and each call replaces the previous one.
     */
    public void setImageDataSyncCallback(ImageDataSyncCallback imageDataSyncCallback) {
        this.imageDataSyncCallback = imageDataSyncCallback;
    }
}
