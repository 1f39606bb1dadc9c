/*
 * Stand-in for the support library's LinearLayoutManager, which no registry serves: the framework's
 * own copy, com.android.internal.widget.LinearLayoutManager, under the support package's name.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends com.android.internal.widget.LinearLayoutManager {

    /**
     * Only this constructor; the support class also takes a lone Context.
     */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
