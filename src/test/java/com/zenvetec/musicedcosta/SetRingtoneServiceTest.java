/*
 * Tests the service that turns an audio item into a system sound by sending it an intent and
 * collecting the local broadcasts it answers with. setSound registers a receiver for RINGTONE_SET
 * and ERROR, runs the service synchronously and then drains the main looper so queued broadcasts
 * arrive. The asset test must register the "media" provider and the output stream before calling
 * setSound. It then checks the broadcast, the default notification URI, the inserted columns and
 * the copied bytes.
 */
package com.zenvetec.musicedcosta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** The folder of Audio605990's sample playlist. */
    private static final String FOLDER = "Audio605990/playlist_1045849_905754_605990";

    /** Stands in for the device's MediaStore: one audio entry, id 7. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so the test can read what the provider instance received; it holds the values of
         * the last insert and is null until one happens.
         */
        static ContentValues values;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) { values = v; return ContentUris.withAppendedId(uri, 7); }
        /**
         * The MIME type comes from the last inserted values.
         */
        @Override public String getType(Uri uri) { return values.getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        /**
         * Queries return no cursor, and updates and deletes report zero rows changed.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order; the tests compare the whole list, so an extra or repeated
     * broadcast also fails them.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** Starts the service the way the screens do and returns the actions it broadcast. */
    private void setSound(AudioItem item, String folder, int type) {
        // The receiver is registered before the service runs so that no broadcast is sent while
        // nobody listens.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        // The extra keys are written out literally, so they must match the keys the service reads.
        intent.putExtra("com.zenvetec.musicedcosta.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.zenvetec.musicedcosta.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.zenvetec.musicedcosta.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so it has finished when this
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through the main looper; without idling, the broadcasts
        // list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesTheDefaultNotificationSound() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Whatever the service writes to the id-7 URI is captured in data.
        shadowOf(context.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/audio/media/7"), data);
        setSound(new AudioItem("tone_a.wav", "Tone", "", AudioItem.StreamType.ASSET), FOLDER, RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), broadcasts);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("content://media/external/audio/media/7", sound.toString());
        assertEquals("Notifications", MediaStoreProvider.values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(MediaStoreProvider.values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The written sound must equal the asset byte for byte.
        try (InputStream asset = context.getAssets().open(FOLDER + "/tone_a.wav")) {
            assertArrayEquals(asset.readAllBytes(), data.toByteArray());
        }
    }

    @Test
    public void liveStreamIsRefused() {
        // A LIVE item with an empty folder must produce ERROR alone and no RINGTONE_SET.
        setSound(new AudioItem("http://radio.invalid/live", "Live", "", AudioItem.StreamType.LIVE), "", RingtoneManager.TYPE_ALARM);
        assertEquals(List.of(SetRingtoneService.ERROR), broadcasts);
    }
}
