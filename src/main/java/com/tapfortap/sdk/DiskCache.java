package com.tapfortap.sdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Static helper methods for accessing the disk cache.
 * <p>
 * Ads are cached by a file name derived from their URL.
 * <p>
 */
class DiskCache {

    private static final String TAG = DiskCache.class.getName();
    private static boolean hasCacheDir = true;
    private static long size = 0;
    private static long cacheSize;
    private static File rootDirectory;

    /**
     * A null or unusable directory disables caching, and get then returns null for every URL.
     */
    static void initialize(File rootDir, long maxCacheSizeInBytes) {
        // Check to make sure we have a location to cache ads.
        if (rootDir == null) {
            hasCacheDir = false;
        } else {
            rootDirectory = rootDir;
            cacheSize = maxCacheSizeInBytes;
            // Create the root directory if it does not exist.
            if (!rootDir.exists() && !rootDir.mkdirs()) {
                TapForTapLog.e(TAG, "Unable to create cache dir " + rootDir.getAbsolutePath());
                hasCacheDir = false;
            } else if (rootDir.listFiles() == null) { // Cache is not accessible.
                TapForTapLog.e(TAG, "Unable to access cache dir " + rootDir.getAbsolutePath());
                hasCacheDir = false;
            } else {
                // Determine the initial size of the cache.
                for (File f : rootDir.listFiles()) {
                    // Size is only the sum of top-level file lengths at startup and is adjusted by
                    // each put and prune after that.
                    size += f.length();
                }
                // Prune the cache if it has gotten too big.
                prune(0);
            }
        }
    }

    /**
     * Returns the path of the file in the cache if present. If not, it downloads the file data
     * from the server and stores it in the cache.
     * <p>
     * NOTE: Each asset is assumed to have a unique URL, which might not be true. If it is not, cache
     * collisions will occur.
     *
     * @param url The url for the file to get from the cache
     * @return the absolute path of the cached file, or null if there is no cache directory
     */
    static String get(String url) throws IOException {
        String path;
        if (!hasCacheDir) {
            path = null;
        } else {
            File cached = getFileForUrl(url);
            if (cached.exists()) {
                TapForTapLog.d(TAG, "Got file from DiskCache. Filename: " + cached.getName() + ", Directory: " + cached.getPath());
                // Touching the file makes prune, which deletes in lastModified order, treat it as
                // recently used.
                cached.setLastModified(System.currentTimeMillis()); // Update last modified for pruning at put time.
                path = cached.getAbsolutePath();
            } else {
                path = fetch(url);
            }
        }
        return path;
    }

    /**
     * Sets up the http connection and download the file.
     */
    private static String fetch(String url) throws IOException {
        TapForTapLog.d(TAG, "Fetching ad from url: " + url);

        // Open the http connection.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoInput(true);
        connection.connect();

        // Put the http response into the cache and return the path of the cached file.
        put(url, connection.getInputStream());
        // The path is derived again from the URL, so it depends on put writing to the same name.
        return getFileForUrl(url).getAbsolutePath();
    }

    /**
     * Stores the files input steam into the cache.
     *
     * @param url      The url for the file to get from the cache
     * @param contents The http response input stream so that we can cache it
     * @throws IOException
     */
    private static void put(String url, InputStream contents) throws IOException {
        File cached = getFileForUrl(url);
        BufferedInputStream inputStream = new BufferedInputStream(contents, 8 * 1024);
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(cached));
        // The file is written before pruning; it is the newest, so prune deletes it last.
        long size;
        try {
            size = Utils.copyStream(inputStream, outputStream);
        } catch (IOException e) {
            // A download cut short leaves no partial file to be served as cached later.
            cached.delete();
            throw e;
        }
        prune(size);
        DiskCache.size += size;
    }

    /**
     * Removes the oldest files from the cache if it is too big.
     *
     * @param neededSize The space in bytes that we need to store the file that network just returned
     */
    private static void prune(long neededSize) {
        // Nothing happens while the cache plus the incoming bytes stays below the limit. An equal
        // total still prunes.
        if ((size + neededSize) >= cacheSize) {
            File[] files = rootDirectory.listFiles();
            // Oldest first, so the least recently used files are deleted first.
            Arrays.sort(files, new Comparator<File>() {

                @Override
                public int compare(File file1, File file2) {
                    long difference = file1.lastModified() - file2.lastModified();
                    if (difference < 0) {
                        return -1;
                    }
                    if (difference > 0) {
                        return 1;
                    }
                    return 0;
                }
            });

            for (File file : files) {
                // Stop pruning once the cache with the incoming bytes fits.
                if (size + neededSize <= cacheSize) {
                    break;
                }

                // Remove the file.
                long length = file.length();
                // A failed delete leaves the size count unchanged.
                if (file.delete()) {
                    size -= length;
                }
            }
        }
    }

    /**
     * Gets the file in the cache for the given URL.
     *
     * @param url The URL of the file to cache.
     * @return The file to use as the cache.
     */
    private static File getFileForUrl(String url) {
        return new File(rootDirectory, url.replaceAll("[\\\\/:\"*?<>|]+", ""));
    }
}
