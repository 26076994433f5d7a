package com.valtanix.trainer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test (a plain `mvn test` leaves it out): `mvn -q test -Dtest=Launch [-Dlaunch.uri=...]` starts
 * the activity that the manifest gives the launcher intent, or the VIEW intent for launch.uri, as a phone does,
 * runs what it posted and prints the main WebView's last loaded URL.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = System.getProperty("launch.uri")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activityName = context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        val activity = Robolectric.buildActivity(Class.forName(activityName).asSubclass(Activity::class.java), intent)
            .setup().get()
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        println(shadowOf(activity.findViewById<WebView>(R.id.main_webview)).lastLoadedUrl)
    }
}
