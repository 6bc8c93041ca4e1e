package com.zenvetec.musicedcosta;

/**
 * What a metadata task found: a live stream's server status, or the title tag of a file.
 * {@link #empty()} is one shared instance that means "nothing found"; callers compare with it by
 * reference.
 */
public class LoadResult {

    private static final LoadResult EMPTY = new LoadResult("");

    /** Stream status: non-zero when the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** Stream bitrate in kbit/s. */
    public int bitrate;

    private final String songTitle;

    LoadResult(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static LoadResult empty() {
        return EMPTY;
    }

    /** The stream's current song, or a file's title tag; never null, "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }
}
