/*
 * Captures a photo through the camera app into a temporary JPEG, then writes a rotated, downscaled
 * copy and wraps its path with the order context in an ImageData. takePicture stores the order,
 * process, step, component, identifier and document type in fields, creates the temp file and
 * launches the capture. After the activity result, getImageData reads those same fields, so the
 * two calls must be made in that order on the same instance. getScaledImage decodes the temp file,
 * applies the EXIF rotation and a width limit, writes the result at quality 90 and then deletes
 * the temp file whether or not writing succeeded.
 */
package de.norlerex.dev.wfc.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.widget.Toast;

import com.bugfender.sdk.Bugfender;

import de.norlerex.R;
import de.norlerex.dev.wfc.WFC;
import de.norlerex.dev.wfc.enums.DocumentType;
import de.norlerex.dev.wfc.gui.activities.LeftDrawerActivity;
import de.norlerex.dev.wfc.intents.TakePictureIntent;
import de.norlerex.dev.wfc.model.persistance.ImageData;
import de.norlerex.dev.wfc.other.WfcApplicationKt;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import me.echodev.resizer.util.FileUtils;

public class CameraManager {

    /**
     * Rotation angles in degrees passed to Matrix.postRotate; 0 covers every EXIF value other than
     * rotate 90, 180 and 270.
     */
    private static final int ORIENTATION_PORTRAIT = 90;
    private static final int ORIENTATION_LANDSCAPE_UPSIDE_DOWN = 180;
    private static final int ORIENTATION_PORTRAIT_UPSIDE_DOWN = 270;
    private static final int ORIENTATION_LANDSCAPE = 0;
    /**
     * Target width in pixels of the final image: 1080 when it is shown portrait after rotation,
     * 1920 for landscape.
     */
    private static final float MAX_WIDTH_PORTAIT = 1080;
    private static final float MAX_WIDTH_LANDSCAPE = 1920;
    private static final int QUALITY = 90;
    private static final String FILE_TMP = "_TMP";
    private final LeftDrawerActivity leftDrawerActivity;
    /**
     * Set by createImageFile and read by clear, getExifRotateDegree and getScaledImage, which
     * throw a NullPointerException if no file was created yet.
     */
    private File imageFileTmp;
    private File path;
    private String fileName;
    private String orderId;
    private String orderNo;
    private Integer processId;
    private Integer stepId;
    private Integer componentId;
    private String identifier;
    private DocumentType documentType;

    public CameraManager(LeftDrawerActivity activity) {
        leftDrawerActivity = activity;
    }

    private void createImageFile() throws IOException {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // Joins orderNo, document type, identifier and a millisecond timestamp with underscores,
        // so two captures of the same item get different names unless they fall in the same
        // millisecond.
        fileName = orderNo + "_" + documentType + "_" + identifier + "_" + simpleDateFormat.format(Calendar.getInstance().getTime());

        // The same app-specific pictures directory also receives the scaled output in
        // getScaledImage.
        path = leftDrawerActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        imageFileTmp = new File(path, fileName + FILE_TMP + ".jpg");
        imageFileTmp.createNewFile();
    }

    public void takePicture(String orderId, String orderNo, Integer processId, Integer stepId, Integer componentId,
                            String identifier, DocumentType documentType) throws IOException {

        // Stored before the capture starts because the result arrives later through the activity,
        // and getImageData builds the ImageData from these fields.
        this.orderId = orderId;
        this.orderNo = orderNo;
        this.processId = processId;
        this.stepId = stepId;
        this.componentId = componentId;
        this.identifier = identifier;
        this.documentType = documentType;

        TakePictureIntent takePictureIntent = new TakePictureIntent(leftDrawerActivity);
        // When isReady is false no file is created and nothing starts, but the fields above are
        // still overwritten.
        if (takePictureIntent.isReady()) {
            createImageFile();
            takePictureIntent.setFile(imageFileTmp);
            try {
                leftDrawerActivity.startActivityForResult(takePictureIntent, WFC.REQUEST_IMAGE_CAPTURE);
            } catch (Exception e) {
                // A failed launch is only logged; the temp file just created stays on disk until
                // clear runs.
                WfcApplicationKt.errorLogJava(this, e);
            }
        }
    }

    public void clear() {
        new File(imageFileTmp.getAbsolutePath()).delete();
    }

    /**
     * This must run only after takePicture and a finished capture, because orderId must parse as a
     * long and the temp file must exist. Returns null if the image could not be scaled.
     */
    public ImageData getImageData(Context context) {
        File scaledImage = getScaledImage(context);
        if (scaledImage == null) {
            return null;
        }
        return new ImageData(Long.parseLong(orderId), processId, stepId, componentId, identifier,
                             scaledImage.getAbsolutePath(), documentType);
    }

    /**
     * Maps the EXIF orientation tag of the temp file to degrees. A missing tag leaves rotation at
     * -1 and a read error is logged; both, like every other tag value, fall through to 0.
     */
    private int getExifRotateDegree() {

        try {
            Integer rotation = -1;
            ExifInterface exif = new ExifInterface(imageFileTmp.getAbsolutePath());
            String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (orientation != null) {
                rotation = Integer.parseInt(orientation);
            }
            if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                return ORIENTATION_PORTRAIT;
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                return ORIENTATION_LANDSCAPE_UPSIDE_DOWN;
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                return ORIENTATION_PORTRAIT_UPSIDE_DOWN;
            }
        } catch (IOException ex) {
            Bugfender.e(WfcApplicationKt.getTAG(this), "CameraManager#getExifRotateDegree, ex=" + ex);
            WfcApplicationKt.errorLogJava(this, ex);
        }
        return ORIENTATION_LANDSCAPE;
    }

    @SuppressWarnings({"ResultOfMethodCallIgnored", "ResultOfObjectAllocationIgnored"})
    private File getScaledImage(Context context) {

        // The output JPEG path is built from the pictures directory and fileName without the temp
        // suffix.
        String resizedFilePath = FileUtils.getOutputFilePath( Bitmap.CompressFormat.JPEG, path.getAbsolutePath(), fileName, imageFileTmp);
        boolean written = false;

        try {
            Bitmap bitmap = getScaledBitmap();

            FileUtils.writeBitmapToFile(bitmap, Bitmap.CompressFormat.JPEG, QUALITY, resizedFilePath);
            // Set only after the write returns, so any exception leaves it false and null is
            // returned.
            written = true;
            bitmap.recycle();
            System.gc();

        }catch (IOException ex) {
            // Each failure type shows its own toast on the given context and is logged; none is
            // rethrown.
            Toast.makeText(context, R.string.io_exception, Toast.LENGTH_LONG).show();
            WfcApplicationKt.errorLogJava(this, ex);
        } catch (OutOfMemoryError ex) {
            Toast.makeText(context, R.string.out_of_memory_error, Toast.LENGTH_LONG).show();
            WfcApplicationKt.errorLogJava(this, ex);
        } catch (Exception ex) {
            Toast.makeText(context, R.string.unknown_exception, Toast.LENGTH_LONG).show();
            WfcApplicationKt.errorLogJava(this, ex);
        }

        // The temp file is deleted even when scaling failed, and null is then returned.
        clear();
        return written ? new File(resizedFilePath) : null;
    }

    private Bitmap getScaledBitmap() throws OutOfMemoryError {

        BitmapFactory.Options options = new BitmapFactory.Options();

        // A full decode is needed: the pixels feed createBitmap and outWidth and outHeight are
        // read below.
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(imageFileTmp.getAbsolutePath(), options);

        int exifRotateDegree = getExifRotateDegree();
        float maxWidth, width;
        // At 0 and 180 degrees the stored width stays horizontal and is limited to 1920; at 90 and
        // 270 the stored height becomes the shown width and is limited to 1080.
        if (exifRotateDegree == ORIENTATION_LANDSCAPE || exifRotateDegree == ORIENTATION_LANDSCAPE_UPSIDE_DOWN) {
            maxWidth = MAX_WIDTH_LANDSCAPE;
            width = options.outWidth;
        } else {
            maxWidth = MAX_WIDTH_PORTAIT;
            width = options.outHeight;
        }

        // Example: a 4000x3000 capture tagged rotate 90 gives 1080/3000 = 0.36, so 1440x1080
        // pixels, shown as 1080x1440 after rotation; untagged, 1920/4000 = 0.48 gives 1920x1440.
        float scale = maxWidth / width;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(exifRotateDegree);
        return Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
    }
}
