/*
 * Decides whether the device runs at least a given Android release, either by SDK level or, on
 * pre-release builds, by comparing the build codename against the target name.
 */
package app.compat

import android.os.Build
import java.util.Locale
import android.os.ext.SdkExtensions

// Queries the SDK extension versions once, when this file's functions are first used.
private val sdkExtensionsInit: Unit = run {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES)
}

/**
 * Release builds report the codename "REL" and always fail here. Otherwise the codenames are
 * compared case-insensitively as plain strings, so device "TIRAMISU" against target "S" passes
 * while "R" against "S" fails.
 */
fun isPreviewAtLeast(targetCodename: String, deviceCodename: String): Boolean {
    return "REL" != deviceCodename &&
            deviceCodename.uppercase(Locale.ROOT).compareTo(targetCodename.uppercase(Locale.ROOT)) >= 0
}

fun isSOrLater(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isPreviewAtLeast("S", Build.VERSION.CODENAME))

fun isVanillaIceCreamOrLater(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            isPreviewAtLeast("VanillaIceCream", Build.VERSION.CODENAME))
