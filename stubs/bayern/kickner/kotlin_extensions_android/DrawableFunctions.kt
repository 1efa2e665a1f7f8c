// Stand-in for bayern.kickner:kotlin_extensions_android (Drawable extensions), written from the app's calls.
package bayern.kickner.kotlin_extensions_android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

/** The drawable as a bitmap: a BitmapDrawable's own bitmap, otherwise drawn at its intrinsic size (at least 1x1). */
fun Drawable.drawableToBitmap(): Bitmap {
    if (this is BitmapDrawable && bitmap != null) return bitmap
    val bitmap = Bitmap.createBitmap(intrinsicWidth.coerceAtLeast(1), intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    return bitmap
}
