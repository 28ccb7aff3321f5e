package com.garreno.readability.login

import android.app.Activity
import android.content.Intent
import com.garreno.readability.subscription.model.PaylessTrialModel

/**
 * Opens the paywall Activity (pass its activity object as target) with the given payless model
 * @receiver Activity
 * @param activity Activity
 */
fun Activity.showPaywall(activity: Activity, paylessModel: PaylessTrialModel){
    // Only the class of activity is used to build the Intent; the passed instance itself is never
    // started.
    val intent  =  Intent(this, activity::class.java)
    intent.putExtra("paylessModel", paylessModel)
    // With the default finishAffinity, this Activity and those below it in the task are finished
    // once the paywall starts.
    navigateTo(intent)
}
fun Activity.navigateTo(activity: Activity, finishAffinity: Boolean = true) {
    this.startActivity(Intent(this, activity::class.java))
    if (finishAffinity)
        this.finishAffinity()
}

fun Activity.navigateTo(intent: Intent, finishAffinity: Boolean = true) {
    this.startActivity(intent)
    if (finishAffinity)
        this.finishAffinity()
}
