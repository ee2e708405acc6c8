/*
 * Checks the track info flow of Audioplayer: a long click on the first track, then the "Track
 * info" menu item, reads the track's metadata through Robolectric's MediaMetadataRetriever shadow.
 * The result is either the dialog with id 2 or a toast. showTrackInfoOfToneA drives the screen
 * through a Host, and infoShown flattens that dialog's six fields into one string. Static state in
 * PlaylistManager and AudioCacheService is reset before each test, so one test's playlist or cache
 * cannot leak into the next.
 */
package com.caldedex.layangdungorestu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String TONE_A = "http://localhost:8642/tone-a.wav";

    @Before
    public void resetStatics() {
        PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache(Audioplayer.CACHE_FILENAME, null);
    }

    @Test
    public void taggedTrackShowsItsTagsInDialog2() {
        // Metadata is keyed by the data source, so it must be registered under the exact URL the
        // player reads.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TONE_A), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TONE_A), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TONE_A), MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        Audioplayer activity = showTrackInfoOfToneA();
        assertEquals("Tone A|Artist|Album|Genre||" + TONE_A, infoShown(activity));
        // After the second idle, the dialog with id 3 is gone and no error was kept.
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(activity.trackInfoError);
    }

    @Test
    public void untaggedTrackShowsTitleAndPathOnly() {
        assertEquals("Tone A|||||" + TONE_A, infoShown(showTrackInfoOfToneA()));
    }

    @Test
    public void unreadableTrackShowsTheToastAndKeepsTheError() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TONE_A), new IllegalArgumentException("bad"));
        Audioplayer activity = showTrackInfoOfToneA();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(shadowOf(activity).getDialogById(3));
        // The stored error names the URL and ends with the exception's message.
        assertEquals("Unable to read " + TONE_A + ": bad", activity.trackInfoError);
    }

    @Test
    public void onlyErrorCodesMinus1AndMinus3KeepTheirMessage() {
        Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).get();
        AudioFetchCallback callback = new AudioFetchCallback(activity, null);
        // -2 after -1 leaves the first message in place, just as 1 after -3 does below.
        callback.onError("unreadable", -1);
        callback.onError("cancelled", -2);
        assertEquals("unreadable", activity.trackInfoError);
        callback.onError("no network", -3);
        callback.onError("other", 1);
        assertEquals("no network", activity.trackInfoError);
    }

    private static Audioplayer showTrackInfoOfToneA() {
        Host host = new Host().servesBinds(AudioCacheService.class);
        Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
        host.idle();
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        // Measuring and laying out by hand gives the RecyclerView a child at index 0 to
        // long-click; that first row must be Tone A.
        tracks.measure(0, 0);
        tracks.layout(0, 0, 1080, 1920);
        tracks.getChildAt(0).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);
        // The dialog with id 3 shows as soon as the item is clicked; the second idle then runs the
        // work the click started.
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        host.idle();
        return activity;
    }

    private static String infoShown(Audioplayer activity) {
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre, R.id.info_comment, R.id.info_path}) {
            // The title comes first without a separator, so an untagged track reads "Tone A|||||"
            // followed by the path.
            text.append(id == R.id.info_title ? "" : "|").append(((TextView) dialog.findViewById(id)).getText());
        }
        return text.toString();
    }
}
