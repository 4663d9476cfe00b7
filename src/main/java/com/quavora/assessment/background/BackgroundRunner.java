/*
 * Starts one new thread per call and runs the given callback on it, passing the arguments through
 * unchanged. The four overloads differ only in the callback type and its parameters. Each call
 * returns at once without waiting, so the caller gets no result or exception back. Anything the
 * callback has to report must go through the Handler or Context it receives.
 */
package com.quavora.assessment.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

/**
 * Abstract and made only of static methods, so it is used through those methods and is never
 * instantiated.
 */
public abstract class BackgroundRunner {

    public static void execute(final StringCallback callback , final Context context, final Handler handler, final String input) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.execute(context, handler, input);
            }
        }).start();
    }

    public static void execute(final IntCallback callback , final Context context, final Handler handler, final int input) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.execute(context, handler, input);
            }
        }).start();
    }

    public static void execute(final IntStringCallback callback , final Context context, final Handler handler, final int input, final String param) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.execute(context, handler, input, param);
            }
        }).start();
    }

    public static void execute(final BundleCallback callback , final Context context, final int input, final Bundle args) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.execute(context, input, args);
            }
        }).start();
    }

} // end class BackgroundRunner
