/*
 * Renders Audioplayer in a Robolectric test and prints what it shows. The Host must answer
 * AudioCacheService binds before the activity is set up. Idling after setup lets the started
 * services and tasks fill the track list before it is read. Native graphics mode is what lets
 * drawing the decor view produce real pixels.
 */
package com.caldedex.layangdungorestu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): launches Audioplayer through the Host, lets the playlist appear, prints the
 * tracks that the screen shows and writes target/audioplayer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host().servesBinds(AudioCacheService.class);
        Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
        host.idle();
        System.out.println(activity.getSupportActionBar().getTitle());
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        // getChildCount counts only the rows the RecyclerView has laid out, which may be fewer
        // than the playlist's tracks.
        for (int i = 0; i < tracks.getChildCount(); i++) {
            View track = tracks.getChildAt(i);
            System.out.println("  " + text(track, R.id.title) + " | " + text(track, R.id.description) + " | " + text(track, R.id.status));
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must exist, or
        // the stream cannot be opened.
        FileOutputStream out = new FileOutputStream("target/audioplayer.png");
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Screen written to target/audioplayer.png");
    }

    private static String text(View track, int id) {
        return ((TextView) track.findViewById(id)).getText().toString();
    }
}
