/*
 * Passes URLs to observers through LiveData; setValue requires calls from the main thread.
 */
package com.valtanix.trainer.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class NavigationCoordinator {
    private val _shouldNavigateToURL = MutableLiveData<String?>()
    val shouldNavigateToURL: LiveData<String?> = _shouldNavigateToURL

    fun navigateToURL(url: String) {
        _shouldNavigateToURL.value = url
    }

    /**
     * Null marks the last URL as handled, so observers must ignore null.
     */
    fun clearNavigation() {
        _shouldNavigateToURL.value = null
    }
}
