/*
 * Drives MainActivity under Robolectric through the same launcher or VIEW intents the manifest
 * routes, then checks the results through shadows. The checks cover the main WebView's setup,
 * messages posted from pages, bottom sheets, back handling, the scroll-driven menu, sign-in
 * through installed browsers and the auth callback's cookies. Every test starts through start(),
 * which drains work that is already due. Work posted with a delay runs only when a test calls
 * idle(millis) with enough time, so the order of idle calls and assertions matters. CookieManager
 * and ShadowLog are shared by every activity a test creates.
 */
package com.valtanix.trainer

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Binder
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.valtanix.trainer.fragments.SheetWebViewFragment
import com.valtanix.trainer.utils.WebViewCommunicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The address every sign-in launch opens, whatever URL or page call triggers it.
     */
    private val authUrl = "https://fitness-app.example/google.php"
    /**
     * The page loaded after an auth callback; it differs in form from the start URL checked in the
     * first test.
     */
    private val indexUrl = "https://fitcoach.example/index.php?platform=android"

    /** Starts MainActivity as the manifest does: the launcher intent, or a VIEW intent for uri. */
    private fun start(uri: String? = null): ActivityController<MainActivity> {
        // getLaunchIntentForPackage is non-null only if the manifest gives some activity the
        // launcher intent, so the !! fails the test otherwise.
        val intent = uri?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Fails here if the manifest routes this intent to another activity, instead of silently
        // testing the wrong entry point.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        // setup() takes the activity through create, start and resume; idle(0) then runs only
        // tasks posted with no delay.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle(0) }
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task due by then, so
     * idle(0) runs only what is already due.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    /**
     * The !! turns a missing view into an immediate failure at the lookup instead of a later null
     * error.
     */
    private fun <T : View> MainActivity.view(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> View.child(id: Int): T = findViewById<T>(id)!!
    private val MainActivity.web get() = view<WebView>(R.id.main_webview)
    /**
     * The client the activity installed on the main WebView, so tests can fire page events and
     * link checks by hand.
     */
    private val MainActivity.client get() = shadowOf(web).webViewClient
    private fun MainActivity.button(id: Int) = view<Button>(id)
    /**
     * The safe cast yields null when no sheet fragment sits in the container, which the close
     * tests assert.
     */
    private fun MainActivity.sheet() = supportFragmentManager.findFragmentById(R.id.fragment_container) as SheetWebViewFragment?
    private fun MainActivity.post(json: String) {
        (shadowOf(web).getJavascriptInterface("AndroidApp") as WebViewCommunicator).postMessage(json)
        // Runs whatever the message posted to the main looper, so callers can assert on views
        // straight after.
        idle(0)
    }
    /**
     * True if any message logged under the activity's tag contains text as a substring.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("MainActivity").any { text in it.msg }

    /** Installs a browser; with customTabs it offers the Custom Tabs service, which binds to a plain Binder. */
    private fun installBrowser(packageName: String, customTabs: Boolean = true) {
        // Registering the package alone makes it visible to the package manager.
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().also { it.packageName = packageName })
        // Without the service the package is installed but offers no Custom Tabs, so warm-up and
        // the sign-in choice pass it over.
        if (!customTabs) return
        // The resolve info and bind mapping answer only this action limited to this package, so
        // binding connects to the named component with a plain Binder.
        val service = Intent("android.support.customtabs.action.CustomTabsService").setPackage(packageName)
        packageManager.addResolveInfoForIntent(service, ResolveInfo().also {
            it.serviceInfo = ServiceInfo().apply { this.packageName = packageName; name = "$packageName.Tabs" }
        })
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            service, ComponentName(packageName, "$packageName.Tabs"), Binder())
    }

    @Test
    fun startSetsUpMainWebViewAndWarmsUpFirstCustomTabsBrowser() {
        // Installed in the reverse of the logged order, so the log order and the browser warmed up
        // come from the activity, not from install order.
        installBrowser("org.mozilla.firefox")
        installBrowser("com.android.chrome")
        val controller = start()
        val activity = controller.get()
        val settings = activity.web.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertTrue(settings.userAgentString.startsWith("Mozilla/5.0 (Linux; Android 10; Mobile)"))
        assertTrue(CookieManager.getInstance().acceptCookie()) // Robolectric's cookie store keeps no third-party flag
        assertTrue(shadowOf(activity.web).getJavascriptInterface("AndroidApp") is WebViewCommunicator)
        assertTrue(shadowOf(activity.web).getJavascriptInterface("Android") is MainActivity.WebAppInterface)
        // The start URL has no path; the platform query is appended straight to the host.
        assertEquals("https://fitcoach.example?platform=android", shadowOf(activity.web).lastLoadedUrl)
        assertTrue(logged("Available browsers: [com.android.chrome, org.mozilla.firefox]"))
        assertTrue(ShadowLog.getLogsForTag("AuthHandler").any { "connected: ComponentInfo{com.android.chrome/" in it.msg })
        // Exactly one Custom Tabs connection is bound at start, even with two capable browsers.
        val connection = shadowOf(app).boundServiceConnections.single()
        controller.pause().stop().destroy()
        // Destroying the activity unbinds the very connection it bound, and nothing else.
        assertEquals(listOf(connection), shadowOf(app).unboundServiceConnections)
    }

    @Test
    fun pageLoadPostsStateAndEvaluatesScripts() {
        val activity = start().get()
        val communicator = shadowOf(activity.web).getJavascriptInterface("AndroidApp") as WebViewCommunicator
        // Page events are fired through the client by hand, because Robolectric's WebView loads
        // nothing.
        activity.client.onPageStarted(activity.web, "https://fitcoach.example", null)
        idle(0)
        // receivedData keeps only the last posted map, so each check sees the latest message.
        assertEquals(mapOf("page_loading" to true), communicator.receivedData.value)
        activity.client.onPageFinished(activity.web, "https://fitcoach.example")
        idle(0)
        // page_loading=false and initial_loading=false are posted back to back: the second one wins.
        assertEquals(mapOf("initial_loading" to false), communicator.receivedData.value)
        assertTrue(logged("Current cookies for fitcoach.example"))
        // The auth interceptor script is evaluated as soon as the page finishes.
        assertTrue("Injecting auth interceptor" in shadowOf(activity.web).lastEvaluatedJavascript)
        idle(1000)
        // The language script runs only after a delay that one second of idling covers.
        assertTrue("sendLanguageToAndroid" in shadowOf(activity.web).lastEvaluatedJavascript)
        activity.client.onPageFinished(activity.web, "https://fitcoach.example")
        idle(0)
        // On a second finish only page_loading=false is posted, so initial_loading=false follows
        // just the first finish.
        assertEquals(mapOf("page_loading" to false), communicator.receivedData.value)
    }

    @Test
    fun buttonDataSetsTextsAndPicksTheMenuByLanguageCode() {
        val activity = start().get()
        val dropdown = activity.button(R.id.dropdown_button)
        val menu = activity.view<View>(R.id.bottom_menu_container)
        // With type plan the display text goes to the dynamic button, the dropdown hides and the
        // bottom menu shows.
        activity.post("""{"type":"button_update","button_data":{"type":"plan","display":"PRO","title":"Plan"}}""")
        assertEquals("PRO", activity.button(R.id.dynamic_button).text.toString())
        assertEquals(View.GONE, dropdown.visibility)
        assertEquals(View.VISIBLE, menu.visibility)
        // A language code as display, with no type, moves it to the dropdown and hides the menu.
        activity.post("""{"button_data":{"display":"RU"}}""")
        assertEquals("RU", dropdown.text.toString())
        assertEquals(View.VISIBLE, dropdown.visibility)
        assertEquals(View.GONE, menu.visibility)
        // An empty button_data makes the dropdown fall back to EN.
        activity.post("""{"button_data":{}}""")
        assertEquals("EN", dropdown.text.toString())
        // Text that is not JSON leaves the dropdown's text and visibility as they were.
        activity.post("not json")
        assertEquals("EN", dropdown.text.toString())
        assertEquals(View.VISIBLE, dropdown.visibility)
    }

    @Test
    fun menuButtonsOpenTheirSheetsWithAVibration() {
        val activity = start().get()
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // The dropdown and the dynamic button open the same page.
        for ((button, page) in listOf(R.id.dropdown_button to "tres.php", R.id.dynamic_button to "tres.php",
                R.id.workout_button to "uno.php", R.id.nutrition_button to "dos.php")) {
            // Reset before each click, so the reading belongs to this click alone.
            ShadowVibrator.reset()
            activity.button(button).performClick()
            idle(0)
            assertEquals(50L, vibrator.milliseconds)
            assertEquals(View.VISIBLE, activity.view<View>(R.id.fragment_container).visibility)
            val view = activity.sheet()!!.requireView()
            val sheetWeb = view.child<WebView>(R.id.sheet_webview)
            assertEquals("https://fitness-site.example/$page?platform=android", shadowOf(sheetWeb).lastLoadedUrl)
            assertEquals("Loading...", view.child<TextView>(R.id.loading_title).text.toString())
            val loading = view.child<View>(R.id.sheet_loading)
            // Any URL works here; the loading overlay only follows the sheet client's start and
            // finish events.
            shadowOf(sheetWeb).webViewClient.onPageStarted(sheetWeb, "x", null)
            assertEquals(View.VISIBLE, loading.visibility)
            shadowOf(sheetWeb).webViewClient.onPageFinished(sheetWeb, "x")
            assertEquals(View.GONE, loading.visibility)
        }
    }

    @Test
    fun linkInASheetLoadsInTheMainWebViewAndClosesTheSheet() {
        val controller = start()
        val activity = controller.get()
        activity.button(R.id.workout_button).performClick()
        idle(0)
        val sheetWeb = activity.sheet()!!.requireView().child<WebView>(R.id.sheet_webview)
        // True means the sheet consumed the link rather than loading it itself.
        assertTrue(shadowOf(sheetWeb).webViewClient.shouldOverrideUrlLoading(sheetWeb, "https://fitcoach.example/plan"))
        idle(0)
        assertEquals("https://fitcoach.example/plan", shadowOf(activity.web).lastLoadedUrl)
        // The sheet's own WebView still shows its page; the link went to the main WebView.
        assertEquals("https://fitness-site.example/uno.php?platform=android", shadowOf(sheetWeb).lastLoadedUrl)
        assertEquals(View.GONE, activity.view<View>(R.id.fragment_container).visibility)
        // Closing through a link also pops the sheet's back stack entry.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertNull(activity.sheet())

        // A sheet that the system restores after a rotation hands its links on as well.
        activity.button(R.id.workout_button).performClick()
        idle(0)
        // recreate() rebuilds the activity and the fragment manager restores the open sheet, which
        // must then reach the new activity's WebView.
        val restored = controller.recreate().get().also { idle(0) }
        val restoredWeb = restored.sheet()!!.requireView().child<WebView>(R.id.sheet_webview)
        shadowOf(restoredWeb).webViewClient.shouldOverrideUrlLoading(restoredWeb, "https://fitcoach.example/diet")
        idle(0)
        assertEquals("https://fitcoach.example/diet", shadowOf(restored.web).lastLoadedUrl)
    }

    @Test
    fun closeButtonAndBackCloseTheSheetThenBackGoesBackThenLeaves() {
        val activity = start().get()
        val container = activity.view<View>(R.id.fragment_container)
        activity.button(R.id.nutrition_button).performClick()
        idle(0)
        activity.sheet()!!.requireView().child<Button>(R.id.close_button).performClick()
        idle(0)
        assertEquals(View.GONE, container.visibility)
        assertNull(activity.sheet())

        // With history available, back would normally go back in the main WebView.
        shadowOf(activity.web).setCanGoBack(true)
        activity.button(R.id.nutrition_button).performClick()
        idle(0)
        // While a sheet is open, back only closes the sheet, and the main WebView is not asked to
        // go back.
        activity.onBackPressed()
        idle(0)
        assertEquals(View.GONE, container.visibility)
        assertNull(activity.sheet())
        assertEquals(0, shadowOf(activity.web).goBackInvocations)

        // Without a sheet, back goes back in the main WebView while it has history, and finishes
        // the activity once it has none.
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.web).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun scrollingDownHidesTheBottomMenuAndUpShowsIt() {
        val activity = start().get()
        val menu = activity.view<View>(R.id.bottom_menu_container)
        // Scrolling while the menu is hidden neither moves it nor, judging by the next step,
        // counts as a position that acted.
        activity.web.scrollTo(0, 200)
        // 300 ms covers the menu animation, so the checks see its end state.
        idle(300)
        assertEquals(0f, menu.translationY) // nothing moves while the menu is not shown
        // After this post the menu is visible, so scrolling now moves it.
        activity.post("""{"button_data":{"display":"PRO"}}""")
        activity.web.scrollTo(0, 250) // 50 px from the last position that acted: nothing
        idle(300)
        assertEquals(0f, menu.translationY)
        activity.web.scrollTo(0, 260)
        idle(300)
        // 60 px down from 200 passes the threshold that 50 px did not: the menu slides 150 px down
        // and fades to alpha 0.
        assertEquals(150f, menu.translationY)
        assertEquals(0f, menu.alpha)
        activity.web.scrollTo(0, 180)
        idle(300)
        // 80 px up from 260 brings the menu back to its place at full alpha.
        assertEquals(0f, menu.translationY)
        assertEquals(1f, menu.alpha)
    }

    @Test
    fun authUrlOpensSignInInTheFirstCustomTabsBrowser() {
        installBrowser("org.mozilla.firefox")
        installBrowser("com.android.chrome", customTabs = false)
        // Only the two packages with Custom Tabs can be picked; the expected one is the activity's
        // first choice among them.
        installBrowser("com.chrome.beta")
        val activity = start().get()
        // The sign-in URL is intercepted, and the browser opens authUrl rather than the URL that
        // was clicked.
        assertTrue(activity.client.shouldOverrideUrlLoading(activity.web, "https://accounts.google.com/o/oauth2/auth"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(authUrl, intent.dataString)
        assertEquals("com.chrome.beta", intent.`package`)
        assertEquals("Запуск авторизации Google...", ShadowToast.getTextOfLatestToast())

        // An ordinary site link returns false, so the WebView loads it and no activity starts.
        assertFalse(activity.client.shouldOverrideUrlLoading(activity.web, "https://fitcoach.example/plan"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun signInFallsBackToAnyBrowserThenToAToast() {
        val activity = start().get()
        (shadowOf(activity.web).getJavascriptInterface("Android") as MainActivity.WebAppInterface).launchGoogleAuth()
        // With no browser installed nothing starts, and only a toast reports it.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не найден браузер"))

        // This activity answers a plain VIEW of authUrl but offers no Custom Tabs service, so the
        // fallback intent names no package.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)),
            ResolveInfo().also { it.activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "Browse" } })
        // This site path also counts as a sign-in request.
        activity.client.shouldOverrideUrlLoading(activity.web, "https://fitcoach.example/auth/google")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(authUrl, intent.dataString)
        assertNull(intent.`package`)
    }

    @Test
    fun signInCallbackSetsCookiesLoadsIndexAndChecksAuthStatus() {
        val controller = start()
        val activity = controller.get()
        // newIntent delivers the callback to the running activity; the cookies are set before the
        // call returns.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("valtanix://auth?token=a'b&user_id=7")))
        assertEquals("login_token=a'b; user_id=7", CookieManager.getInstance().getCookie("https://fitcoach.example"))
        // A second callback while the first is handled is ignored.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("valtanix://auth?token=other&user_id=8")))
        // The index page loads within one second of the first callback.
        idle(1000)
        assertEquals(indexUrl, shadowOf(activity.web).lastLoadedUrl)
        activity.client.onPageFinished(activity.web, indexUrl)
        idle(1500)
        val script = shadowOf(activity.web).lastEvaluatedJavascript
        // The token is escaped for a single-quoted JavaScript string, so a'b becomes a\'b in the
        // script.
        assertTrue("token: 'a\\'b'" in script)
        assertTrue("userId: '7'" in script)
        // The ignored second callback left the first callback's cookies in place.
        assertEquals("login_token=a'b; user_id=7", CookieManager.getInstance().getCookie("https://fitcoach.example"))
        // A ';' in a value is kept, encoded, and does not end the cookie.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("valtanix://auth?token=a%3Bb&user_id=7")))
        // Once the first callback has been handled, a new one is accepted again.
        assertEquals("login_token=a%3Bb; user_id=7", CookieManager.getInstance().getCookie("https://fitcoach.example"))
    }

    @Test
    fun callbackAtStartWithErrorOrWithoutTokenSetsNoCookie() {
        val withError = start("valtanix://auth?error=denied").get()
        idle(1000)
        // A callback carrying an error still leads to the index page.
        assertEquals(indexUrl, shadowOf(withError.web).lastLoadedUrl)
        val withoutToken = start("valtanix://auth?user_id=7").get()
        idle(1000)
        assertEquals(indexUrl, shadowOf(withoutToken.web).lastLoadedUrl)
        // Neither launch set any cookie for the site.
        assertNull(CookieManager.getInstance().getCookie("https://fitcoach.example"))
    }

    @Test
    fun pageCallsCheckCookiesAndAreLogged() {
        val activity = start().get()
        val android = shadowOf(activity.web).getJavascriptInterface("Android") as MainActivity.WebAppInterface
        android.checkAuthByCookie()
        // checkAuthByCookie answers by evaluating a script in the main WebView.
        assertTrue("Checking auth by cookie" in shadowOf(activity.web).lastEvaluatedJavascript)
        android.onAuthSuccess("t", "7")
        android.logAuthState("signed-in")
        // onAuthSuccess is checked only through its log line, which shows the user id.
        assertTrue(logged("JavaScript reported auth success: userId=7"))
        assertTrue(logged("Auth state from JavaScript: signed-in"))
    }
}
