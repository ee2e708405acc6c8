package com.caldedex.layangdungorestu;

import android.widget.Toast;

final
class Audioplayer_1611891057_af07f29742$19
implements Runnable {

final Audioplayer outer;

Audioplayer_1611891057_af07f29742$19(Audioplayer outer) {
    this.outer = outer;
}

@Override
public final void run() {
    // Dialog 3 is dismissed and a toast is shown, but the track fields and trackInfoShowing stay untouched.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

}
