package app.compat

import android.os.Build
import java.util.Locale
import android.os.ext.SdkExtensions

// Queries the SDK extension versions once, when this file's functions are first used.
private val sdkExtensionsInit: Unit = run {
    // getExtensionVersion exists only from API 30, hence each guard.
    if (Build.VERSION.SDK_INT >= 30) SdkExtensions.getExtensionVersion(30)
    if (Build.VERSION.SDK_INT >= 30) SdkExtensions.getExtensionVersion(31)
    if (Build.VERSION.SDK_INT >= 30) SdkExtensions.getExtensionVersion(33)
    if (Build.VERSION.SDK_INT >= 30) SdkExtensions.getExtensionVersion(1_000_000)
}

fun isPreviewAtLeast(targetCodename: String, deviceCodename: String): Boolean {
    // Release builds report "REL". Previews compare codenames case-insensitively and
    // lexicographically; for example, device "T" against target "S" gives true.
    return "REL" != deviceCodename &&
            deviceCodename.uppercase(Locale.ROOT).compareTo(targetCodename.uppercase(Locale.ROOT)) >= 0
}

fun isSOrLater(): Boolean =
    Build.VERSION.SDK_INT >= 31 || (Build.VERSION.SDK_INT >= 30 && isPreviewAtLeast("S", Build.VERSION.CODENAME))

fun isVanillaIceCreamOrLater(): Boolean =
    Build.VERSION.SDK_INT >= 35 || (Build.VERSION.SDK_INT >= 34 && isPreviewAtLeast("VanillaIceCream", Build.VERSION.CODENAME))
