package app.colorspace

import app.graphics.i

/**
 * Converts colors from one color space to another through a precomputed 3x3 matrix.
 *
 * @param source The source (or from) color space.
 * @param destination The destination (or to) color space.
 * @param intent When 3, the white point ratio of source and destination is applied.
 */
class ColorTransform(
    val source: p_2,
    val destination: p_2,
    intent: Int
) : VerySimpleColorTransform(destination, source, destination, null) {
    /**
     * Built once per instance and read column-major: output red uses elements 0, 3 and 6 in
     * transformColor.
     */
    val matrix: FloatArray = run {
        val srcColorSpace = source.d
        val destColorSpace = destination.d
        var srcToXyz = source.i
        var xyzToDst = destination.j

        // When this check passes, the adaptation steps below are skipped and this product is the
        // result.
        if (j_2.d(srcColorSpace, destColorSpace)) {
            return@run j_2.h(xyzToDst, srcToXyz)
        }

        val matrixSrcToXYZ = srcColorSpace.a()
        val matrixXYZtoDest = destColorSpace.a()
        val xyzD50Colorspace = j_2.b
        val chromaticAdaptation = j_2.e
        val adaptationTransform = a_2.b.a

        // Only a source that fails the check against the D50 XYZ space gets the adaptation step.
        if (!j_2.d(srcColorSpace, xyzD50Colorspace)) {
            // copyOf(3) hands each call its own three-element array, so chromaticAdaptation itself
            // is never passed on.
            val chromaticity = chromaticAdaptation.copyOf(3)
            srcToXyz = j_2.h(
                j_2.c(adaptationTransform, matrixSrcToXYZ, chromaticity),
                srcToXyz
            )
        }

        // The destination side mirrors the source side, and its result is also passed through
        // j_2.g.
        if (!j_2.d(destColorSpace, xyzD50Colorspace)) {
            val chromaticity = chromaticAdaptation.copyOf(3)
            xyzToDst = j_2.g(
                j_2.h(
                    j_2.c(adaptationTransform, matrixXYZtoDest, chromaticity),
                    destination.i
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
                j_2.i(sourceWhitePoint, srcToXyz)
            } else srcToXyz

        j_2.h(xyzToDst, safetyFactoringMatrix)
    }

    /**
     * RGB goes through source.n, the matrix, then destination.l, while alpha skips all three
     * steps.
     */
    override fun transformColor(l: Long): Long {
        val red = i.e(l)
        val green = i.d(l)
        val blue = i.c(l)
        val alpha = i.b(l)

        val transfer = source.n
        val linearRed = transfer.b(red.toDouble()).toFloat()
        val linearGreen = transfer.b(green.toDouble()).toFloat()
        val linearBlue = transfer.b(blue.toDouble()).toFloat()
        // Alpha is copied as is, with no transfer function or matrix applied.
        val linearAlpha = alpha

        val matrix = matrix

        val convertedRed =
            linearRed * matrix[0] + linearGreen * matrix[3] + linearBlue * matrix[6]
        val convertedGreen =
            linearRed * matrix[1] + linearGreen * matrix[4] + linearBlue * matrix[7]
        val convertedBlue =
            linearRed * matrix[2] + linearGreen * matrix[5] + linearBlue * matrix[8]

        val outR = destination.l.b(convertedRed.toDouble()).toFloat()
        val outG = destination.l.b(convertedGreen.toDouble()).toFloat()
        val outB = destination.l.b(convertedBlue.toDouble()).toFloat()

        return app.graphics.p_2.a(outR, outG, outB, linearAlpha, destination)
    }
}
