package app.graphics

import android.graphics.Canvas

@JvmField
val sharedCanvas = Canvas()

/**
 * Throws ClassCastException unless this image is an AndroidCanvas.
 */
fun NativeImage.toNativeCanvas() : Canvas = (this as AndroidCanvas).canvas
