/*
 * Shows a web page inside a sheet whose address comes from the SheetType in the fragment
 * arguments, and hands each link the page tries to follow to a NavigationCoordinator before
 * closing itself. onCreate reads the type, onViewCreated sets up the close button and the WebView
 * client and then loads the page, and closing hides the activity's fragment container and pops the
 * back stack. The coordinator is a plain field rather than an argument, so it has to be assigned
 * before any link is tapped.
 */
package com.valtanix.trainer.fragments

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.valtanix.trainer.R
import com.valtanix.trainer.databinding.FragmentSheetWebviewBinding
import com.valtanix.trainer.models.SheetType
import com.valtanix.trainer.utils.NavigationCoordinator

/**
 * SheetWebViewFragment
 * Responsible for: WebView modal functionality
 */
class SheetWebViewFragment : Fragment() {
    
    companion object {
        private const val ARG_SHEET_TYPE = "sheet_type"
        
        /**
         * The coordinator is set as a field, while only sheetType goes into the arguments bundle;
         * MainActivity sets it again on a sheet that the system restores.
         */
        fun newInstance(
            sheetType: SheetType,
            navigationCoordinator: NavigationCoordinator
        ): SheetWebViewFragment {
            // Built with the no-argument constructor so the system can recreate it; the parcelable
            // SheetType survives recreation through the bundle, while the coordinator field does
            // not.
            return SheetWebViewFragment().apply {
                this.navigationCoordinator = navigationCoordinator
                arguments = Bundle().apply {
                    putParcelable(ARG_SHEET_TYPE, sheetType)
                }
            }
        }
    }
    
    private var _binding: FragmentSheetWebviewBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!
    
    // Dependencies
    lateinit var navigationCoordinator: NavigationCoordinator
    
    // State
    private lateinit var sheetType: SheetType
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must be set, as newInstance does; otherwise sheetType stays uninitialised and
        // reading it in loadWebView throws. A bundle without the type falls back to WORKOUT.
        arguments?.let {
            sheetType = it.getParcelable(ARG_SHEET_TYPE) ?: SheetType.WORKOUT
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSheetWebviewBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        setupUI()
        // The client is installed before loadWebView so the first page load already drives the
        // loading indicator and link interception.
        setupWebView()
        loadWebView()
    }
    
    private fun setupUI() {
        // Set sheet title
        binding.loadingTitle.text = "Loading..."
        
        // Setup close button
        binding.closeButton.setOnClickListener {
            closeFragment()
        }
    }
    
    private fun setupWebView() {
        val webView = binding.sheetWebview
        
        webView.settings.apply {
            // JavaScript and DOM storage are enabled for the loaded page; wide viewport with
            // overview mode scales a desktop-width page down to fit the sheet.
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showLoading(true)
            }
            
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                showLoading(false)
            }
            
            // Returning true cancels every navigation the page itself starts, such as a tapped
            // link; a non-null URL goes to the coordinator and the sheet closes, while a null URL
            // is simply dropped.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Let navigation coordinator handle URLs
                url?.let {
                    navigationCoordinator.navigateToURL(it)
                    closeFragment()
                }
                return true
            }
        }
    }
    
    private fun loadWebView() {
        binding.sheetWebview.loadUrl(sheetType.url)
    }
    
    private fun showLoading(show: Boolean) {
        binding.sheetLoading.visibility = if (show) View.VISIBLE else View.GONE
    }
    
    private fun closeFragment() {
        // Hides the activity's fragment_container as well as popping this entry, so the host area
        // is hidden right away even though popBackStack runs later, asynchronously.
        activity?.findViewById<View>(R.id.fragment_container)?.visibility = View.GONE
        parentFragmentManager.popBackStack()
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding releases the view hierarchy while the fragment instance itself may
        // stay alive on the back stack.
        _binding = null
    }
}
