/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.caldedex.layangdungorestu;

import android.widget.Toast;

final class ShowTrackErrorRunnable implements Runnable {
    final Audioplayer activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    ShowTrackErrorRunnable(Audioplayer activity) {
        this.activity = activity;
    }
}
