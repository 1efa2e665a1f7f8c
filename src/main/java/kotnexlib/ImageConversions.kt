package kotnexlib

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** Reads an encoded image (png, jpeg, ...) as ImageHelper scales it; null when ImageIO can't read it. */
fun asBufferedImageOrNull(imageByteArray: ByteArray): BufferedImage? = ImageIO.read(ByteArrayInputStream(imageByteArray))

/** Encodes the image in the given ImageIO format, e.g. "png". */
fun BufferedImage.toByteArray(imageFormat: String): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(this, imageFormat, it) }.toByteArray()
