/*
 * Wraps a platform RGB colour space and supplies the 3x3 column-major matrix arithmetic for moving
 * colours between white points. Rgb reads the white point, both matrices and both transfer
 * functions out of ColorSpace.Rgb once, when it is built. ColorMath combines an Adaptation matrix
 * such as Bradford with two XYZ white points into inverse(M) × diag(dstLms / srcLms) × M. It uses
 * mul3x3, inverse3x3, mul3x3Diag and the in-place vector product to do so.
 */
package app.colorspace

import android.graphics.ColorSpace
import java.util.function.DoubleUnaryOperator

/** A white point as xy chromaticity; toXyz() gives its XYZ with Y = 1. */
class WhitePoint(val xy: FloatArray) {
    /**
     * Dividing x and 1 - x - y by y scales the result so that Y is 1. A y of 0 makes these Float
     * divisions give infinity or NaN rather than throw.
     */
    fun toXyz(): FloatArray = floatArrayOf(xy[0] / xy[1], 1f, (1f - xy[0] - xy[1]) / xy[1])
}

/** A transfer function, applied by calling it. */
class TransferFunction(private val function: DoubleUnaryOperator) {
    operator fun invoke(x: Double): Double = function.applyAsDouble(x)
}

/**
 * An RGB colour space, handed on to the framework's: its white point, to-XYZ and from-XYZ
 * matrices (3x3, column-major), and transfer functions eotf (to linear) and oetf (from linear).
 */
class Rgb(val colorSpace: ColorSpace.Rgb) {
    @JvmField val whitePoint = WhitePoint(colorSpace.whitePoint)
    @JvmField val transform: FloatArray = colorSpace.transform
    @JvmField val inverseTransform: FloatArray = colorSpace.inverseTransform
    @JvmField val eotf = TransferFunction(colorSpace.eotf)
    @JvmField val oetf = TransferFunction(colorSpace.oetf)
}

/** A chromatic adaptation transform. */
class Adaptation(@JvmField val transform: FloatArray) {
    companion object {
        @JvmField
        val Bradford = Adaptation(floatArrayOf(0.8951f, -0.7502f, 0.0389f, 0.2664f, 1.7135f, -0.0685f, -0.1614f, 0.0367f, 1.0296f))
    }
}

/** Base of the colour transforms: converts a packed colour. */
abstract class VerySimpleColorTransform(destination: Rgb, source: Rgb, target: Rgb, matrix: FloatArray?) {
    abstract fun transformColor(l: Long): Long
}

/** 3x3 matrix helpers (column-major) and the D50 white point. */
object ColorMath {
    @JvmField val IlluminantD50 = WhitePoint(ColorSpace.ILLUMINANT_D50)
    @JvmField val IlluminantD50Xyz: FloatArray = IlluminantD50.toXyz()

    /** lhs × rhs. */
    @JvmStatic
    fun mul3x3(lhs: FloatArray, rhs: FloatArray): FloatArray = FloatArray(9) { index ->
        val column = index / 3
        val row = index % 3
        // Entry (row, column) is the dot product of an lhs row and an rhs column. In column-major
        // storage, entry (r, c) sits at c*3 + r, so index 5 is row 2, column 1 and sums
        // lhs[2]*rhs[3] + lhs[5]*rhs[4] + lhs[8]*rhs[5].
        lhs[row] * rhs[column * 3] + lhs[3 + row] * rhs[column * 3 + 1] + lhs[6 + row] * rhs[column * 3 + 2]
    }

    @JvmStatic
    fun inverse3x3(m: FloatArray): FloatArray {
        // The names a..i read the matrix row by row, so b is m[3] because m is column-major. The
        // result is the adjugate divided by the determinant, written back column-major. A singular
        // matrix gives det 0 and Float infinities or NaN instead of an exception. The identity
        // gives det 1 and comes back unchanged.
        val a = m[0]; val b = m[3]; val c = m[6]
        val d = m[1]; val e = m[4]; val f = m[7]
        val g = m[2]; val h = m[5]; val i = m[8]
        val det = a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g)
        return floatArrayOf(
            (e * i - f * h) / det, (f * g - d * i) / det, (d * h - e * g) / det,
            (c * h - b * i) / det, (a * i - c * g) / det, (b * g - a * h) / det,
            (b * f - c * e) / det, (c * d - a * f) / det, (a * e - b * d) / det,
        )
    }

    /** diag(d) × m. */
    @JvmStatic
    fun mul3x3Diag(d: FloatArray, m: FloatArray): FloatArray = FloatArray(9) { index -> d[index % 3] * m[index] }

    /**
     * The matrix that adapts XYZ from the white point [srcXyz] to [dstXyz] through [matrix]. As in
     * the framework, both white points are turned into LMS in place, so callers pass copies.
     */
    @JvmStatic
    fun chromaticAdaptation(matrix: FloatArray, srcXyz: FloatArray, dstXyz: FloatArray): FloatArray {
        // Each cone response is scaled by dst/src in LMS and then mapped back. Equal white points
        // give scale (1, 1, 1) and a matrix equal to the identity up to rounding.
        val srcLms = timesInPlace(matrix, srcXyz)
        val dstLms = timesInPlace(matrix, dstXyz)
        val scale = floatArrayOf(dstLms[0] / srcLms[0], dstLms[1] / srcLms[1], dstLms[2] / srcLms[2])
        return mul3x3(inverse3x3(matrix), mul3x3Diag(scale, matrix))
    }

    /** Whether two white points are the same, to 1e-3. */
    @JvmStatic
    fun sameWhitePoint(a: WhitePoint, b: WhitePoint): Boolean =
        Math.abs(a.xy[0] - b.xy[0]) <= 1e-3f && Math.abs(a.xy[1] - b.xy[1]) <= 1e-3f

    /**
     * Multiplies the column-major m by v, stores the product back in v and returns that same
     * array.
     */
    private fun timesInPlace(m: FloatArray, v: FloatArray): FloatArray {
        // The three inputs are read before the loop because v is overwritten row by row. Without
        // these copies, row 1 would use the already updated v[0].
        val x = v[0]
        val y = v[1]
        val z = v[2]
        for (row in 0..2) v[row] = m[row] * x + m[3 + row] * y + m[6 + row] * z
        return v
    }
}
