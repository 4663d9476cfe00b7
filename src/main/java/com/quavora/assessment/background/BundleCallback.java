/*
 * Callback that BackgroundRunner runs on a new thread; it receives a Bundle in place of a Handler.
 */
package com.quavora.assessment.background;

import android.content.Context;
import android.os.Bundle;

public interface BundleCallback {

    void execute(Context context, int input, Bundle args);

}
