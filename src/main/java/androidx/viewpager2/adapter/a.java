/*
 * Places each holder's fragment view into the holder's FrameLayout and adjusts fragment lifecycle
 * caps. a(b) looks up the fragment in c by holder.g(). Depending on z() and on the fragment's C()
 * view, it moves the view directly, waits for the view through a b_4 callback, adds the fragment
 * in a new transaction, or defers through an observer on a_4. a_2.a then walks c, capping every
 * fragment other than the current item's at STARTED and raising the current one to RESUMED.
 */
package androidx.viewpager2.adapter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.c.d;
import androidx.core.h.v;
import androidx.fragment.app.j;
import androidx.fragment.app.p;
import androidx.lifecycle.e;
import androidx.lifecycle.f;
import androidx.lifecycle.h;
import androidx.recyclerview.widget.RecyclerView;

public abstract class a extends RecyclerView.a<b> implements c {
    e a_4;
    j b_4;
    d<androidx.fragment.app.d> c;

    /**
     * Gets a(false) right after a(b) commits a newly added fragment.
     */
    private a_2 d;

    @Override
    public long b(int position) {
        return position;
    }

    class a_2 {
        a a;
        /**
         * The id last treated as current; a pass runs only when the current item's id differs from
         * it or dataSetChanged is true.
         */
        private long c;
        private androidx.viewpager2.a.f b_3;

        void a(boolean dataSetChanged) {
            if (!a.e()) {
                // Returns early while the scroll state is nonzero, when a.c.c() is true, or when
                // a.a() is zero.
                if (b_3.getScrollState() != 0 || a.c.c() || a.a() == 0) {
                    return;
                }
                int currentItem = b_3.getCurrentItem();
                // Guards against a current index outside a.a(), e.g. index 5 with a.a() of 3.
                if (currentItem >= a.a()) {
                    return;
                }
                long itemId = a.b(currentItem);
                if (itemId != c || dataSetChanged) {
                    androidx.fragment.app.d fragment = a.c.a(itemId);
                    // With no fragment for the id, or z() false, c keeps its old id, so the next
                    // call tries again.
                    if (fragment == null || !fragment.z()) {
                        return;
                    }
                    // Set before the loop so each comparison below uses the new id.
                    c = itemId;
                    p fragmentTransaction = a.b_4.a();
                    androidx.fragment.app.d currentPrimaryItem = null;
                    for (int i = 0; i < a.c.b(); i++) {
                        long itemId2 = a.c.b(i);
                        androidx.fragment.app.d currentFragment = a.c.c(i);
                        if (currentFragment.z()) {
                            if (itemId2 != c) {
                                // Every fragment with z() true that is not current is capped at
                                // STARTED.
                                fragmentTransaction.a(currentFragment, e.b.STARTED);
                            } else {
                                currentPrimaryItem = currentFragment;
                            }
                            currentFragment.b(itemId2 == c);
                        }
                    }
                    if (currentPrimaryItem != null) {
                        // Applied after the loop, so the current fragment is raised to RESUMED
                        // once.
                        fragmentTransaction.a(currentPrimaryItem, e.b.RESUMED);
                    }
                    // d() is called only when i() returns false.
                    if ((!fragmentTransaction.i())) {
                        fragmentTransaction.d();
                    }
                }
            }
        }
    }

    private void a(final androidx.fragment.app.d fragment, final FrameLayout container) {
        b_4.a(new j.a() {
            @Override
            public void a(j fm, androidx.fragment.app.d f, View v, Bundle savedInstanceState) {
                // Callbacks for any other fragment fall through untouched.
                if (f == fragment) {
                    fm.a(this);
                    a.this.a(v, container);
                }
            }
        }, false);
    }

    /**
     * Makes fragmentView the sole child of container. More than one existing child throws, and an
     * already placed view returns early. Otherwise the view is detached from any old parent before
     * addView, because addView throws for a child that still has a parent.
     */
    void a(View fragmentView, FrameLayout container) {
        if (container.getChildCount() > 1) {
            throw new IllegalStateException("Design assumption violated.");
        }
        if (fragmentView.getParent() == container) {
            return;
        }
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }
        if (fragmentView.getParent() != null) {
            ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
        }
        container.addView(fragmentView);
    }

    void a(final b holder) {
        final androidx.fragment.app.d fragment = this.c.a(holder.g());
        // A holder without a fragment in c, or a view while z() is false, breaks the state this
        // method relies on.
        if (fragment == null) {
            throw new IllegalStateException("Design assumption violated.");
        }
        FrameLayout container = holder.B();
        View view = fragment.C();
        if (!fragment.z() && view != null) {
            throw new IllegalStateException("Design assumption violated.");
        }
        // No view yet: the b_4 callback places it once it is created.
        if (fragment.z() && view == null) {
            a(fragment, container);
        } else if (fragment.z() && view.getParent() != null) {
            if (view.getParent() != container) {
                a(view, container);
            }
        } else if (fragment.z()) {
            a(view, container);
        } else if (!e()) {
            a(fragment, container);
            b_4.a().a(fragment, "f" + holder.g()).a(fragment, e.b.STARTED).d();
            d.a(false);
        } else if (!b_4.d()) {
            this.a_4.a(new f() {
                @Override
                public void a(h source, e.a event) {
                    if (a.this.e()) {
                        return;
                    }
                    source.f_().b(this);
                    if (v.D(holder.B())) {
                        a.this.a(holder);
                    }
                }
            });
        }
    }


    boolean e() {
        return this.b_4.f();
    }
}
