/*
 * RecyclerView holder built with a null view; B() casts a_3 to FrameLayout.
 */
package androidx.viewpager2.adapter;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

public final class b extends RecyclerView.x {
    FrameLayout B() {
        return (FrameLayout) this.a_3;
    }

    protected b() {
        super(null);
    }
}
