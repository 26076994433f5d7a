/*
 * Binds the fragment_sheet_webview layout: it inflates the layout or takes an existing root, finds
 * five child views by ID and stores them in final fields. The inflate overloads finish in bind,
 * and bind passes the views to the private constructor only after every lookup succeeds. The
 * lookups run in a fixed order, and the first missing view causes a NullPointerException that
 * carries its resource name, so a partly bound object is never returned.
 */
package com.valtanix.trainer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valtanix.trainer.R;

public final class FragmentSheetWebviewBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button closeButton;

    @NonNull
    public final LinearLayout headerLayout;

    @NonNull
    public final TextView loadingTitle;

    @NonNull
    public final FrameLayout sheetLoading;

    /**
     * Typed as a plain WebView, so only that class is required of the view found under
     * sheet_webview.
     */
    @NonNull
    public final WebView sheetWebview;

    private FragmentSheetWebviewBinding(@NonNull ConstraintLayout rootView, @NonNull Button closeButton,
            @NonNull LinearLayout headerLayout, @NonNull TextView loadingTitle, @NonNull FrameLayout sheetLoading,
            @NonNull WebView sheetWebview) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.headerLayout = headerLayout;
        this.loadingTitle = loadingTitle;
        this.sheetLoading = sheetLoading;
        this.sheetWebview = sheetWebview;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentSheetWebviewBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent and without attaching, leaving the caller to place the
        // returned root, for example as a fragment's view.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSheetWebviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false so the inflated root, not the parent, comes back and goes to
        // bind; when attachment is requested, addView does it explicitly.
        View root = inflater.inflate(R.layout.fragment_sheet_webview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentSheetWebviewBinding bind(@NonNull View rootView) {
        int id;
        // Any null lookup breaks out of this block to the error path; normal completion happens
        // only through the return inside it.
        missingId:
        {
            id = R.id.close_button;
            // Before each lookup, id is set to the view being searched for, so the error message
            // names whichever view failed first, for example loading_title when the close button
            // and header were found.
            Button closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            id = R.id.header_layout;
            LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
            if (headerLayout == null) {
                break missingId;
            }

            id = R.id.loading_title;
            TextView loadingTitle = ViewBindings.findChildViewById(rootView, id);
            if (loadingTitle == null) {
                break missingId;
            }

            id = R.id.sheet_loading;
            FrameLayout sheetLoading = ViewBindings.findChildViewById(rootView, id);
            if (sheetLoading == null) {
                break missingId;
            }

            id = R.id.sheet_webview;
            WebView sheetWebview = ViewBindings.findChildViewById(rootView, id);
            if (sheetWebview == null) {
                break missingId;
            }

            // The root must be a ConstraintLayout, or this cast throws after all five child
            // lookups have succeeded.
            return new FragmentSheetWebviewBinding((ConstraintLayout) rootView, closeButton, headerLayout, loadingTitle,
                    sheetLoading, sheetWebview);
        }
        // Resolves the failing ID to a name such as "com.valtanix.trainer:id/sheet_webview" so the
        // exception text identifies the view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
