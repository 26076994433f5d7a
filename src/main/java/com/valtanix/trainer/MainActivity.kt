/*
 * Hosts the site's main page in a WebView and links it to native buttons, bottom sheets and a
 * browser-based Google sign-in. The WebViewClient's page events feed the WebViewCommunicator, and
 * the button data it receives decides whether a single language-style button or the bottom menu is
 * shown. Those buttons open SheetWebViewFragment sheets that share the NavigationCoordinator, and
 * any URL the coordinator publishes is loaded into the main WebView. Auth-looking URLs and
 * injected click interceptors hand off to AuthHandler. The returned deep link sets login cookies
 * and reloads index.php, and authIntentProcessed makes sure a cookie status check follows that
 * reload. Call order in onCreate matters: components are created before the bridges and observers
 * are attached, and the intent is handled last.
 */
package com.valtanix.trainer

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.valtanix.trainer.databinding.ActivityMainBinding
import com.valtanix.trainer.fragments.SheetWebViewFragment
import com.valtanix.trainer.models.ButtonData
import com.valtanix.trainer.models.SheetType
import com.valtanix.trainer.utils.NavigationCoordinator
import com.valtanix.trainer.utils.WebViewCommunicator
import com.valtanix.trainer.utils.WebViewScrollListener

/**
 * The class-wide suppression covers the overridden onBackPressed, the String form of
 * shouldOverrideUrlLoading and the pre-S Vibrator service lookup.
 */
@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var webViewCommunicator: WebViewCommunicator
    private lateinit var navigationCoordinator: NavigationCoordinator
    /**
     * Created in initializeComponents. It is bound to the Custom Tabs service there and unbound in
     * onDestroy, and it is the only path into the native Google sign-in.
     */
    private lateinit var authHandler: AuthHandler
    /**
     * Set to true when the custom-scheme auth link is first handled. While it is true, onCreate
     * and onNewIntent skip handleIntent. It is cleared only inside the delayed status check that
     * onPageFinished posts after index.php loads.
     */
    private var authIntentProcessed = false
    private lateinit var scrollListener: WebViewScrollListener
    
    /**
     * Holds the defaults until the page reports real button data. updateButtonData replaces the
     * whole object each time instead of mutating it.
     */
    private var buttonData = ButtonData()
    /**
     * One-shot flag, so initial_loading=false is sent only after the first page that finishes, not
     * after later navigations.
     */
    private var isInitialLoading = true
    private var showBottomMenu = true
    /**
     * Bound to the main looper, so delayed callbacks can touch views and call evaluateJavascript,
     * which must run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Compared against display after lowercasing, so "EN" and "en" both match. A regional form
     * such as "en-US" does not match.
     */
    private val languageCodes = listOf("zh", "pt", "fr", "es", "de", "en", "ru")
    private var isDataLoaded = false  // Track if button data has been loaded

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must run first, because every later step reads the lateinit fields it assigns.
        initializeComponents()
        // Лист, восстановленный системой после пересоздания, получает новый координатор
        supportFragmentManager.fragments.filterIsInstance<SheetWebViewFragment>().forEach { it.navigationCoordinator = navigationCoordinator }
        // Registers webViewCommunicator as a JavaScript interface, so it needs the instance
        // created just above.
        setupWebView()
        setupUI()
        // Both observers use this activity as lifecycle owner, so updates arrive only while the
        // activity is at least started.
        observeWebViewCommunicator()
        observeNavigationCoordinator()

        // Обрабатываем intent только если auth еще не обрабатывался
        if (!authIntentProcessed) {
            // For a non-VIEW intent, or a VIEW intent that is not the auth link, this loads the
            // start page. For the auth link, handleAuthResult schedules the index.php load
            // instead.
            handleIntent(intent)
        }

        // Загружаем основной WebView только если это не auth intent
        if (intent?.action != Intent.ACTION_VIEW) {
            // The check uses only the intent action, so any VIEW intent skips this call and leaves
            // page loading to handleIntent and handleAuthResult.
            loadMainWebView()
        }
    }
    
    private fun initializeComponents() {
        webViewCommunicator = WebViewCommunicator()
        navigationCoordinator = NavigationCoordinator()
        authHandler = AuthHandler(this)
        // Scrolling up shows the bottom menu and scrolling down hides it. Both go through
        // showBottomMenuWithAnimation, which does nothing unless the menu is currently visible.
        scrollListener = WebViewScrollListener(
            onScrollUp = { showBottomMenuWithAnimation(true) },
            onScrollDown = { showBottomMenuWithAnimation(false) }
        )

        // Проверяем доступные браузеры и подключаемся к CustomTabs сервису
        checkAvailableBrowsers()
        // Paired with unbindCustomTabsService in onDestroy.
        authHandler.bindCustomTabsService()
    }

    /**
     * Only logs the result. An empty list produces a warning and nothing else, so launchGoogleAuth
     * is still reachable when no compatible browser exists.
     */
    private fun checkAvailableBrowsers() {
        val availableBrowsers = authHandler.getAvailableBrowsers()
        Log.d("MainActivity", "Available browsers: $availableBrowsers")

        // Если нет подходящих браузеров, показываем предупреждение
        if (availableBrowsers.isEmpty()) {
            Log.w("MainActivity", "No Custom Tabs compatible browsers found")
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // JavaScript and DOM storage must be on, because the injected scripts call the native
        // bridges and write to localStorage.
        binding.mainWebview.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = true
            allowContentAccess = true
            // Replaces the WebView's default user agent with this fixed string on every device.
            userAgentString = "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Mobile Safari/537.36"
        }

        // Настраиваем CookieManager для поддержки cookies
        val cookieManager = CookieManager.getInstance()
        // Cookies must be accepted because the login state lives in cookies that handleAuthResult
        // writes and checkAuthStatus reads back.
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(binding.mainWebview, true)
        Log.d("MainActivity", "🍪 Cookie settings: acceptCookie=${cookieManager.acceptCookie()}, acceptThirdPartyCookies=${cookieManager.acceptThirdPartyCookies(binding.mainWebview)}")
        
        binding.mainWebview.requestFocus(View.FOCUS_DOWN)
        binding.mainWebview.isFocusable = true
        binding.mainWebview.isFocusableInTouchMode = true
        
        // Добавляем JavaScript интерфейсы для связи с WebView
        binding.mainWebview.addJavascriptInterface(webViewCommunicator, "AndroidApp")
        // Two bridges go to two objects. "AndroidApp" is the communicator, which receives the
        // fallback postMessage in requestButtonData. "Android" is WebAppInterface, which the
        // interceptor and cookie scripts call for launchGoogleAuth and onAuthSuccess.
        binding.mainWebview.addJavascriptInterface(WebAppInterface(), "Android")
        
        // Устанавливаем слушатель скролла
        binding.mainWebview.setOnScrollChangeListener { scrollX, scrollY, oldScrollX, oldScrollY ->
            scrollListener.onScrollChanged(binding.mainWebview, scrollX, scrollY, oldScrollX, oldScrollY)
        }
        
        binding.mainWebview.webViewClient = object : WebViewClient() {
            // Matching uses plain substrings, so any URL containing "oauth" anywhere, including a
            // path or query parameter, is diverted. Returning true cancels the WebView load, and
            // the current page stays as it was.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Log.d("MainActivity", "URL loading: $url")

                // Перехватываем Google OAuth URL и запускаем нативную авторизацию
                if (url != null && (
                    url.contains("accounts.google.com") ||
                    url.contains("oauth") ||
                    url.contains("auth/google") ||
                    url.contains("google.com/oauth") ||
                    url.contains("googleapis.com/oauth")
                )) {
                    Log.d("MainActivity", "🚀 Intercepting auth URL: $url")
                    // Starts the native flow. Its result comes back later as a deep link handled
                    // by onNewIntent or onCreate.
                    authHandler.launchGoogleAuth()
                    return true // Блокируем загрузку в WebView
                }

                return false // Разрешаем обычную загрузку
            }
            
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Observers of receivedData get a map without button_data, so
                // observeWebViewCommunicator ignores it.
                webViewCommunicator.sendDataFromWebView(mapOf("page_loading" to true))
            }
            
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d("MainActivity", "Page finished loading: $url")
                webViewCommunicator.sendDataFromWebView(mapOf("page_loading" to false))

                if (isInitialLoading) {
                    webViewCommunicator.sendDataFromWebView(mapOf("initial_loading" to false))
                    isInitialLoading = false
                }

                // Диагностируем cookies после загрузки страницы
                showCookieInfo()

                // Внедряем перехватчик Google авторизации
                injectAuthInterceptor()

                // Запрашиваем данные о кнопке
                handler.postDelayed({
                    // Runs 1 s after every finished page, so each navigation asks the page for
                    // button data again.
                    requestButtonData()
                }, 1000)

                // Проверяем статус авторизации после перенаправления на index.php
                if (authIntentProcessed && url != null && url.contains("index.php")) {
                    // Runs only after the auth link has been handled and a URL containing
                    // index.php has finished. Once this fires 1.5 s later, the flag is cleared and
                    // later deep links go through handleIntent again.
                    handler.postDelayed({
                        Log.d("MainActivity", "🔄 Checking auth status after redirect to index.php")
                        checkAuthStatus()
                        // Сбрасываем флаг, чтобы больше не обрабатывать auth intent
                        authIntentProcessed = false
                    }, 1500)
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only calls super, so load errors are neither logged nor reported through the
                // communicator.
                super.onReceivedError(view, request, error)
            }
        }
        
        binding.mainWebview.webChromeClient = object : WebChromeClient() {
            // Returning true marks the message as handled. The lines the injected scripts print
            // with console.log become visible under the WebView log tag.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Log.d("WebView", "Console: ${consoleMessage?.message()}")
                return true
            }
        }
    }
    
    private fun setupUI() {
        // The dropdown button and the dynamic button both open the THIRD sheet. Every button
        // vibrates before opening its sheet.
        binding.dropdownButton.setOnClickListener {
            vibrateDevice()
            showSheetWebView(SheetType.THIRD)
        }
        
        binding.dynamicButton.setOnClickListener {
            vibrateDevice()
            showSheetWebView(SheetType.THIRD)
        }
        
        binding.workoutButton.setOnClickListener {
            vibrateDevice()
            showSheetWebView(SheetType.WORKOUT)
        }
        
        binding.nutritionButton.setOnClickListener {
            vibrateDevice()
            showSheetWebView(SheetType.NUTRITION)
        }
    }
    
    private fun loadMainWebView() {
        // The platform=android query parameter is part of every start-page load.
        binding.mainWebview.loadUrl("https://fitcoach.example?platform=android")
    }
    
    /**
     * The page's own sendLanguageToAndroid is preferred. Otherwise get_lang.php is fetched
     * relative to the current page, and a button_update message is posted to window.AndroidApp. If
     * the response has no button_data, one is built as type language with data.language or 'EN'.
     * The message then flows through observeWebViewCommunicator into updateButtonData.
     */
    private fun requestButtonData() {
        val js = """
            if (typeof sendLanguageToAndroid === 'function') {
                sendLanguageToAndroid();
            } else {
                fetch('/get_lang.php')
                    .then(response => response.json())
                    .then(data => {
                        if (window.AndroidApp) {
                            window.AndroidApp.postMessage(JSON.stringify({
                                type: 'button_update',
                                button_data: data.button_data || {
                                    type: 'language',
                                    display: data.language || 'EN',
                                    title: 'Language'
                                }
                            }));
                        }
                    })
                    .catch(error => {
                        console.log('Error fetching language data:', error);
                    });
            }
        """.trimIndent()
        
        // The null callback means the script's return value is discarded. Results arrive only
        // through the AndroidApp bridge.
        binding.mainWebview.evaluateJavascript(js, null)
    }
    
    private fun observeWebViewCommunicator() {
        // Only a button_data value that is a Map is used. Other keys such as page_loading pass
        // through untouched.
        webViewCommunicator.receivedData.observe(this) { data ->
            data["button_data"]?.let { buttonData ->
                if (buttonData is Map<*, *>) {
                    // The cast assumes string keys. Values are read later with as?, so a
                    // non-string value falls back to its default.
                    @Suppress("UNCHECKED_CAST")
                    updateButtonData(buttonData as Map<String, Any>)
                }
            }
        }
    }
    
    private fun observeNavigationCoordinator() {
        navigationCoordinator.shouldNavigateToURL.observe(this) { url ->
            url?.let {
                binding.mainWebview.loadUrl(it)
                navigationCoordinator.clearNavigation()
            }
        }
    }
    
    /**
     * Each field defaults on its own. For example {"display":"FR"} gives type "language", display
     * "FR", title "Language".
     */
    private fun updateButtonData(buttonInfo: Map<String, Any>) {
        val type = buttonInfo["type"] as? String ?: "language"
        val display = buttonInfo["display"] as? String ?: "EN"
        val title = buttonInfo["title"] as? String ?: "Language"
        
        // isDataLoaded is set before updateMenuVisibility runs, so that call never takes its
        // hide-everything branch.
        buttonData = ButtonData(type, display, title)
        isDataLoaded = true  // Mark that data has been loaded

        updateButtonAppearance()
        updateMenuVisibility()
    }
    
    private fun updateButtonAppearance() {
        // Both buttons always show the same text. Which one is visible is decided in
        // updateMenuVisibility.
        binding.dropdownButton.text = buttonData.display
        binding.dynamicButton.text = buttonData.display
    }
    
    /**
     * Exactly one of the two controls is visible after data loads. Display "De" becomes "de",
     * which is in languageCodes, so the dropdown shows and the menu hides. Display "Pro" is not in
     * the list, so the bottom menu shows instead.
     */
    private fun updateMenuVisibility() {
        // If data hasn't been loaded yet, hide everything
        if (!isDataLoaded) {
            binding.dropdownButton.visibility = View.GONE
            binding.bottomMenuContainer.visibility = View.GONE
            return
        }

        val isLanguageCode = languageCodes.contains(buttonData.display.lowercase())

        if (isLanguageCode) {
            binding.dropdownButton.visibility = View.VISIBLE
            binding.bottomMenuContainer.visibility = View.GONE
        } else {
            binding.dropdownButton.visibility = View.GONE
            binding.bottomMenuContainer.visibility = View.VISIBLE
        }
    }
    
    private fun showBottomMenuWithAnimation(show: Boolean) {
        // Without this guard, scroll events would animate a menu that updateMenuVisibility has set
        // to GONE.
        if (binding.bottomMenuContainer.visibility != View.VISIBLE) return
        
        showBottomMenu = show
        
        // Hiding slides the menu 150 px down and fades it to alpha 0 over 200 ms, but visibility
        // stays VISIBLE. Later scroll-up events can therefore bring it back.
        binding.bottomMenuContainer.animate()
            .translationY(if (show) 0f else 150f)
            .alpha(if (show) 1f else 0f)
            .setDuration(200)
            .start()
    }
    
    private fun showSheetWebView(sheetType: SheetType) {
        // A new fragment is created on every tap. It gets the shared coordinator, so the sheet can
        // ask the main WebView to load a URL.
        val fragment = SheetWebViewFragment.newInstance(sheetType, navigationCoordinator)
        
        // Made visible here and hidden again in onBackPressed before the back stack is popped.
        binding.fragmentContainer.visibility = View.VISIBLE
        
        // replace plus addToBackStack lets onBackPressed close the sheet with popBackStack rather
        // than finishing the activity.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }
    
    private fun vibrateDevice() {
        // Any exception is swallowed, so a missing or failing vibrator only skips the 50 ms pulse,
        // and the click still opens the sheet.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                val vibrator = vibratorManager.defaultVibrator
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        } catch (e: Exception) {
            // Vibration not available
        }
    }

    // Имена cookies без значений, чтобы не писать секреты в лог
    private fun cookieNames(cookies: String?): List<String>? =
        cookies?.split(";")?.map { it.trim().substringBefore("=") }

    /**
     * Runs after every finished page. CookieManager sees every cookie for the origin, while the
     * JavaScript half reads document.cookie, which omits cookies marked HttpOnly. The two logs can
     * therefore differ.
     */
    private fun showCookieInfo() {
        // Диагностика cookies через CookieManager
        val cookieManager = CookieManager.getInstance()
        val cookies = cookieManager.getCookie("https://fitcoach.example")
        // Only cookie names are logged here, through cookieNames.
        Log.d("MainActivity", "🍪 Current cookies for fitcoach.example: ${cookieNames(cookies)}")

        // Проверяем через JavaScript
        val js = """
            try {
                console.log('🍪 Document cookies:', document.cookie);
                console.log('🍪 Cookie count:', document.cookie.split(';').length);
            } catch (e) {
                console.log('⚠️ Cannot read document.cookie:', e.message);
            }
        """.trimIndent()

        binding.mainWebview.evaluateJavascript(js, null)
    }

    /**
     * Runs after every finished page. The script waits for DOMContentLoaded if the document is
     * still loading. It tags each matched element with data-auth-intercepted so the same element
     * never gets a second listener. It rescans after 1 s and 3 s, and 100 ms after any DOM
     * insertion under body.
     */
    private fun injectAuthInterceptor() {
        val js = """
            (function() {
                console.log('🔧 Injecting auth interceptor...');

                if (document.readyState === 'loading') {
                    document.addEventListener('DOMContentLoaded', function() {
                        setupAuthInterceptor();
                    });
                } else {
                    setupAuthInterceptor();
                }

                function setupAuthInterceptor() {
                    function interceptGoogleAuth() {
                        const selectors = [
                            'a[href*="google"]',
                            'button[onclick*="google"]',
                            '[class*="google"]',
                            '[id*="google"]',
                            'a[href*="auth/google"]',
                            'button[data-provider="google"]',
                            '.btn-google',
                            '#google-auth',
                            '.google-signin',
                            'a[href*="oauth"]'
                        ];

                        let interceptedCount = 0;

                        selectors.forEach(selector => {
                            const elements = document.querySelectorAll(selector);
                            elements.forEach(element => {
                                if (!element.hasAttribute('data-auth-intercepted')) {
                                    element.setAttribute('data-auth-intercepted', 'true');

                                    element.addEventListener('click', function(e) {
                                        console.log('🎯 Google auth click detected!', this);
                                        e.preventDefault();
                                        e.stopPropagation();

                                        if (window.Android && window.Android.launchGoogleAuth) {
                                            window.Android.launchGoogleAuth();
                                        }

                                        return false;
                                    }, true);

                                    interceptedCount++;
                                }
                            });
                        });

                        console.log('🔧 Intercepted ' + interceptedCount + ' auth elements');
                        return interceptedCount;
                    }

                    const initialCount = interceptGoogleAuth();
                    setTimeout(() => interceptGoogleAuth(), 1000);
                    setTimeout(() => interceptGoogleAuth(), 3000);

                    const observer = new MutationObserver(function(mutations) {
                        let shouldReintercept = false;
                        mutations.forEach(function(mutation) {
                            if (mutation.addedNodes.length > 0) {
                                shouldReintercept = true;
                            }
                        });

                        if (shouldReintercept) {
                            setTimeout(() => interceptGoogleAuth(), 100);
                        }
                    });

                    if (document.body) {
                        observer.observe(document.body, {
                            childList: true,
                            subtree: true
                        });
                    }

                    console.log('✅ Auth interceptor setup complete, initial count: ' + initialCount);
                }
            })();
        """.trimIndent()

        // The capture-phase listener in the script cancels the click before the page's own
        // handlers run. Broad selectors such as [class*="google"] catch any element whose class or
        // id contains "google".
        binding.mainWebview.evaluateJavascript(js, null)
    }

    /**
     * Reached only through WebAppInterface.checkAuthByCookie. The script splits each cookie at its
     * first '=', so "a=b=c" gives name "a" and value "b=c". It reports success only when both
     * login_token and user_id are present, and PHPSESSID alone counts as unauthenticated.
     */
    private fun handleAuthByCookie() {
        // Проверяем авторизацию по cookies документа
        val js = """
            (function() {
                console.log('🔍 Checking auth by cookie...');

                const cookies = document.cookie.split(';');
                let sessionId = null;
                let loginToken = null;
                let userId = null;

                cookies.forEach(cookie => {
                    const [name, value] = cookie.trim().split(/=(.*)/);
                    if (name === 'PHPSESSID') {
                        sessionId = value;
                    } else if (name === 'login_token') {
                        loginToken = value;
                    } else if (name === 'user_id') {
                        userId = value;
                    }
                });

                console.log('Found PHPSESSID:', sessionId);
                console.log('Found login_token:', loginToken);
                console.log('Found user_id:', userId);

                if (loginToken && userId) {
                    console.log('✅ User is authenticated via cookies');

                    try {
                        localStorage.setItem('login_token', loginToken);
                        localStorage.setItem('user_id', userId);
                        console.log('✅ Auth data copied to localStorage');
                    } catch (e) {
                        console.log('⚠️ localStorage not accessible:', e.message);
                    }

                    if (window.Android && window.Android.onAuthSuccess) {
                        window.Android.onAuthSuccess(loginToken, userId);
                    }

                    return { success: true, token: loginToken, userId: userId };
                } else if (sessionId) {
                    console.log('⚠️ Session exists but no auth tokens in cookies');
                    return { success: false, sessionId: sessionId };
                } else {
                    console.log('❌ No authentication found');
                    return { success: false };
                }
            })();
        """.trimIndent()

        // evaluateJavascript hands the script's returned object to this callback as a JSON string,
        // which is only logged.
        binding.mainWebview.evaluateJavascript(js) { result ->
            Log.d("MainActivity", "🔍 Cookie auth check result: $result")
        }
    }

    /**
     * Runs 1.5 s after index.php finishes following the auth link. Reading through CookieManager
     * also finds HttpOnly cookies that document.cookie would miss.
     */
    private fun checkAuthStatus() {
        // Проверяем auth статус напрямую через CookieManager Android
        val cookieManager = CookieManager.getInstance()
        // Cookies are read for the origin that handleAuthResult writes to.
        val cookies = cookieManager.getCookie("https://fitcoach.example")
        Log.d("MainActivity", "🔍 Checking auth status via CookieManager: ${cookieNames(cookies)}")

        // Парсим cookies в Android коде
        var token: String? = null
        var userId: String? = null
        var sessionId: String? = null

        // Splitting with limit 2 keeps any '=' inside a value, so "login_token=a=b" yields "a=b".
        // Entries without '=' are skipped.
        cookies?.split(";")?.forEach { cookie ->
            val parts = cookie.trim().split("=", limit = 2)
            if (parts.size == 2) {
                when (parts[0]) {
                    "login_token" -> token = parts[1]
                    "user_id" -> userId = parts[1]
                    "PHPSESSID" -> sessionId = parts[1]
                }
            }
        }

        // userId is logged in full, but only the presence of the token and session id is logged.
        Log.d("MainActivity", "🔍 Parsed cookies: hasToken=${token != null}, userId=$userId, hasSessionId=${sessionId != null}")

        // Экранируем значения перед подстановкой в JavaScript-строки в одинарных кавычках
        fun escapeJs(value: String?) = value?.replace("\\", "\\\\")?.replace("'", "\\'")?.replace("\n", "\\n")

        // Теперь внедряем JavaScript для работы с этими данными (без перезагрузки страницы)
        val js = """
            (function() {
                console.log('🔍 Auth status check from Android (no reload):');
                console.log('- Token: ${escapeJs(token)}');
                console.log('- User ID: ${escapeJs(userId)}');
                console.log('- Session ID: ${escapeJs(sessionId)}');

                const authStatus = {
                    token: '${escapeJs(token)}',
                    userId: '${escapeJs(userId)}',
                    sessionId: '${escapeJs(sessionId)}',
                    isAuthenticated: ${token != null && userId != null},
                    source: 'android_cookies'
                };

                if (authStatus.isAuthenticated) {
                    console.log('✅ User is authenticated via Android cookies');

                    try {
                        localStorage.setItem('login_token', '${escapeJs(token)}');
                        localStorage.setItem('user_id', '${escapeJs(userId)}');
                        console.log('✅ Auth data copied to localStorage');
                    } catch (e) {
                        console.log('⚠️ localStorage not accessible:', e.message);
                    }

                    if (window.onAuthStatusUpdate) {
                        window.onAuthStatusUpdate(authStatus);
                    }
                } else {
                    console.log('❌ User is not authenticated');
                }

                return authStatus;
            })();
        """.trimIndent()

        // escapeJs doubles backslashes before escaping quotes. For example a'b becomes a\'b,
        // whereas escaping quotes first would have the added backslash doubled into a\\'b, ending
        // the string early. A null value is rendered as the text null inside the quotes, which is
        // why isAuthenticated is computed in Kotlin from the real nulls.
        binding.mainWebview.evaluateJavascript(js) { result ->
            Log.d("MainActivity", "🔍 Auth status check result: $result")
        }
    }
    
    /**
     * setIntent makes later reads of intent return this one. While authIntentProcessed is true,
     * the new intent is stored but otherwise ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d("MainActivity", "🔄 onNewIntent called")
        setIntent(intent)

        // Обрабатываем intent только если auth еще не обрабатывался
        if (!authIntentProcessed) {
            handleIntent(intent)
        }
    }

    /**
     * There are three outcomes. A first auth link sets the flag and hands off to handleAuthResult.
     * A VIEW intent seen while the flag is set does nothing. Everything else loads the start page.
     */
    private fun handleIntent(intent: Intent?) {
        Log.d("MainActivity", "🔍 handleIntent called")
        Log.d("MainActivity", "  - action: ${intent?.action}")
        Log.d("MainActivity", "  - data: ${intent?.data}")

        // Обрабатываем deep link от Custom Tabs после авторизации
        if (intent?.action == Intent.ACTION_VIEW) {
            val uri = intent.data
            Log.d("MainActivity", "🔍 VIEW action received with URI: $uri")

            // Matches the app's custom scheme with host "auth". A link with the same scheme but
            // another host falls to the start-page branch.
            if (uri?.scheme == "valtanix" && uri.host == "auth" && !authIntentProcessed) {
                // Помечаем что auth intent был обработан
                authIntentProcessed = true
                Log.d("MainActivity", "✅ Processing auth intent (first time)")
                // The flag is set first, so the index.php finish that handleAuthResult triggers
                // will run checkAuthStatus.
                handleAuthResult(uri)
                // НЕ загружаем основной WebView - пользователь уже должен быть авторизован
                return
            } else if (authIntentProcessed) {
                Log.d("MainActivity", "⚠️ Auth intent already processed, ignoring")
                // НЕ загружаем WebView снова, так как мы уже были перенаправлены
                return
            } else {
                loadMainWebView()
            }
        } else {
            Log.d("MainActivity", "ℹ️ Not a VIEW action, loading WebView normally")
            // Обычная загрузка только если это не auth intent
            loadMainWebView()
        }
    }

    /**
     * Both token and user_id must be present. The error parameter is only logged. Either branch
     * loads index.php 1 s later, and because authIntentProcessed is already true, that page's
     * finish also schedules checkAuthStatus.
     */
    private fun handleAuthResult(uri: Uri) {
        Log.d("MainActivity", "🔍 Processing auth result: $uri")
        val token = uri.getQueryParameter("token")
        val userId = uri.getQueryParameter("user_id")
        val error = uri.getQueryParameter("error")

        Log.d("MainActivity", "🎉 Auth data: hasToken=${token != null}, userId=$userId, error=$error")

        if (token != null && userId != null) {
            Log.d("MainActivity", "✅ Setting up authentication")

            // Устанавливаем cookies для сайта; значения кодируются, чтобы ';' не добавлял атрибуты
            val cookieManager = CookieManager.getInstance()
            // Values are Uri-encoded so that a ';' or '=' cannot add cookie attributes. max-age
            // 2592000 s divided by 86400 is 30 days.
            cookieManager.setCookie("https://fitcoach.example", "login_token=${Uri.encode(token)}; path=/; max-age=2592000; secure; samesite=lax")
            cookieManager.setCookie("https://fitcoach.example", "user_id=${Uri.encode(userId)}; path=/; max-age=2592000; secure; samesite=lax")
            // flush writes the new cookies to persistent storage before the delayed reload reads
            // them.
            cookieManager.flush()

            Log.d("MainActivity", "✅ Auth cookies set successfully")

            // Ждем немного и перенаправляем на index.php
            handler.postDelayed({
                Log.d("MainActivity", "🔄 Redirecting to index.php after successful auth")
                // A delayed post rather than a direct load, so the cookies set above are in place
                // first.
                binding.mainWebview.loadUrl("https://fitcoach.example/index.php?platform=android")
            }, 1000)

        } else {
            Log.e("MainActivity", "❌ Auth error: $error")
            // В случае ошибки или ответа без токена просто перенаправляем на главную
            handler.postDelayed({
                binding.mainWebview.loadUrl("https://fitcoach.example/index.php?platform=android")
            }, 1000)
        }
    }
    
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        if (fragmentManager.backStackEntryCount > 0) {
            // The container is hidden first because showSheetWebView only ever makes it visible.
            binding.fragmentContainer.visibility = View.GONE
            fragmentManager.popBackStack()
        } else if (binding.mainWebview.canGoBack()) {
            binding.mainWebview.goBack()
        } else {
            super.onBackPressed()
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the bind in initializeComponents.
        authHandler.unbindCustomTabsService()
    }
    
    /**
     * Bridge methods are called on a WebView background thread, so anything that touches the
     * WebView or AuthHandler is moved to the UI thread with runOnUiThread. As an inner class it
     * reaches the activity's members directly.
     */
    inner class WebAppInterface {
        @JavascriptInterface
        fun launchGoogleAuth() {
            Log.d("MainActivity", "🚀 JavaScript called launchGoogleAuth")
            runOnUiThread {
                authHandler.launchGoogleAuth()
            }
        }

        @JavascriptInterface
        fun onAuthSuccess(token: String, userId: String) {
            // The token is received but not used. Only the user id is logged.
            Log.d("MainActivity", "🎉 JavaScript reported auth success: userId=$userId")
            runOnUiThread {
                Log.d("MainActivity", "✅ Auth success processed")
            }
        }

        @JavascriptInterface
        fun checkAuthByCookie() {
            Log.d("MainActivity", "🔍 JavaScript requested auth check by cookie")
            runOnUiThread {
                // Runs the cookie script on the UI thread, as evaluateJavascript requires.
                handleAuthByCookie()
            }
        }

        @JavascriptInterface
        fun logAuthState(state: String) {
            // Runs on the bridge thread and only logs, so no hop to the UI thread is needed.
            Log.d("MainActivity", "📊 Auth state from JavaScript: $state")
        }
    }
}
