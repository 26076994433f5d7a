/*
 * Turns scroll offsets into up or down callbacks once movement passes the threshold.
 */
package com.valtanix.trainer.utils

import android.webkit.WebView

class WebViewScrollListener(
    private val onScrollUp: () -> Unit,
    private val onScrollDown: () -> Unit
) {

    private var lastScrollY = 0
    private var scrollThreshold = 50 // Minimum scroll distance to trigger action

    fun onScrollChanged(webView: WebView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        val deltaY = scrollY - lastScrollY

        if (Math.abs(deltaY) > scrollThreshold) {
            if (deltaY > 0) {
                // Scrolling down
                onScrollDown()
            } else {
                // Scrolling up
                onScrollUp()
            }
            // Updated only when a callback fires, so small moves add up: 30 then 30 more gives a
            // delta of 60 and fires down.
            lastScrollY = scrollY
        }
    }
}
