// Stand-in for the unserved AndroidX artifact androidx.databinding:viewbinding: the type the generated
// binding classes implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
