// Stand-in for me.echodev.resizer.util.FileUtils (Resizer image library by hkk595), written from the app's
// calls: builds the path of a resized image and writes a bitmap there with Bitmap.compress.
package me.echodev.resizer.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Path in outputDirPath for the output file: outputFilename plus the extension of the format, or the
     * source image's own name when no output name is given.
     */
    public static String getOutputFilePath(Bitmap.CompressFormat compressFormat, String outputDirPath,
                                           String outputFilename, File sourceImage) {
        String name = outputFilename == null
                ? sourceImage.getName()
                : outputFilename + "." + extension(compressFormat);
        return outputDirPath + File.separator + name;
    }

    /** Compresses bitmap into the file at filePath (created or overwritten, folders included). */
    public static void writeBitmapToFile(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality,
                                         String filePath) throws IOException {
        File file = new File(filePath);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create folder " + dir);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(compressFormat, quality, out)) {
                throw new IOException("Bitmap could not be written as " + compressFormat + " to " + filePath);
            }
            out.flush();
        }
    }

    private static String extension(Bitmap.CompressFormat compressFormat) {
        if (compressFormat == Bitmap.CompressFormat.JPEG) return "jpg";
        if (compressFormat == Bitmap.CompressFormat.PNG) return "png";
        return "webp";
    }
}
