package app.graphics

import android.graphics.Canvas

@JvmField
val sharedCanvas = Canvas()

/**
 * Throws ClassCastException unless this image is a b_2.
 */
fun NativeImage.toNativeCanvas() : android.graphics.Canvas = (this as b_2).a
