/*
 * Unit-tests Playlist, its PlaylistExpander and PlaylistFile helpers, and AudioItem under
 * Robolectric. expander() builds a four-track list from parallel file, title, description and type
 * arrays. feed() writes RSS to a temp file so that a "feed" type can be expanded from a file URI.
 * The tests cover building, failed or cancelled expansion, a save and load round trip, navigation
 * under each repeat and shuffle mode, out-of-range indexes, and Parcel transfer.
 */
package com.zenvetec.musicedcosta;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist.PlaylistExpander expander(String... types) {
        // The arrays are read by position: track i takes file i, title i, description i and type
        // i.
        return new Playlist.PlaylistExpander("A1/playlist_1", "Title").expand(
                new String[] {"a.mp3", "http://x/b.mp3", "http://x/live", "c.mp3"},
                new String[] {"A", "B", "C", "D"}, new String[] {"dA", "dB", "dC", "dD"}, types);
    }

    private Playlist playlist(Playlist.RepeatMode mode) {
        // The types include an empty one; the first test shows it still yields an asset track for
        // c.mp3.
        Playlist p = expander("asset", "remote", "live", "").build();
        p.repeatMode = mode;
        return p;
    }

    private File feed(String xml) throws Exception {
        File f = File.createTempFile("feed", ".xml");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(xml.getBytes("UTF-8"));
        }
        return f;
    }

    @Test
    public void expanderBuildsTracksFromArraysAndFeeds() throws Exception {
        Playlist p = playlist(Playlist.RepeatMode.OFF);
        assertEquals("A1/playlist_1", p.id);
        assertEquals("A1/playlist_1", p.folder);
        assertEquals(4, p.size());
        assertTrue(p.getItem(0).isAsset());
        assertTrue(p.getItem(1).isDownloadable() && p.getItem(1).isRemote());
        assertTrue(p.getItem(2).stream.isLive() && !p.getItem(2).isDownloadable());
        assertTrue(p.getItem(3).isAsset());
        assertEquals("dB", p.getItem(1).description);

        // The first item has both a plain title and an itunes:title, and the expected E1 shows the
        // plain one is used. The second item has no enclosure and is left out, so one track
        // remains.
        String rss = "<rss xmlns:itunes='http://www.itunes.com/dtds/podcast-1.0.dtd'><channel><title>F</title>"
                + "<item><title>E1</title><itunes:title>x</itunes:title><enclosure url='http://x/e1.mp3'/></item>"
                + "<item><title>No audio</title></item></channel></rss>";
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("A1/p", null);
        // Before expand() the expander is pending. Afterwards it is neither pending nor running,
        // so expanding from a file URI completes within the call.
        assertTrue(e.isPending());
        e.expand(new String[] {feed(rss).toURI().toString()}, new String[] {"F"}, new String[] {""}, new String[] {"feed"});
        assertFalse(e.isPending() || e.isRunning());
        Playlist f = e.build();
        assertEquals(1, f.size());
        assertEquals("E1", f.getItem(0).title);
        assertEquals("http://x/e1.mp3", f.getItem(0).uri);
        assertTrue(f.getItem(0).isDownloadable());
    }

    @Test
    public void failedOrCancelledExpansionBuildsNothing() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("A1/p", null);
        // A feed URI that does not exist fails the expansion without marking it cancelled, and
        // build() then returns null.
        e.expand(new String[] {"file:///no/such/feed.xml"}, new String[1], new String[1], new String[] {"feed"});
        assertFalse(e.isCancelled());
        assertNull(e.build());
        e = new Playlist.PlaylistExpander("A1/p", null);
        // Calling cancel() before expand() still leaves the expander cancelled, and build()
        // returns null.
        e.cancel();
        e.expand(new String[] {"a.mp3"}, new String[1], new String[1], new String[1]);
        assertTrue(e.isCancelled());
        assertNull(e.build());
    }

    @Test
    public void savedPlaylistLoadsBackEqual() throws Exception {
        Playlist p = playlist(Playlist.RepeatMode.ALL_TRACKS);
        p.getItem(1).year = "1999";
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // The two-second margin lets the check pass when the saved timestamp is slightly earlier
        // than this clock reading.
        long before = System.currentTimeMillis() - 2000;
        new Playlist.PlaylistFile(p).save(context, "t.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "t.json");
        assertFalse(file.isCancelled() || file.hasFailed() || file.isRunning());
        assertTrue(file.timestamp >= before);
        Playlist q = file.toPlaylist(context);
        // hasSameOrder confirms that the shuffled order came back, not just the same set of
        // tracks.
        assertTrue(q.isSamePlaylist(p) && q.hasSameOrder(p));
        assertEquals(p.folder, q.folder);
        assertEquals(2, q.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        for (int i = 0; i < p.size(); i++) {
            AudioItem a = p.getItem(i), b = q.getItem(i);
            assertTrue(a.isSameAs(b));
            assertEquals(a.title + a.description + a.year, b.title + b.description + b.year);
        }
    }

    @Test
    public void missingOrBrokenFile() throws Exception {
        try {
            new Playlist.PlaylistFile().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", 0)) {
            out.write("not json".getBytes());
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "bad.json");
        assertTrue(file.hasFailed());
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        // With repeat OFF, next stops at the last track and previous stops at the first, with no
        // wrapping.
        off.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(3);
        off.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, off.getCurrentIndex());
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        // Both repeating modes wrap a manual next from the last track to 0, and a previous from 0
        // to the last track. ONE_TRACK does not hold the index on a MANUAL advance.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS}) {
            Playlist p = playlist(mode);
            p.setCurrentIndex(3);
            p.next(Playlist.AdvanceReason.MANUAL);
            assertEquals(0, p.getCurrentIndex());
            p.previous();
            assertEquals(3, p.getCurrentIndex());
            p.previous();
            assertEquals(2, p.getCurrentIndex());
        }
    }

    @Test
    public void shuffleKeepsCurrentAndPlaysEachTrackOnce() {
        Playlist p = playlist(Playlist.RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // Shuffling leaves the current track current.
        assertEquals(2, p.getCurrentIndex());
        Set<Integer> seen = new HashSet<>();
        // Four manual nexts over four tracks visit each index once and, with ALL_TRACKS, return to
        // 2. A previous followed by a next lands on that same track again.
        for (int i = 0; i < 4; i++) {
            seen.add(p.getCurrentIndex());
            p.next(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(4, seen.size());
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void outOfRangeIndexGivesNoItem() {
        Playlist p = playlist(Playlist.RepeatMode.OFF);
        assertFalse(p.isValidIndex(4) || p.isValidIndex(-1));
        assertNull(p.getItem(4));
        assertNull(p.getItemUri(-1));
        // An out-of-range index is not stored: the current index becomes -1, and isCurrentIndex
        // still rejects -1.
        p.setCurrentIndex(7);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        assertFalse(p.isCurrentIndex(-1));
    }

    @Test
    public void audioItemThroughParcel() {
        AudioItem a = new AudioItem("http://x/live", "T", "D", AudioItem.StreamType.LIVE);
        a.artist = "Ar";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(a, 0);
        // Writing left the position at the end, so it must be rewound before the item can be read
        // back.
        parcel.setDataPosition(0);
        AudioItem b = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(AudioItem.areSame(a, b) && b.stream.isLive());
        assertEquals("T D Ar", b.title + " " + b.description + " " + b.artist);
    }
}
