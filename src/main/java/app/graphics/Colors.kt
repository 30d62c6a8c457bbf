package app.graphics

import android.graphics.Canvas

/** Base of the brushes. */
open class Brush

/** An image to draw on. */
interface NativeImage

/** The Android image: draws on [canvas]. */
class AndroidCanvas(@JvmField val canvas: Canvas) : NativeImage
