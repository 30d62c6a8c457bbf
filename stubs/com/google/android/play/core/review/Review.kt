// Stand-in for Play in-app review: there is no Play Store here, so a review flow request fails
// with ReviewException code -1 (the Play Store is not installed).
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task

class ReviewInfo

class ReviewException(val errorCode: Int) : Exception("Review Error($errorCode)")

interface ReviewManager {
    fun requestReviewFlow(): Task<ReviewInfo>
    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void?>
}

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context): ReviewManager = object : ReviewManager {
        override fun requestReviewFlow() = Task<ReviewInfo>(null, ReviewException(-1))
        override fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo) = Task<Void?>(null, ReviewException(-1))
    }
}
