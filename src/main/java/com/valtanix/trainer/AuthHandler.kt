/*
 * Opens an authentication web page either in a Custom Tab or, failing that, in any browser that
 * handles a view intent. launchGoogleAuth picks a browser package through
 * findSupportedCustomTabsPackage, which walks a fixed preference list and asks the package manager
 * whether each one offers a Custom Tabs service. A failed Custom Tab launch drops through to
 * launchDefaultBrowser, which ends in a toast when nothing can open the URL. bindCustomTabsService
 * and unbindCustomTabsService are a separate pair that share the client and connection fields, so
 * unbind should follow bind, for example when the activity is destroyed.
 */
package com.valtanix.trainer

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection

/**
 * Обработчик авторизации Google с использованием Chrome Custom Tabs
 */
class AuthHandler(private val activity: Activity) {
    
    /**
     * Set only from the service-connected callback and cleared on disconnect or unbind, so a
     * non-null value means a live connection to a browser's Custom Tabs service.
     */
    private var customTabsClient: CustomTabsClient? = null
    /**
     * Kept so unbindCustomTabsService can pass the same connection object back to unbindService;
     * null means no bind has been started since the last unbind.
     */
    private var customTabsServiceConnection: CustomTabsServiceConnection? = null
    
    /**
     * Список пакетов браузеров с поддержкой Custom Tabs
     * Порядок важен - от приоритетного к менее предпочтительному
     */
    private val customTabsPackages = listOf(
        "com.android.chrome",           // Chrome (приоритет)
        "com.chrome.beta",              // Chrome Beta
        "com.chrome.dev",               // Chrome Dev
        "com.chrome.canary",            // Chrome Canary
        "org.mozilla.firefox",          // Firefox
        "com.microsoft.emmx",           // Edge
        "com.opera.browser",            // Opera
        "com.samsung.android.app.sbrowser", // Samsung Internet
        "com.sec.android.app.sbrowser"      // Samsung Internet
    )
    
    /**
     * Основная функция запуска авторизации Google
     * Использует Chrome Custom Tabs, при их отсутствии - обычный браузер
     */
    fun launchGoogleAuth() {
        Log.d("AuthHandler", "🚀 Starting Google Auth process...")
        
        Toast.makeText(activity, "Запуск авторизации Google...", Toast.LENGTH_SHORT).show()
        
        // URL для авторизации (Google auth через наш сервер)
        val authUrl = "https://fitness-app.example/google.php"
        Log.d("AuthHandler", "Auth URL: $authUrl")
        
        // A null result means no listed browser is both installed and exposing a Custom Tabs
        // service, not that no browser exists, so the plain-browser fallback may still succeed.
        val packageName = findSupportedCustomTabsPackage()
        Log.d("AuthHandler", "Supported package: $packageName")
        
        if (packageName != null) {
            launchCustomTab(authUrl, packageName)
        } else {
            Log.w("AuthHandler", "No Custom Tabs support found, using default browser")
            launchDefaultBrowser(authUrl)
        }
    }
    
    /**
     * Поиск поддерживаемого Custom Tabs пакета
     * @return Имя пакета или null если не найден
     */
    private fun findSupportedCustomTabsPackage(): String? {
        // Two passes keep Chrome and Chrome Beta first; the second pass follows list order, so if
        // only Firefox and Edge support Custom Tabs, Firefox is returned.
        val packageManager = activity.packageManager
        
        // Сначала проверяем приоритетные пакеты
        val priorityPackages = listOf("com.android.chrome", "com.chrome.beta")
        
        for (packageName in priorityPackages) {
            if (isCustomTabsSupported(packageName, packageManager)) {
                Log.d("AuthHandler", "Found priority Custom Tabs support in: $packageName")
                return packageName
            }
        }
        
        // Затем проверяем остальные пакеты
        for (packageName in customTabsPackages) {
            // The membership test skips the two packages already checked in the first pass, so the
            // package manager is not asked about them twice.
            if (packageName !in priorityPackages && isCustomTabsSupported(packageName, packageManager)) {
                Log.d("AuthHandler", "Found Custom Tabs support in: $packageName")
                return packageName
            }
        }
        
        return null
    }
    
    /**
     * Проверка поддержки Custom Tabs для конкретного пакета
     */
    private fun isCustomTabsSupported(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            // Throws NameNotFoundException when the package is not installed, which the catch
            // turns into false; only whether it throws matters, and the returned info is not used.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            val serviceIntent = Intent().setAction("android.support.customtabs.action.CustomTabsService")
                .setPackage(packageName)
            // An installed browser counts only if it declares a service for the Custom Tabs
            // action; other exceptions from the package manager are not caught here and reach the
            // caller.
            packageManager.resolveService(serviceIntent, 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
    
    /**
     * Запуск Custom Tab для авторизации
     */
    private fun launchCustomTab(url: String, packageName: String) {
        try {
            Log.d("AuthHandler", "🚀 Launching Custom Tab with $packageName")
            
            // The title is shown and the URL bar does not hide while scrolling, so the page
            // address stays visible for the whole sign-in.
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setUrlBarHidingEnabled(false) // Показываем URL
                .build()
            
            // Устанавливаем конкретный пакет для запуска
            customTabsIntent.intent.setPackage(packageName)
            
            // Because the intent is pinned to the chosen package, the launch goes to that browser
            // alone; any exception lands in the catch, which shows the message and then retries
            // with a plain view intent.
            customTabsIntent.launchUrl(activity, Uri.parse(url))
            Log.d("AuthHandler", "✅ Custom Tab launched successfully: $url")
        } catch (e: Exception) {
            Log.e("AuthHandler", "❌ Error launching Custom Tab", e)
            Toast.makeText(activity, "Ошибка запуска Custom Tab: ${e.message}", Toast.LENGTH_LONG).show()
            // Fallback к обычному браузеру
            launchDefaultBrowser(url)
        }
    }
    
    /**
     * Fallback запуск в обычном браузере (если Custom Tabs недоступен)
     */
    private fun launchDefaultBrowser(url: String) {
        try {
            Log.d("AuthHandler", "🚀 Launching default browser")
            
            // A plain ACTION_VIEW intent lets the system pick any handler, including browsers
            // outside the Custom Tabs list.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // NEW_TASK starts the browser in a task of its own instead of on top of this
            // activity's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            
            // resolveActivity returns null when no installed app can handle the URL, so the error
            // toast is shown instead of letting startActivity throw.
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
                Log.d("AuthHandler", "✅ Default browser launched: $url")
            } else {
                Log.e("AuthHandler", "❌ No browser found to handle URL")
                showNoBrowserError()
            }
        } catch (e: Exception) {
            Log.e("AuthHandler", "❌ Error launching default browser", e)
            showNoBrowserError()
        }
    }
    
    /**
     * Показать ошибку отсутствия браузера
     */
    private fun showNoBrowserError() {
        Toast.makeText(activity, 
            "Не найден браузер для авторизации. Установите Chrome или другой браузер.", 
            Toast.LENGTH_LONG).show()
    }
    
    /**
     * Подключение к Custom Tabs сервису для предварительной загрузки
     */
    fun bindCustomTabsService() {
        // The client is assigned only when the connection callback runs, so this early return
        // applies once a service is actually connected.
        if (customTabsClient != null) {
            Log.d("AuthHandler", "Custom Tabs client already bound")
            return
        }
        
        val packageName = findSupportedCustomTabsPackage()
        if (packageName == null) {
            Log.w("AuthHandler", "No Custom Tabs support available")
            return
        }
        
        Log.d("AuthHandler", "Binding Custom Tabs service for: $packageName")
        
        // Each bind builds a new connection object; its connected callback stores the client and
        // calls warmup with 0 flags so the browser can prepare before a tab is opened.
        customTabsServiceConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                customTabsClient = client
                customTabsClient?.warmup(0L)
                Log.d("AuthHandler", "✅ Custom Tabs service connected: $name")
            }
            
            override fun onServiceDisconnected(name: ComponentName) {
                customTabsClient = null
                Log.d("AuthHandler", "❌ Custom Tabs service disconnected: $name")
            }
        }
        
        try {
            // Binding completes asynchronously: customTabsClient stays null until
            // onCustomTabsServiceConnected runs, and the catch only handles exceptions thrown
            // while starting the bind.
            CustomTabsClient.bindCustomTabsService(activity, packageName, customTabsServiceConnection!!)
            Log.d("AuthHandler", "Custom Tabs service binding initiated")
        } catch (e: Exception) {
            Log.e("AuthHandler", "❌ Error binding Custom Tabs service", e)
        }
    }
    
    /**
     * Отключение от Custom Tabs сервиса и освобождение ресурсов
     */
    fun unbindCustomTabsService() {
        // Does nothing when no bind was started; both fields are cleared even if unbindService
        // throws, so a later bindCustomTabsService starts a fresh connection.
        customTabsServiceConnection?.let {
            try {
                activity.unbindService(it)
                Log.d("AuthHandler", "Custom Tabs service unbound")
            } catch (e: Exception) {
                Log.e("AuthHandler", "Error unbinding Custom Tabs service", e)
            }
            customTabsClient = null
            customTabsServiceConnection = null
        }
    }
    
    /**
     * Получить список установленных браузеров из списка поддерживаемых
     */
    fun getAvailableBrowsers(): List<String> {
        // Only checks that each listed package is installed, not that it offers Custom Tabs, so
        // the result can include browsers findSupportedCustomTabsPackage would skip; order follows
        // customTabsPackages, and the list is empty when none are installed.
        val packageManager = activity.packageManager
        val availableBrowsers = mutableListOf<String>()
        
        for (packageName in customTabsPackages) {
            try {
                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                availableBrowsers.add(packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                // Пакет не установлен
            }
        }
        
        return availableBrowsers
    }
}
