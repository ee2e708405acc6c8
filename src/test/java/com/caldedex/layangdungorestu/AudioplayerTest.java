package com.caldedex.layangdungorestu;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    @Test
    public void firstStartExpandsSavesAndShowsThePlaylist() {
        Host host = new Host().servesBinds(AudioCacheService.class);
        ActivityController<Audioplayer> controller = Robolectric.buildActivity(Audioplayer.class).setup();
        host.idle();
        RecyclerView tracks = controller.get().findViewById(R.id.tracks);
        tracks.measure(0, 0);
        tracks.layout(0, 0, 1080, 1920);
        assertEquals(3, tracks.getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView) tracks.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }
}
