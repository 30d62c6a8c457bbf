package app.colorspace

import android.graphics.Color

/**
 * Converts colors from one color space to another through a precomputed 3x3 matrix.
 *
 * @param source The source (or from) color space.
 * @param destination The destination (or to) color space.
 * @param intent When 3, the white point ratio of source and destination is applied.
 */
class ColorTransform(
    val source: Rgb,
    val destination: Rgb,
    intent: Int
) : VerySimpleColorTransform(destination, source, destination, null) {
    /**
     * Built once per instance and read column-major: output red uses elements 0, 3 and 6 in
     * transformColor.
     */
    val matrix: FloatArray = run {
        val srcColorSpace = source.whitePoint
        val destColorSpace = destination.whitePoint
        var srcToXyz = source.transform
        var xyzToDst = destination.inverseTransform

        // When this check passes, the adaptation steps below are skipped and this product is the
        // result.
        if (ColorMath.sameWhitePoint(srcColorSpace, destColorSpace)) {
            return@run ColorMath.mul3x3(xyzToDst, srcToXyz)
        }

        val matrixSrcToXYZ = srcColorSpace.toXyz()
        val matrixXYZtoDest = destColorSpace.toXyz()
        val xyzD50Colorspace = ColorMath.IlluminantD50
        val chromaticAdaptation = ColorMath.IlluminantD50Xyz
        val adaptationTransform = Adaptation.Bradford.transform

        // Only a source that fails the check against the D50 XYZ space gets the adaptation step.
        if (!ColorMath.sameWhitePoint(srcColorSpace, xyzD50Colorspace)) {
            // copyOf(3) hands each call its own three-element array, so chromaticAdaptation itself
            // is never passed on.
            val chromaticity = chromaticAdaptation.copyOf(3)
            srcToXyz = ColorMath.mul3x3(
                ColorMath.chromaticAdaptation(adaptationTransform, matrixSrcToXYZ, chromaticity),
                srcToXyz
            )
        }

        // The destination side mirrors the source side, and its result is also passed through
        // ColorMath.inverse3x3.
        if (!ColorMath.sameWhitePoint(destColorSpace, xyzD50Colorspace)) {
            val chromaticity = chromaticAdaptation.copyOf(3)
            xyzToDst = ColorMath.inverse3x3(
                ColorMath.mul3x3(
                    ColorMath.chromaticAdaptation(adaptationTransform, matrixXYZtoDest, chromaticity),
                    destination.transform
                )
            )
        }

        val safetyFactoringMatrix =
            if (intent == 3) {
                // Per-channel ratio of the first three elements, e.g. 0.9642 / 0.9505 ≈ 1.0144; a
                // zero divisor gives Infinity or NaN, not an exception.
                val sourceWhitePoint = floatArrayOf(
                    matrixSrcToXYZ[0] / matrixXYZtoDest[0],
                    matrixSrcToXYZ[1] / matrixXYZtoDest[1],
                    matrixSrcToXYZ[2] / matrixXYZtoDest[2],
                )
                // Applied only for intent 3; any other intent keeps srcToXyz unchanged.
                ColorMath.mul3x3Diag(sourceWhitePoint, srcToXyz)
            } else srcToXyz

        ColorMath.mul3x3(xyzToDst, safetyFactoringMatrix)
    }

    /**
     * RGB goes through source.eotf, the matrix, then destination.oetf, while alpha skips all
     * three steps.
     */
    override fun transformColor(l: Long): Long {
        val red = Color.red(l)
        val green = Color.green(l)
        val blue = Color.blue(l)
        val alpha = Color.alpha(l)

        val transfer = source.eotf
        val linearRed = transfer(red.toDouble()).toFloat()
        val linearGreen = transfer(green.toDouble()).toFloat()
        val linearBlue = transfer(blue.toDouble()).toFloat()

        val convertedRed =
            linearRed * matrix[0] + linearGreen * matrix[3] + linearBlue * matrix[6]
        val convertedGreen =
            linearRed * matrix[1] + linearGreen * matrix[4] + linearBlue * matrix[7]
        val convertedBlue =
            linearRed * matrix[2] + linearGreen * matrix[5] + linearBlue * matrix[8]

        val outR = destination.oetf(convertedRed.toDouble()).toFloat()
        val outG = destination.oetf(convertedGreen.toDouble()).toFloat()
        val outB = destination.oetf(convertedBlue.toDouble()).toFloat()

        // Alpha is copied as is, with no transfer function or matrix applied.
        return Color.pack(outR, outG, outB, alpha, destination.colorSpace)
    }
}
