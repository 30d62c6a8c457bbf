package app.graphics

import android.graphics.Canvas
import android.graphics.Color

/** Readers of a packed colour: e red, d green, c blue, b alpha. */
object i {
    @JvmStatic fun e(color: Long): Float = Color.red(color)
    @JvmStatic fun d(color: Long): Float = Color.green(color)
    @JvmStatic fun c(color: Long): Float = Color.blue(color)
    @JvmStatic fun b(color: Long): Float = Color.alpha(color)
}

/** Base of the drawing values; a packs a colour in a colour space. */
open class p_2 {
    companion object {
        @JvmStatic
        fun a(red: Float, green: Float, blue: Float, alpha: Float, space: app.colorspace.p_2): Long =
            Color.pack(red, green, blue, alpha, space.colorSpace)
    }
}

/** An image to draw on. */
interface NativeImage

/** The Android image: draws on the canvas [a]. */
class b_2(@JvmField val a: Canvas) : NativeImage
