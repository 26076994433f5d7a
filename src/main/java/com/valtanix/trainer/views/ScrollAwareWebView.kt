/*
 * Subclasses WebView to pass each scroll change, after the base handling, to a single Kotlin
 * callback; setting a callback replaces the previous one.
 */
package com.valtanix.trainer.views

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class ScrollAwareWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    private var scrollListener: ((Int, Int, Int, Int) -> Unit)? = null

    fun setOnScrollChangeListener(listener: (Int, Int, Int, Int) -> Unit) {
        this.scrollListener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Arguments are new x, new y, old x, old y.
        scrollListener?.invoke(l, t, oldl, oldt)
    }
}
