package app.graphics

import android.graphics.Canvas
import android.graphics.Color
import app.colorspace.Rgb

/** Readers of a packed colour's components. */
object ColorComponents {
    @JvmStatic fun red(color: Long): Float = Color.red(color)
    @JvmStatic fun green(color: Long): Float = Color.green(color)
    @JvmStatic fun blue(color: Long): Float = Color.blue(color)
    @JvmStatic fun alpha(color: Long): Float = Color.alpha(color)
}

/** Packs a colour in a colour space. */
fun packColor(red: Float, green: Float, blue: Float, alpha: Float, space: Rgb): Long =
    Color.pack(red, green, blue, alpha, space.colorSpace)

/** Base of the brushes. */
open class Brush

/** An image to draw on. */
interface NativeImage

/** The Android image: draws on [canvas]. */
class AndroidCanvas(@JvmField val canvas: Canvas) : NativeImage
