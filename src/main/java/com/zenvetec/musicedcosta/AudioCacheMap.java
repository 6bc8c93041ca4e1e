package com.zenvetec.musicedcosta;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache index: one CacheItem per source URI. The helper services read and write it on
 * their own threads, so the entries are held in a ConcurrentHashMap.
 */
public class AudioCacheMap {
    /**
     * Placeholder that the service replaces, never uses.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteListener {
        void onDeleted(String key, String filePath, boolean success);
    }

    DeleteListener deleteListener;
    /**
     * Told about every setStatus, setDownloaded and setProgress.
     */
    StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem obtain(String key) {
        final CacheItem item = items.get(key);
        if (item != null) {
            return item;
        }
        items.putIfAbsent(key, new CacheItem());
        return items.get(key);
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.state);
        }
    }

    /**
     * Copy the entries of another cache into this one; on a shared key the other cache wins.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            items.put(e.getKey(), e.getValue().copy());
        }
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        final CacheItem item = obtain(key);
        item.state = state;
        changed(key, item);
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * @param progress Stored playback position in ms
     */
    public void setProgress(String key, int progress) {
        final CacheItem item = obtain(key);
        item.progress = progress;
        changed(key, item);
    }

    public void setDownloaded(String key, boolean downloaded) {
        final CacheItem item = obtain(key);
        item.saved = downloaded;
        changed(key, item);
    }

    public boolean isDownloaded(String key) {
        return getItem(key).saved;
    }

    public boolean isCached(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * @param name A cache key, or a stored file name or path
     * @return The key's file path; for any other name the name itself when it is absolute, else
     * the name in the download folder. "" for a null or empty name.
     */
    public String getFilePath(String name) {
        if (name == null || name.length() <= 0) {
            return "";
        }
        final CacheItem item = items.get(name);
        if (item != null) {
            return item.fileName;
        }
        return name.startsWith("/") ? name : getDirectory() + "/" + name;
    }

    public void setFilePath(String key, String path) {
        obtain(key).fileName = path;
    }

    /**
     * @return A path in the download folder, unique to the key and ending in its file name
     */
    public String createFilePath(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
    }

    /**
     * @return The app's own folder on external storage that holds downloads
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.zenvetec.musicedcosta/files/audio").getAbsolutePath();
    }

    /**
     * @return The entry, or CacheItem.empty() for an unknown key
     */
    public CacheItem getItem(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Write every entry to the app's file of the given name: version 1, count, then per entry
     * key, state, saved flag, path and progress. The file is replaced only once fully written.
     */
    void save(Context context, String name) throws IOException {
        final File file = context.getFileStreamPath(name);
        final File temp = File.createTempFile(name, ".tmp", file.getParentFile());
        try {
            try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                data.writeInt(1);
                final Map<String, CacheItem> snapshot = new HashMap<>(items);
                data.writeInt(snapshot.size());
                for (Map.Entry<String, CacheItem> e : snapshot.entrySet()) {
                    final CacheItem item = e.getValue();
                    data.writeUTF(e.getKey());
                    data.writeUTF(item.state.name());
                    data.writeBoolean(item.saved);
                    data.writeUTF(item.fileName == null ? "" : item.fileName);
                    data.writeInt(item.progress);
                }
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            temp.delete();
        }
    }

    /**
     * Read the entries of the app's file of the given name, written by save(). An unknown state
     * becomes NONE.
     *
     * @throws FileNotFoundException if there is no such file
     */
    void load(Context context, String name) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
            if (data.readInt() != 1) {
                throw new IOException("Unknown cache file version");
            }
            for (int count = data.readInt(); count > 0; count--) {
                final String key = data.readUTF();
                final CacheItem item = new CacheItem();
                try {
                    item.state = CacheItem.CacheState.valueOf(data.readUTF());
                } catch (IllegalArgumentException e) {
                    item.state = CacheItem.CacheState.NONE;
                }
                item.saved = data.readBoolean();
                item.fileName = data.readUTF();
                item.progress = data.readInt();
                items.put(key, item);
            }
        }
    }
}
