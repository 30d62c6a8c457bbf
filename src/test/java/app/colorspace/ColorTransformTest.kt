/*
 * Checks ColorTransform against ColorSpace.connect for one packed colour. It covers equal white
 * points, D65 to D50 adaptation and back, and the absolute intent.
 */
package app.colorspace

import android.graphics.Color
import android.graphics.ColorSpace
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColorTransformTest {
    private fun rgb(name: ColorSpace.Named) = ColorSpace.get(name) as ColorSpace.Rgb

    /**
     * intent is ColorTransform's integer code; these checks pair 0 with PERCEPTUAL and 3 with
     * ABSOLUTE.
     */
    private fun check(from: ColorSpace.Named, to: ColorSpace.Named, intent: Int, expectedIntent: ColorSpace.RenderIntent, tolerance: Float) {
        val source = rgb(from)
        val destination = rgb(to)
        // Packing stores the components at reduced precision, so colour and alpha are compared
        // within a tolerance rather than exactly.
        val color = Color.pack(0.5f, 0.45f, 0.4f, 0.75f, source)
        // The constructor takes the source first, yet the converted colour's space, checked next,
        // must be the destination.
        val converted = ColorTransform(Rgb(source), Rgb(destination), intent).transformColor(color)

        val expected = ColorSpace.connect(source, destination, expectedIntent).transform(0.5f, 0.45f, 0.4f)
        assertEquals(destination, Color.colorSpace(converted))
        assertArrayEquals(expected, floatArrayOf(Color.red(converted), Color.green(converted), Color.blue(converted)), tolerance)
        assertEquals(Color.alpha(color), Color.alpha(converted), 0.002f)
    }

    @Test
    fun convertsAsTheFrameworkDoes() {
        // Same white point.
        check(ColorSpace.Named.SRGB, ColorSpace.Named.DISPLAY_P3, 0, ColorSpace.RenderIntent.PERCEPTUAL, 0.002f)
        // A D65 source adapted to a D50 destination, and a D50 source to a D65 destination.
        check(ColorSpace.Named.DISPLAY_P3, ColorSpace.Named.PRO_PHOTO_RGB, 0, ColorSpace.RenderIntent.PERCEPTUAL, 0.002f)
        check(ColorSpace.Named.PRO_PHOTO_RGB, ColorSpace.Named.SRGB, 0, ColorSpace.RenderIntent.PERCEPTUAL, 0.003f)
        // Intent 3 keeps the absolute white.
        check(ColorSpace.Named.DISPLAY_P3, ColorSpace.Named.PRO_PHOTO_RGB, 3, ColorSpace.RenderIntent.ABSOLUTE, 0.002f)
    }
}
