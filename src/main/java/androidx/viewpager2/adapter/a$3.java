/*
 * When the event is ON_DESTROY, removes val$b's pending posts from handler val$a, then passes
 * itself to source.f_().b.
 */
package androidx.viewpager2.adapter;

import android.os.Handler;

import androidx.lifecycle.e;
import androidx.lifecycle.f;
import androidx.lifecycle.h;

class a$3 implements f {
    Handler val$a;
    Runnable val$b;

    @Override
    public void a(h source, e.a event) {
        if (event == e.a.ON_DESTROY) {
            val$a.removeCallbacks(val$b);
            source.f_().b(this);
        }
    }
}
