/*
 * Stand-in for the support library's RecyclerView, which no registry serves. The framework's own
 * copy, com.android.internal.widget.RecyclerView, does the work (adapters, view holders, layout);
 * this class gives it the support package's name and hands on OnItemTouchListener with this type.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class RecyclerView extends com.android.internal.widget.RecyclerView {

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }

    public void addOnItemTouchListener(final OnItemTouchListener listener) {
        super.addOnItemTouchListener(new com.android.internal.widget.RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(com.android.internal.widget.RecyclerView rv, MotionEvent e) {
                return listener.onInterceptTouchEvent(RecyclerView.this, e);
            }

            @Override
            public void onTouchEvent(com.android.internal.widget.RecyclerView rv, MotionEvent e) {
                listener.onTouchEvent(RecyclerView.this, e);
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                listener.onRequestDisallowInterceptTouchEvent(disallowIntercept);
            }
        });
    }
}
