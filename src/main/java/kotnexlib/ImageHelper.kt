package kotnexlib

import java.awt.Image
import java.awt.image.BufferedImage

/**
 * The graphics context from newImage.graphics is never disposed. The image is drawn at 0,0 without
 * keeping its aspect ratio, so a different ratio in widthPx and heightPx distorts it. Zero or
 * negative sizes make the BufferedImage constructor throw, which yields null. Pixels that are
 * still loading when drawImage is called may be missing from the output.
 */
data object ImageHelper {
    /**
     * Scales an image represented as a ByteArray to the specified dimensions.
     *
     * This function uses the provided scale function from the Java 2D library to resize the image.
     * The scaled image is then converted back to a ByteArray of the specified image format.
     *
     * @param imageByteArray The input image as a ByteArray.
     * @param widthPx The desired width of the scaled image.
     * @param heightPx The desired height of the scaled image.
     * @param scaleType The scaling algorithm to be used. Default is [Image.SCALE_DEFAULT].
     * @param imageType The color model of the scaled image. Default is [BufferedImage.TYPE_INT_RGB].
     * @param imageFormat The format of the resulting image as a String (e.g., "png", "jpeg").
     * @return The scaled image as a ByteArray or null if an error occurs during scaling or conversion.
     */
    fun scaleImage(
        imageByteArray: ByteArray,
        widthPx: Int,
        heightPx: Int,
        scaleType: Int = Image.SCALE_DEFAULT,
        imageType: Int = BufferedImage.TYPE_INT_RGB,
        imageFormat: String = "png"
    ): ByteArray? {
        // Any failure is printed and turned into null, so callers cannot tell bad input apart from
        // an unsupported format.
        return try {
            // Convert the input ByteArray to a BufferedImage
            val image = asBufferedImageOrNull(imageByteArray) ?: throw IllegalArgumentException("Error converting ByteArray to BufferedImage")

            // Use the provided scale function to scale the image
            val scaledImg = image.getScaledInstance(widthPx, heightPx, scaleType)

            // Create a new BufferedImage with the specified dimensions and color model
            val newImage = BufferedImage(widthPx, heightPx, imageType)

            // Draw the scaled image onto the new BufferedImage
            newImage.graphics.drawImage(scaledImg, 0, 0, null)

            // Convert the scaled image to ByteArray and return
            newImage.toByteArray(imageFormat)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
