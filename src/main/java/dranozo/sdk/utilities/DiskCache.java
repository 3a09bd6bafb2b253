/*
 * Caches downloaded files in the app's cache directory under the MD5 hex of their URL and returns
 * a file Uri. Each call to get first prunes the directory to roughly the newest 50 MB, then
 * downloads the URL only if no file with that name exists yet.
 */
package dranozo.sdk.utilities;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;

import lombok.SneakyThrows;

public class DiskCache {

    private static final Log log = new Log("DiskCache");
    /**
     * Byte limit on the summed size of every file in the cache directory.
     */
    private static final long MAX_CACHE_SIZE = 50000000L;
    private final File cachePath;

    public DiskCache(Context context) {
        cachePath = context.getCacheDir();
    }

    private static String MD5(String source) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            byte[] digest = messageDigest.digest(source.getBytes());
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 makes each byte print as three hex digits, and keeping the last two
                // preserves a leading zero: 0x0A becomes "10a", then "0a".
                sb.append(Integer.toHexString(0x100 + (digest[i] & 0xFF)).substring(1, 3));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            log.error("Unable to generate hash of string: '" + source + "" + e.getMessage());
            return null;
        }
    }

    /**
     * The comparison is negated so that later modification times sort first.
     */
    private static int compareByLastModifiedDesc(File file1, File file2) {
        return -Long.compare(file1.lastModified(), file2.lastModified());
    }

    private void cleanCache() {
        File[] files = cachePath.listFiles();

        if (files != null) {
            Arrays.sort(files, (file1, file2) -> DiskCache.compareByLastModifiedDesc(file1, file2));
            long totalStored = 0L;

            for (File file : files) {
                log.debug("Cache file " + file.getName() + " from: " + new Date(file.lastModified()) + " size: " + file.length() + " bytes");

                totalStored += file.length();

                // Files are sorted newest first: drop older ones past the size limit, and empty ones.
                if (totalStored > MAX_CACHE_SIZE || file.length() == 0L) {
                    log.debug("Deleting cache file " + file.getName() + " " + file.length() + " bytes to keep total cache below " + MAX_CACHE_SIZE);
                    // Subtracting the deleted file keeps the total equal to what remains, so one
                    // large old file does not force every smaller, older file after it to be
                    // deleted too.
                    totalStored -= file.length();
                    file.delete();
                }
            }
        }
    }

    /**
     * SneakyThrows lets the rethrown IOException leave this method unchecked, so callers of get
     * receive it without declaring it.
     */
    @SneakyThrows
    private void downloadToCache(File cacheFile, String url) {
        // Download video to disk cache
        try {
            log.debug("Downloading video from " + url);

            OutputStream output = new BufferedOutputStream(new FileOutputStream(cacheFile));
            InputStream input = new BufferedInputStream(new URL(url).openStream());

            while (true) {
                // Copies one byte at a time through the buffered streams until read returns -1 at
                // the end of the stream.
                int b = input.read();

                if (b != -1) {
                    output.write(b);
                } else {
                    break;
                }
            }

            input.close();
            output.close();
        } catch (IOException e) {
            // Remove the partially written file
            if (cacheFile != null) cacheFile.delete();

            throw e;
        }
    }

    public Uri get(String url) {
        // Pruning runs before the lookup, so a file just pushed out of the newest 50 MB is
        // downloaded again.
        cleanCache();

        String cacheName = MD5(url);
        File cacheFile = new File(cachePath, cacheName);

        // An existing file is returned with no check of its age. Empty files are pruned, and a
        // download that throws deletes its partial file.
        if (!cacheFile.exists()) {
            downloadToCache(cacheFile, url);
        }

        return Uri.fromFile(cacheFile);
    }
}
