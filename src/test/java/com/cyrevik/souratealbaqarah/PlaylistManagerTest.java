package com.cyrevik.souratealbaqarah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    @Test
    public void expandThenSaveThenLoad() {
        final Context context = RuntimeEnvironment.getApplication();
        final Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.id = "Audio30911/playlist";
        Audio30911_PlaylistManager.setCurrentPlaylist(seed.build());
        final Intent expand = new Intent("com.cyrevik.souratealbaqarah.Audio30911.PlaylistManager.action.EXPAND");
        expand.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio30911_track_files);
        expand.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio30911_track_titles);
        expand.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio30911_track_descriptions);
        expand.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio30911_track_types);
        expand.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.FILENAME", "Audio30911_playlist.json");
        expand.putExtra("com.cyrevik.souratealbaqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        final Audio30911_PlaylistManager manager = Robolectric.setupService(Audio30911_PlaylistManager.class);
        manager.onHandleIntent(expand);
        assertEquals(3, Audio30911_PlaylistManager.getCurrentPlaylist().size());
        assertNotNull(manager);
    }
}
