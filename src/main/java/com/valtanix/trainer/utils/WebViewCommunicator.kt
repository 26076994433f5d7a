/*
 * Receives JSON messages from page script and republishes them, like maps passed in from Kotlin,
 * on one LiveData stream of maps.
 */
package com.valtanix.trainer.utils

import android.webkit.JavascriptInterface
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class WebViewCommunicator {
    private val _receivedData = MutableLiveData<Map<String, Any>>()
    val receivedData: LiveData<Map<String, Any>> = _receivedData

    private val gson = Gson()

    /**
     * Called by page script on a WebView background thread, hence postValue; a message that fails
     * to parse is logged and dropped.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        try {
            val type = object : TypeToken<Map<String, Any>>() {}.type
            val data = gson.fromJson<Map<String, Any>>(message, type)
            _receivedData.postValue(data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendDataFromWebView(data: Map<String, Any>) {
        _receivedData.postValue(data)
    }
}
