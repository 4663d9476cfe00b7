/*
 * Callback that BackgroundRunner runs on a new thread with one String input.
 */
package com.quavora.assessment.background;

import android.content.Context;
import android.os.Handler;

public interface StringCallback {

    void execute(Context context, Handler handler, String input);

}
