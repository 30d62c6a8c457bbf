/*
 * Runs a home screen that shows apps as one comma-separated line of clickable labels in
 * appsTextView. It also handles app folders, hidden apps, renamed labels, an options dialog with a
 * banner, and purchases that remove ads. Folder names, folder contents, hidden packages and
 * renamed labels are stored as comma-joined strings in the AppPrefs SharedPreferences and are read
 * again on every call. Each edit therefore writes prefs and then calls refreshApps to rebuild the
 * view. onCreate wires the views, counters and billing client, and onResume rechecks immersive
 * mode, the default-home status, review timing and purchase state. Purchase results pass through
 * onPurchasesUpdated and handlePurchase into the preference flags that the ad code reads.
 */
package com.belvirio.quickphone

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import billing.BillingStateListener
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import dialogs.OptionClickListener
import h.h_2
import app.hiddenapps.ActivityLinkSpan
import app.hiddenapps.AppActionSpan
import app.hiddenapps.AppItemSpan
import app.hiddenapps.AppLabelComparator
import app.hiddenapps.AppListItem
import app.hiddenapps.BackspaceKeyListener
import app.hiddenapps.BeforeTips
import home.BannerAdListener
import app.hiddenapps.BillingQueryCallback
import app.hiddenapps.CallbackDispatcher
import app.hiddenapps.CutoutInsetsListener
import app.hiddenapps.DeferredRetry
import app.hiddenapps.HomeSettingsCancelListener
import app.hiddenapps.KeyboardSetupCoroutine
import app.hiddenapps.LayoutChangeListener
import app.hiddenapps.LifetimePurchaseAckListener
import app.hiddenapps.LoadInstalledAppsTask
import app.hiddenapps.PrefsDismissListener
import app.hiddenapps.SearchFocusRunnable
import app.hiddenapps.SearchTextWatcher
import app.hiddenapps.TutorialDismissListener
import app.hiddenapps.WorkerTask
import com.google.android.play.core.review.ReviewManagerFactory
import h.BackCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sorting.AppListItemComparator
import unnamed.LinkTouchMovementMethod

/**
 * Because the activity is registered as the billing client's PurchasesUpdatedListener in onCreate
 * and onResume, every purchase result reaches onPurchasesUpdated on this instance.
 */
class MainActivity : h_2(), PurchasesUpdatedListener {

    /**
     * Holds the last banner view built by showAppPickerDialog. It stays null until that dialog
     * first runs without an active subscription.
     */
    var adView: c2.g_2? = null
    lateinit var appsTextView: TextView
    lateinit var pm: PackageManager
    lateinit var hiddenSearchEditText: EditText

    /**
     * Set only after the default-home dialog has been shown, so the dialog appears at most once
     * per activity instance. A new instance starts again from false.
     */
    var homeDialogShown = false
    lateinit var billingClient: BillingClient
    var subscriptionDetails: ProductDetails? = null
    var lifetimeDetails: ProductDetails? = null

    /**
     * Runs on the main dispatcher with its own Job, so the cancel() in onDestroy stops every
     * coroutine that refreshApps launched.
     */
    val coroutineScope = CoroutineScope(Dispatchers.Main + Job())

    /**
     * Preference key that is set to true once a review flow has been requested, so onResume asks
     * for a review only once.
     */
    val reviewFlowKey = "reviewFlowCompleted"

    var searchQuery = ""

    companion object {
        @JvmField
        val DEFAULT_VALUE = 0

        @JvmStatic
        fun showAppPickerDialog(
            activity: MainActivity,
            context: Context,
            options: Array<String>,
            onOptionSelected: (Int) -> Any?
        ) {
            // The layout is inflated without a parent because it becomes the dialog's content view
            // through setView.
            val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_app_options, null)
            val closeButton = dialogView.findViewById<View>(R.id.closeButton)
            // Declared before the dialog is built so that the close button and item click lambdas
            // can capture it. Those lambdas only run after show(), by which time the dialog has
            // been assigned.
            var dialog: AlertDialog? = null
            closeButton.setOnClickListener { dialog?.dismiss() }
            val adContainer = dialogView.findViewById<FrameLayout>(R.id.adContainer)
            adContainer.visibility = View.VISIBLE
            val removeAdsView = dialogView.findViewById<TextView>(R.id.adElement)
            val optionsListView = dialogView.findViewById<ListView>(R.id.optionsListView)
            optionsListView.adapter = ArrayAdapter(context, R.layout.dialog_option_item, options)
            // The chosen index is passed to the callback before dismissal, so the callback runs
            // while the dialog is still showing.
            optionsListView.setOnItemClickListener { _, _, position, _ ->
                onOptionSelected(position)
                dialog?.dismiss()
            }
            dialog = AlertDialog.Builder(context, R.style.OptionsDialogTheme)
                .setView(dialogView)
                .setCancelable(true)
                .create()
            dialog.setOnDismissListener(PrefsDismissListener(0, null))
            // The remove-ads row and the banner appear when SubscriptionActive is false or
            // missing. Otherwise the row is hidden, and hideAdContainer clears the container found
            // in the activity's own layout.
            if (!activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getBoolean("SubscriptionActive", false)) {
                removeAdsView.visibility = View.VISIBLE
                removeAdsView.text = "Remove ads"
                removeAdsView.setOnClickListener(OptionClickListener(4, activity))
                val displayMetrics = activity.resources.displayMetrics
                // Window width in pixels is divided by density and then truncated to dp. For
                // example, 1080 px at density 3.0 gives 360.
                val adWidth = ((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    activity.windowManager.currentWindowMetrics.bounds.width()
                else
                    displayMetrics.widthPixels) / displayMetrics.density).toInt()
                // Anchored adaptive banner size for the current screen width and height
                val appResources = (activity.applicationContext ?: activity).resources
                val metrics = appResources?.displayMetrics
                // A screen height of -1 marks that no resources or configuration were available.
                // In that case the fixed c2.f_2.q value is used instead of a computed size.
                val screenHeight = if (appResources != null && metrics != null && appResources.configuration != null) {
                    Math.round(metrics.heightPixels / metrics.density)
                } else {
                    -1
                }
                val adSize: c2.f_2
                if (screenHeight == -1) {
                    adSize = c2.f_2.q
                } else {
                    // The height is capped at 15% of the screen height and at never more than 90.
                    // For example, an 800 dp screen gives min(90, 120) = 90, and a 400 dp screen
                    // gives 60.
                    val maxHeight = Math.min(90, Math.round(screenHeight * 0.15f))
                    // The height scales with width in tiers. For example, width 360 falls to the
                    // last branch and gives round(56.25) = 56, while width 700 gives round(700 /
                    // 728 * 90) = 87.
                    val bannerHeight = when {
                        adWidth > 655 -> Math.round(adWidth / 728.0f * 90.0f)
                        adWidth > 632 -> 81
                        adWidth > 526 -> Math.round(adWidth / 468.0f * 60.0f)
                        adWidth > 432 -> 68
                        else -> Math.round(adWidth / 320.0f * 50.0f)
                    }
                    // The tier height is clamped into the range from 50 up to maxHeight. For
                    // example, width 360 on an 800 dp screen gives max(min(56, 90), 50) = 56. The
                    // width passes through unchanged.
                    adSize = c2.f_2(adWidth, Math.max(Math.min(bannerHeight, maxHeight), 50))
                }
                adSize.d = true
                val bannerView = c2.g_2(activity)
                bannerView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                bannerView.setAdSize(adSize)
                bannerView.setAdListener(BannerAdListener())
                activity.adView = bannerView
                // Any earlier child is cleared first, so the container holds only the view that
                // was just stored in adView.
                adContainer.removeAllViews()
                adContainer.addView(activity.adView)
                activity.adView!!.a(c2.e_2(w1.j_2(19, 0.toByte())))
            } else {
                removeAdsView.visibility = View.GONE
                activity.hideAdContainer()
            }
            dialog.show()
            val window = dialog.window
            if (window != null) {
                // The attributes are changed after show(), which makes the dialog full width, only
                // as tall as its content, and centered.
                val attributes = window.attributes
                attributes.gravity = Gravity.CENTER
                attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
                attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
                window.attributes = attributes
            }
        }

        /**
         * Builds the clickable app list. Outside search mode, apps that sit in a folder are left out
         * and the folders and the "Hidden" entry are added.
         */
        @JvmStatic
        fun buildAppsText(activity: MainActivity, apps: List<ApplicationInfo>, searchMode: Boolean): SpannableStringBuilder {
            val builder = SpannableStringBuilder()
            val folderMap = activity.getFolderMap()
            // Each app's label is its rename_<package> preference when that preference is
            // non-blank. A missing or blank rename falls back to the PackageManager label.
            val items = apps.map { info ->
                val packageName = info.packageName
                var label = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    .getString("rename_$packageName", null)
                if (label == null || label.isBlank()) {
                    label = activity.pm.getApplicationLabel(info).toString()
                }
                AppListItem(info, label)
            }.toMutableList()
            if (!searchMode) {
                items.removeAll { CallbackDispatcher(1, activity, folderMap)(it) as Boolean }
            }
            // Folders and the "Hidden" entry are only added outside search mode, so a search
            // result contains only apps.
            val folderItems = if (!searchMode) activity.getFolders().map { AppListItem(null, it) } else emptyList()
            val hiddenItems = if (!searchMode) listOf(AppListItem(null, "Hidden")) else emptyList()
            // Apps, folders and "Hidden" are sorted together by AppListItemComparator rather than
            // having the extra entries appended at the end.
            val allItems = (items + folderItems + hiddenItems).sortedWith(AppListItemComparator(1))
            allItems.forEachIndexed { index, item ->
                val start = builder.length
                builder.append(item.label)
                val end = builder.length
                val info = item.applicationInfo
                // A null applicationInfo marks a folder or the "Hidden" entry. These get the
                // AppActionSpan built from the list item, while real apps get the span built from
                // their ApplicationInfo.
                if (info == null) {
                    builder.setSpan(AppActionSpan(item, activity), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    builder.setSpan(AppActionSpan(activity, info, 1), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // The separator goes only between entries, so "A, B, C" ends without a trailing
                // comma. An empty list gives an empty builder.
                if (index != allItems.lastIndex) {
                    builder.append(", ")
                }
            }
            return builder
        }

        @JvmStatic
        suspend fun loadInstalledApps(activity: MainActivity) {
            // Suspends the caller until LoadInstalledAppsTask has finished running on the IO
            // dispatcher.
            withContext(Dispatchers.IO) { LoadInstalledAppsTask(activity).run() }
        }

        @JvmStatic
        fun showHiddenApps(activity: MainActivity) {
            // Packages that PackageManager no longer knows throw NameNotFoundException and are
            // dropped. Labels here come from PackageManager directly, without rename_ overrides.
            val items = activity.getHiddenApps()
                .mapNotNull { pkg ->
                    try { activity.pm.getApplicationInfo(pkg, 0) } catch (e: PackageManager.NameNotFoundException) { null }
                }
                .sortedWith(AppLabelComparator(activity, 3))
            val titleBuilder = SpannableStringBuilder()
            val backStart = titleBuilder.length
            // The list always starts with a "←" link, which is followed by the apps or by the "No
            // hidden apps" text.
            titleBuilder.append("←")
            val backEnd = titleBuilder.length
            titleBuilder.setSpan(ActivityLinkSpan(activity, 0), backStart, backEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (items.isNotEmpty()) {
                titleBuilder.append(", ")
                items.forEachIndexed { index, appInfo ->
                    val label = activity.pm.getApplicationLabel(appInfo).toString()
                    val start = titleBuilder.length
                    titleBuilder.append(label)
                    val end = titleBuilder.length
                    titleBuilder.setSpan(AppActionSpan(activity, appInfo, 0), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    if (index != items.lastIndex) {
                        titleBuilder.append(", ")
                    }
                }
            } else {
                titleBuilder.append(", No hidden apps")
            }
            activity.appsTextView.text = titleBuilder
            activity.appsTextView.movementMethod = LinkTouchMovementMethod()
            // Text size is fitted only after the new text is set, because adjustAppsTextSize
            // measures the view's current text.
            activity.adjustAppsTextSize()
        }
    }

    /**
     * Forwards to the companion version with this activity as the one that supplies prefs and
     * receives the banner.
     */
    fun showAppPickerDialog(context: Context, options: Array<String>, onOptionSelected: (Int) -> Any?) =
        showAppPickerDialog(this, context, options, onOptionSelected)

    fun applyImmersiveMode() {
        val prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        // Immersive mode is on unless the ImmersiveModeEnabled preference has been set to false.
        val immersiveEnabled = prefs.getBoolean("ImmersiveModeEnabled", true)

        if (immersiveEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On Android R and later only the status bar is hidden, and a swipe brings it back
                // for a moment. The navigation bar is left as it is.
                window.insetsController?.apply {
                    hide(WindowInsets.Type.statusBars())
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                // Before Android R the legacy flags request a fullscreen layout with sticky
                // immersive behavior.
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        )
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.apply {
                    // Turning immersive mode off shows both the status and navigation bars on R
                    // and later. On older versions, resetting the flags to LAYOUT_STABLE alone
                    // clears the fullscreen flags.
                    show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                }
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
        }
    }


    /**
     * Maps each folder to its package list, read from SharedPreferences.
     */
    fun getFolderMap(): LinkedHashMap<String, List<String>> {
        val prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val map = LinkedHashMap<String, List<String>>()
        val folders = getFolders()
        for (folder in folders) {
            // For example, a folder_Games value of "a.b, ,c.d" becomes [a.b, c.d]. A folder
            // without a key maps to an empty list. LinkedHashMap keeps the order of the Folders
            // preference.
            val pkgList = (prefs.getString("folder_$folder", "") ?: "")
                .split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            map[folder] = pkgList
        }
        return map
    }

    /**
     * Real-time read from SharedPreferences.
     */
    fun getFolders(): ArrayList<String> {
        val prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val folderString = prefs.getString("Folders", "") ?: ""
        // For example, " Games, ,Work" becomes [Games, Work], and a missing or empty value gives
        // an empty list.
        return folderString.split(",")
            .map { it.trim() }
            .filterTo(ArrayList()) { it.isNotEmpty() }
    }

    /**
     * Real-time read from SharedPreferences.
     */
    fun getHiddenApps(): ArrayList<String> {
        val prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val hiddenAppsString = prefs.getString("HiddenApps", "") ?: ""
        return hiddenAppsString.split(",")
            .map { it.trim() }
            .filterTo(ArrayList()) { it.isNotEmpty() }
    }

    fun addFolder(folderName: String, packageName: String) {
        // Commas separate the stored folder names, so they are left out of a name.
        val cleaned = folderName.replace(",", "").trim()
        if (cleaned.isNotEmpty()) {
            val prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            val currentFolders = getFolders().toMutableList()
            // An existing folder name is not added a second time, but the app is still put into
            // that folder below.
            if (cleaned !in currentFolders) {
                currentFolders.add(cleaned)
                prefs.edit().putString(
                    "Folders",
                    currentFolders.joinToString(",")
                ).apply()
            }
            addAppToFolder(cleaned, packageName)
            refreshApps()
        }
    }

    fun renameApp(packageName: String, newName: String) {
        val trimmedName = newName.trim()
        // A blank name removes the override, so buildAppsText falls back to the PackageManager
        // label.
        if (trimmedName.isEmpty()) {
            getSharedPreferences("AppPrefs", MODE_PRIVATE)
                .edit()
                .remove("rename_$packageName")
                .apply()
            refreshApps()
        } else {
            getSharedPreferences("AppPrefs", MODE_PRIVATE)
                .edit()
                .putString("rename_$packageName", trimmedName)
                .apply()
            refreshApps()
        }
    }

    fun renameFolder(oldName: String, newName: String) {
        val trimmedNewName = newName.replace(",", "").trim()
        // Blank names and renames to the same name leave prefs untouched. The new name is trimmed
        // and loses its commas, as in addFolder, while oldName is used as given.
        if (trimmedNewName.isEmpty() || trimmedNewName == oldName) return
        val sp = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val oldKey = "folder_$oldName"
        // Read before the old key is removed below. The packages move to the new key, joining
        // those of a folder that already has the new name.
        val appList = sp.getString(oldKey, "") ?: ""
        val current = getFolders().toMutableList()
        // If oldName is not in the list, the new name is still appended, once.
        current.remove(oldName)
        if (trimmedNewName !in current) current.add(trimmedNewName)
        // apply() updates the in-memory preferences at once, so the getString calls that
        // addAppToFolder makes below already see the new Folders value and the removed old key.
        sp.edit().putString("Folders", current.joinToString(",")).apply()
        sp.edit().remove(oldKey).apply()
        // Each package is added one by one through addAppToFolder, which skips packages already
        // listed under the new name, so merging two folders produces no duplicates.
        appList.split(",").filter { it.isNotBlank() }.forEach { addAppToFolder(trimmedNewName, it.trim()) }
        refreshApps()
    }

    fun showFolder(folderName: String) {
        // An unknown folder name is treated as an empty folder. Packages that are no longer
        // installed are dropped by the NameNotFoundException catch.
        val folderPackages = getFolderMap()[folderName] ?: emptyList()
        val items = folderPackages
            .mapNotNull { pkg ->
                try { pm.getApplicationInfo(pkg, 0) } catch (e: PackageManager.NameNotFoundException) { null }
            }
            .sortedWith(AppLabelComparator(this, 2))
        val titleBuilder = SpannableStringBuilder()
        val backStart = titleBuilder.length
        titleBuilder.append("←")
        val backEnd = titleBuilder.length
        titleBuilder.setSpan(ActivityLinkSpan(this, 1), backStart, backEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // When no installed app remains, the list shows only the back link and "(Empty folder)",
        // and the method returns before the separator is added.
        if (items.isEmpty()) {
            titleBuilder.append(", (Empty folder)")
            appsTextView.text = titleBuilder
            appsTextView.movementMethod = LinkTouchMovementMethod()
            adjustAppsTextSize()
            return
        }
        titleBuilder.append(", ")
        items.forEachIndexed { index, appInfo ->
            val label = pm.getApplicationLabel(appInfo).toString()
            val start = titleBuilder.length
            titleBuilder.append(label)
            val end = titleBuilder.length
            // AppItemSpan also carries the folder name, unlike the spans in the main list, so a
            // tap knows which folder the app belongs to.
            titleBuilder.setSpan(AppItemSpan(this, appInfo, folderName), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (index != items.lastIndex) {
                titleBuilder.append(", ")
            }
        }
        appsTextView.text = titleBuilder
        appsTextView.movementMethod = LinkTouchMovementMethod()
        adjustAppsTextSize()
    }

    fun showSearch() {
        // The field becomes visible and focusable before focus is requested. SearchFocusRunnable
        // is posted so that it runs after the view has handled this change.
        hiddenSearchEditText.visibility = View.VISIBLE
        hiddenSearchEditText.isFocusableInTouchMode = true
        hiddenSearchEditText.requestFocus()
        hiddenSearchEditText.post(SearchFocusRunnable(this, DeferredRetry))
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val adContainer = findViewById<FrameLayout>(R.id.adContainer)
        val responseCode = billingResult.responseCode
        // Response code 0 is OK and 1 is USER_CANCELED in BillingClient.BillingResponseCode. A
        // null list with OK falls to the error branch.
        if (responseCode == 0 && purchases != null) {
            for (purchase in purchases) {
                Log.d("MainActivity", "Purchase successful: $purchase")
                // The subscription product is checked first, and purchases for any other product
                // are ignored.
                if (purchase.products.contains("no_ads_subscription")) {
                    handlePurchase(purchase, isLifetime = false)
                } else if (purchase.products.contains("no_ads_lifetime")) {
                    handlePurchase(purchase, isLifetime = true)
                }
            }
        } else if (responseCode == 1) {
            Log.w("MainActivity", "User canceled the purchase.")
        } else {
            Log.e("MainActivity", "onPurchasesUpdated error: ${billingResult.responseCode}, ${billingResult.debugMessage}")
        }
    }

    fun handlePurchase(purchase: Purchase, isLifetime: Boolean) {
        // The states follow Purchase.PurchaseState, where 1 is PURCHASED, 0 is UNSPECIFIED_STATE
        // and 2 is PENDING. Any other value does nothing.
        when (purchase.purchaseState) {
            1 -> {
                // isAcknowledged falls back to true, so a purchase without an "acknowledged" field
                // skips acknowledgement and is activated at once.
                if (purchase.isAcknowledged.not()) {
                    val purchaseToken = purchase.purchaseToken
                    val acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
                    // An unacknowledged purchase is handed to LifetimePurchaseAckListener together
                    // with its type, so activation for that case happens there and not in this
                    // method.
                    billingClient.acknowledgePurchase(acknowledgeParams, LifetimePurchaseAckListener(isLifetime, this))
                } else {
                    if (isLifetime) {
                        activateLifetime()
                        Log.d("MainActivity", "Lifetime purchase already acknowledged.")
                    } else {
                        setSubscriptionActive(true)
                        Log.d("MainActivity", "Subscription already acknowledged.")
                    }
                    hideAdContainer()
                }
            }
            0 -> {
                Log.d("MainActivity", "Purchase is in an unspecified state.")
            }
            2 -> {
                // A pending payment hides the ad container through setSubscriptionPending before
                // the message is shown.
                setSubscriptionPending(true)
                AlertDialog.Builder(this)
                    .setMessage("Your payment is processing. It can take a few minutes before ads are removed.")
                    .setCancelable(true)
                    .create()
                    .show()
            }
        }
    }

    fun activateLifetime() {
        // Writes LifetimeActive and hides the ads. The banner in showAppPickerDialog checks only
        // SubscriptionActive.
        getSharedPreferences("AppPrefs", MODE_PRIVATE)
            .edit()
            .putBoolean("LifetimeActive", true)
            .apply()
        Log.d("MainActivity", "Lifetime purchase active = true")
        hideAdContainer()
    }

    fun setSubscriptionActive(active: Boolean) {
        getSharedPreferences("AppPrefs", MODE_PRIVATE)
            .edit()
            .putBoolean("SubscriptionActive", active)
            .apply()
        Log.d("MainActivity", "Subscription active = $active")
    }

    fun setSubscriptionPending(pending: Boolean) {
        getSharedPreferences("AppPrefs", MODE_PRIVATE)
            .edit()
            .putBoolean("SubscriptionPending", pending)
            .apply()
        Log.d("MainActivity", "Subscription pending = $pending")
        // Pending hides the container. Clearing the pending flag shows the container again only if
        // SubscriptionActive is not true.
        if (pending) {
            findViewById<FrameLayout>(R.id.adContainer).visibility = View.GONE
        } else {
            val sp = getSharedPreferences("AppPrefs", MODE_PRIVATE)
            if (!sp.getBoolean("SubscriptionActive", false)) {
                findViewById<FrameLayout>(R.id.adContainer).visibility = View.VISIBLE
            }
        }
    }

    fun querySubscriptions() {
        // "subs" and "inapp" are the Play Billing product type values. Each query reports to its
        // own BillingQueryCallback, distinguished by the number passed.
        val params = QueryPurchasesParams.newBuilder().setProductType("subs").build()
        billingClient.queryPurchasesAsync(params, BillingQueryCallback(this, 0))
    }

    fun queryInAppPurchases() {
        val inAppQueryParams = QueryPurchasesParams.newBuilder().setProductType("inapp").build()
        billingClient.queryPurchasesAsync(inAppQueryParams, BillingQueryCallback(this, 3))
    }

    fun refreshApps() {
        // Runs in coroutineScope on the main dispatcher, so after onDestroy has cancelled the
        // scope nothing more is started.
        coroutineScope.launch { KeyboardSetupCoroutine(this@MainActivity) }
    }

    fun hideAdContainer() {
        val adContainer = findViewById<FrameLayout>(R.id.adContainer)
        val adElement = findViewById<TextView>(R.id.adElement)
        // Removing the children drops the banner view, and the layout request on the parent lets
        // surrounding views take over the freed space.
        adContainer.removeAllViews()
        adContainer.visibility = View.GONE
        adElement.visibility = View.GONE
        (adContainer.parent as? ViewGroup)?.requestLayout()
        (adContainer.parent as? ViewGroup)?.invalidate()
    }

    fun adjustAppsTextSize() {
        val tv = appsTextView
        val availableWidth = tv.width - tv.paddingLeft - tv.paddingRight
        val availableHeight = tv.height - tv.paddingTop - tv.paddingBottom
        // Before the first layout the view's width and height are 0, so the method returns without
        // changing the size. Empty text returns the same way.
        if (availableWidth <= 0 || availableHeight <= 0 || tv.text.isEmpty()) return
        // Sizes are in pixels. For example, with a scaled density of 3, the range runs from 36 px
        // to 600 px.
        val minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
        val maxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 200f, resources.displayMetrics)
        var optimalSize = minSize
        var low = minSize
        var high = maxSize
        val paint = TextPaint(tv.paint)
        // Binary search over float sizes, moving a bound by at least 1 px per step. optimalSize
        // keeps the largest size whose wrapped layout fits the available height.
        while (low <= high) {
            val mid = (low + high) / 2
            paint.textSize = mid
            val layout = StaticLayout.Builder.obtain(tv.text, 0, tv.text.length, paint, availableWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .build()
            // The layout wraps at availableWidth, so only its height decides whether a size fits.
            if (layout.height > availableHeight) {
                high = mid - 1
            } else {
                optimalSize = mid
                low = mid + 1
            }
        }
        // Sets the size in pixels because optimalSize was already converted from sp. Line spacing
        // is reset to no extra space and a multiplier of 1.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, optimalSize)
        tv.setLineSpacing(0f, 1f)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must run before the lateinit view fields are assigned, and those fields
        // plus pm must be set before refreshApps uses them.
        setContentView(R.layout.activity_main)
        appsTextView = findViewById(R.id.appsTextView)
        pm = packageManager

        window.statusBarColor = Color.BLACK
        hiddenSearchEditText = findViewById(R.id.hiddenSearchEditText)

        hiddenSearchEditText.addTextChangedListener(SearchTextWatcher(this, 0))
        hiddenSearchEditText.setOnKeyListener(BackspaceKeyListener(this))
        a().a(this, object : BackCallback(true) {
            // Back is consumed and shows the app list again, as the "←" link does.
            override fun handleOnBackPressed() = refreshApps()
        })

        appsTextView.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
        appsTextView.highlightColor = Color.TRANSPARENT

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // OnApplyWindowInsetsListener is set only on Android P and later. onResume sets it
            // again as well.
            findViewById<FrameLayout>(R.id.mainLayout).setOnApplyWindowInsetsListener(CutoutInsetsListener())
        }

        applyImmersiveMode()

        // Increase visit count
        val sp = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val e = sp.edit()
        // onCreate and onResume each add one, so a cold start together with its first onResume
        // adds two.
        e.putInt("VisitCount", sp.getInt("VisitCount", 0) + 1)
        e.apply()

        refreshApps()

        // Set First Opened Timestamp for Review Flow
        val prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        // The timestamp is written only on the very first launch. onResume measures the review
        // delay from it.
        if (!prefs.contains("firstOpenedTimestamp")) {
            val editor = prefs.edit()
            val currentTime = System.currentTimeMillis()
            editor.putLong("firstOpenedTimestamp", currentTime)
            editor.apply()
            Log.d("MainActivity", "First launch timestamp set: $currentTime")
        } else {
            Log.d("MainActivity", "App already opened before, timestamp exists.")
        }

        // Welcome Dialogue
        val prefsWelcome = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        // The welcome dialog is shown on every launch until HasSeenWelcomeDialog becomes true.
        if (!prefsWelcome.getBoolean("HasSeenWelcomeDialog", false)) {
            val alertDialog = AlertDialog.Builder(this)
                .setMessage("Welcome to Quickphone\nThe Quickest Homescreen?")
                .setCancelable(true)
                .create()
            alertDialog.setOnDismissListener(TutorialDismissListener(this, BeforeTips))
            alertDialog.show()
        }

        appsTextView.viewTreeObserver.addOnGlobalLayoutListener(LayoutChangeListener(0, this))

        // enablePendingPurchases is required for the client to report pending purchases, which
        // handlePurchase treats as state 2.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
        // Start Google Billing Connection
        billingClient.startConnection(BillingStateListener(8, this))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels after super.onDestroy(), which stops any coroutine that refreshApps still has
        // running.
        coroutineScope.cancel()
    }

    public override fun onResume() {
        super.onResume()
        // Applied again on every resume so that a change to the preference takes effect when the
        // user returns.
        applyImmersiveMode()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            findViewById<FrameLayout>(R.id.mainLayout).setOnApplyWindowInsetsListener(CutoutInsetsListener())
        }

        // Increase visit count
        val sp = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val e = sp.edit()
        e.putInt("VisitCount", sp.getInt("VisitCount", 0) + 1)
        e.apply()

        if (!homeDialogShown) {
            // Check if Quickphone is the default home app
            val ownPackage = packageName
            val ownComponent = ComponentName(ownPackage, MainActivity::class.java.name)
            val defaultLauncher = packageManager.resolveActivity(
                Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) },
                PackageManager.MATCH_DEFAULT_ONLY
            )
            // The check needs both the package and the class name to match this activity. A null
            // resolution, or any other resolved activity, counts as not the default home.
            val isDefaultHome = defaultLauncher?.activityInfo?.packageName == ownPackage &&
                    defaultLauncher?.activityInfo?.name == ownComponent.className
            if (!isDefaultHome) {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(getString(R.string.dialog_message))
                builder.setCancelable(true)

                val alertDialog = builder.create()
                alertDialog.setOnCancelListener(HomeSettingsCancelListener(this))

                alertDialog.setOnShowListener {
                    alertDialog.window?.decorView?.systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
                }
                alertDialog.show()
                // Set only once the dialog is shown, so resumes while this app is the default home
                // keep checking.
                homeDialogShown = true
            }
        }

        // Trigger In-App Review
        val prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val flowCompleted = prefs.getBoolean(reviewFlowKey, false)
        val firstOpenedTimestamp = prefs.getLong("firstOpenedTimestamp", 0L)
        // 3L * 24 * 60 * 60 * 1000 = 259,200,000 ms, which is three days after the first launch.
        if (System.currentTimeMillis() - firstOpenedTimestamp >= 3L * 24 * 60 * 60 * 1000 && !flowCompleted) {
            val context: Context = applicationContext ?: this
            val reviewManager = ReviewManagerFactory.create(context)
            // Without the Play Store the request fails with review error -1.
            val request = reviewManager.requestReviewFlow()
            request.addOnCompleteListener(WorkerTask(0, reviewManager, this))
            // The flag is set as soon as the request is made, whatever its outcome, so the flow is
            // attempted at most once.
            prefs.edit().putBoolean(reviewFlowKey, true).apply()
        }
        // ADJUST_NOTHING leaves the layout unchanged when the keyboard opens, so appsTextView
        // keeps the size it was fitted to.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        // Refresh the app list
        refreshApps()
        // Refresh Google Billing purchase status
        if (billingClient.isReady) {
            // A ready client is queried for both product types. The replies arrive in
            // BillingQueryCallback.
            querySubscriptions()
            queryInAppPurchases()
        } else {
            // Reinitiate Google Billing Connection
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
            // Restart Google Billing Connection
            billingClient.startConnection(BillingStateListener(8, this))
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // This runs on every focus gain, not only at launch, whenever ShowOnLaunch is true.
        if (hasFocus) {
            val showOnLaunch = getSharedPreferences("AppPrefs", MODE_PRIVATE)
                .getBoolean("ShowOnLaunch", false)
            if (showOnLaunch) {
                hiddenSearchEditText.visibility = View.VISIBLE
                hiddenSearchEditText.requestFocus()

                val handler = Handler(Looper.getMainLooper())
                // The focus work is retried 100 ms later on the main looper, after the field has
                // become visible.
                handler.postDelayed(SearchFocusRunnable(this, 1), 100)

                // The app list is blanked while the search field is open.
                appsTextView.text = ""
            }
        }
    }

    /**
     * Adds 'packageName' to the folder's package list in SharedPreferences.
     */
    fun addAppToFolder(folderName: String, packageName: String) {
        val prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val key = "folder_$folderName"
        // For example, a stored value of "a.b, c.d" plus "e.f" becomes "a.b,c.d,e.f". The entries
        // are trimmed and rejoined without spaces.
        val currentList = (prefs.getString(key, "") ?: "")
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toMutableList()
        // A package that is already listed causes no write, so repeated calls leave the list
        // unchanged.
        if (packageName !in currentList) {
            currentList.add(packageName)
            prefs.edit()
                .putString(key, currentList.joinToString(","))
                .apply()
        }
    }
}
