// Stand-in for androidx.viewbinding.ViewBinding, the view-binding runtime interface (not served by Maven Central).
package androidx.viewbinding;

import android.view.View;

/** A generated binding: the root view of the layout it was inflated or bound from. */
public interface ViewBinding {
    View getRoot();
}
