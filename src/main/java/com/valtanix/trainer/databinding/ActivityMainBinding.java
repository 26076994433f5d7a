/*
 * Inflates the activity_main layout, or wraps a view already built from it, and keeps direct
 * references to seven child views so callers avoid repeated ID lookups. Both inflate overloads end
 * in bind, which finds each child by its R.id value and passes them to the private constructor.
 * bind checks the children in a fixed order and stops at the first one that is absent, throwing
 * with that ID's resource name. The resulting object is read-only: every view field is final and
 * set once in the constructor.
 */
package com.valtanix.trainer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valtanix.trainer.R;
import com.valtanix.trainer.views.ScrollAwareWebView;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final LinearLayout bottomMenuContainer;

    @NonNull
    public final Button dropdownButton;

    @NonNull
    public final Button dynamicButton;

    @NonNull
    public final FrameLayout fragmentContainer;

    @NonNull
    public final ScrollAwareWebView mainWebview;

    @NonNull
    public final Button nutritionButton;

    @NonNull
    public final Button workoutButton;

    private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout bottomMenuContainer,
            @NonNull Button dropdownButton, @NonNull Button dynamicButton, @NonNull FrameLayout fragmentContainer,
            @NonNull ScrollAwareWebView mainWebview, @NonNull Button nutritionButton, @NonNull Button workoutButton) {
        this.rootView = rootView;
        this.bottomMenuContainer = bottomMenuContainer;
        this.dropdownButton = dropdownButton;
        this.dynamicButton = dynamicButton;
        this.fragmentContainer = fragmentContainer;
        this.mainWebview = mainWebview;
        this.nutritionButton = nutritionButton;
        this.workoutButton = workoutButton;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // Returns the view that bind received, narrowed to ConstraintLayout; this is the view a
        // caller hands to setContentView or adds to a parent.
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent and no attachment, so the inflated root has no layout params from a
        // parent and is not in any hierarchy until the caller places it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attachToRoot false makes the call return the layout's own root rather
        // than the parent, so bind always gets the activity_main root; the parent, if given, only
        // supplies layout params, and attaching happens separately below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Holds the ID of the lookup in progress, so after a break it still names the first view
        // that was not found.
        int id;
        // The labeled block's only exits are the return of a complete binding or a break on a null
        // lookup, and a break always lands on the throw below.
        missingId:
        {
            id = R.id.bottom_menu_container;
            // The result takes the type of the variable it is assigned to, so a view with this ID
            // of a different class would fail with ClassCastException, not take the null branch.
            LinearLayout bottomMenuContainer = ViewBindings.findChildViewById(rootView, id);
            if (bottomMenuContainer == null) {
                break missingId;
            }

            id = R.id.dropdown_button;
            Button dropdownButton = ViewBindings.findChildViewById(rootView, id);
            if (dropdownButton == null) {
                break missingId;
            }

            id = R.id.dynamic_button;
            Button dynamicButton = ViewBindings.findChildViewById(rootView, id);
            if (dynamicButton == null) {
                break missingId;
            }

            id = R.id.fragment_container;
            FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (fragmentContainer == null) {
                break missingId;
            }

            id = R.id.main_webview;
            ScrollAwareWebView mainWebview = ViewBindings.findChildViewById(rootView, id);
            if (mainWebview == null) {
                break missingId;
            }

            id = R.id.nutrition_button;
            Button nutritionButton = ViewBindings.findChildViewById(rootView, id);
            if (nutritionButton == null) {
                break missingId;
            }

            id = R.id.workout_button;
            Button workoutButton = ViewBindings.findChildViewById(rootView, id);
            if (workoutButton == null) {
                break missingId;
            }

            // The root itself is cast, so a layout whose top view is not a ConstraintLayout fails
            // here even when all seven children were found.
            return new ActivityMainBinding((ConstraintLayout) rootView, bottomMenuContainer, dropdownButton,
                    dynamicButton, fragmentContainer, mainWebview, nutritionButton, workoutButton);
        }
        // Converts the numeric ID into its full resource name, for example
        // "com.valtanix.trainer:id/workout_button" when the workout button is the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
