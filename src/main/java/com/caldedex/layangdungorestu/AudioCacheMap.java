package com.caldedex.layangdungorestu;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one audio cache file, by key (the URL a file is downloaded from). Cached files
 * live in one folder, the "audio" folder of the app's temporary files.
 */
public class AudioCacheMap {

    /**
     * Told of each file that the map itself deletes.
     */
    public interface DeleteListener {
        void onDeleteResult(String from, String to, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.items = new ConcurrentHashMap<>(capacity);
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.ItemStatus getStatus(String key) {
        return hasItem(key) ? items.get(key).status : null;
    }

    public void setStatus(String key, CacheItem.ItemStatus status) {
        item(key).status = status;
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public void setPath(String key, String path) {
        item(key).path = path;
    }

    public String getFileName(String key) {
        return AudioCacheService.fileNameOf(getPath(key));
    }

    public void setItemInt(String key, int id) {
        item(key).id = id;
    }

    public void updateItem(String key, int id, CacheItem.ItemStatus status) {
        setItemInt(key, id);
        setStatus(key, status);
    }

    public String getFolder() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * The file name of the URL, behind its hash so that equal names from other places differ.
     */
    public String createPath(String url) {
        return new File(getFolder(), Integer.toHexString(url.hashCode()) + "-" + AudioCacheService.fileNameOf(url)).getPath();
    }

    /**
     * Takes the items of another map that this one lacks or has not cached. Where both have cached
     * an item in different files, the other's file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            final CacheItem theirs = entry.getValue();
            final CacheItem mine = items.get(key);
            if ((mine == null) || (!mine.cached && theirs.cached)) {
                items.put(key, theirs);
            } else if (theirs.cached && !theirs.path.equals(mine.path)) {
                final String path = theirs.path;
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteComplete(boolean result) {
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleteResult(key, path, result);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
