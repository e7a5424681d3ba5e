/*
 * Toggles the current-time view between visible and invisible each time it runs, producing a blink
 * when posted repeatedly.
 */
package com.bridarix.maha;

import android.view.View;

final class BlinkRunnable implements Runnable
{
    final Radio116237 activity;
    BlinkRunnable(final Radio116237 activity) {
        this.activity = activity;
    }

    public final void run() {
        if (this.activity.timeCurrentView != null) {
            if (this.activity.hidden) {
                this.activity.timeCurrentView.setVisibility(View.VISIBLE);
            }
            else {
                this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            // The flag flips only when the view exists, tracking the visibility just applied.
            this.activity.hidden = !this.activity.hidden;
        }
    }
}
