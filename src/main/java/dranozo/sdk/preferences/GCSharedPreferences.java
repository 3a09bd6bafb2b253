/*
 * Reads and writes string preferences shared between apps whose packages declare a content
 * provider ending in ".gameclubcontentprovider" and, other than this app itself, share its signing
 * certificate. Reads go first to an in-memory cache, then to this app's own provider, then to each
 * other matching provider until one returns a value. Values found elsewhere are copied back into
 * the own provider. Writes update the cache at once and join a queue, which a background daemon
 * thread started by the constructor drains, inserting each entry into its provider. Provider
 * discovery scans installed packages once and reuses the list until it is cleared.
 */
package dranozo.sdk.preferences;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;

import dranozo.sdk.utilities.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GCSharedPreferences {
    private static final Log log = new Log("SharedPreferences", false, true, true);

    private Context context;
    /**
     * Authority of this app's own provider, built from the package name plus the same suffix used
     * to discover the others.
     */
    private final String myauthority;

    public GCSharedPreferences(Context context) {
        this.context = context;
        resolver = context.getContentResolver();
        myauthority = context.getPackageName() + ".gameclubcontentprovider";

        // Daemon thread so the endless write loop never keeps the process alive; callers of
        // setValueForAuth never wait on provider IPC.
        Thread writeThread = new Thread(() -> {
            processWriteQueue();
        });
        writeThread.setDaemon(true);
        writeThread.start();
    }

    /**
     * Guards _writeSets and is the monitor the writer thread waits on.
     */
    private final Object _writeLock = new Object();
    private ArrayList<PendingWrite> _writeSets = new ArrayList<>();
    /**
     * Read and written by caller threads without _writeLock.
     */
    HashMap<String,String> _keyValueCache = new HashMap<>();

    private void processWriteQueue() {
        while (true) {
            PendingWrite nextItem = null;
            synchronized (_writeLock) {
                // Loops on the condition, not a single wait, because the thread may wake with the
                // queue still empty.
                while (_writeSets.size() == 0) {
                    try {
                        _writeLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Checks the newest entry against older ones and drops older entries with the same
                // key and authority. Example: queue [A:k, B:x, A:k'] removes index 0, i becomes 1,
                // ending as [B:x, A:k'], so only the latest value for A:k is written.
                for (int i = _writeSets.size()-1; i >= 0 && i < _writeSets.size(); ++i) {
                    PendingWrite it = _writeSets.get(i);
                    for (int j = 0; j < i; ++j) {
                        if (_writeSets.get(j).key.equals(it.key) && _writeSets.get(j).authority.equals(it.authority)) {
                            log.debug("Removing duplicate key: " + it.key + " for auth: " + it.authority);
                            _writeSets.remove(j);
                            i -= 1;
                            j -= 1;
                        }
                    }
                }
                // Takes the oldest entry, keeping writes in queue order; the provider call then
                // runs outside the lock so callers can keep queueing.
                nextItem = _writeSets.remove(0);
            }
            ContentProviderClient client = null;
            Uri uri = createUriForAuthority(nextItem.authority);

            try {
                ContentValues values = new ContentValues();
                values.put("key", nextItem.key);
                values.put("value", nextItem.value);
                // An unstable client lets a crashed provider in another process fail this call
                // instead of taking this process down; any failure is only logged and the write is
                // dropped.
                client = resolver.acquireUnstableContentProviderClient(uri);

                client.insert(uri, values);
            } catch (Exception e) {
                log.error("Failed to set [" + nextItem.key + "]=[" + nextItem.value + "] on " + nextItem.authority, e);
            }
            finally {
                // ContentProviderClient.close() exists from API 24; older releases need release().
                if (client != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    client.close();
                } else if (client != null) {
                    client.release();
                }
            }
        }
    }

    private Uri createUriForAuthority(String authority) {
        return Uri.parse("content://" + authority + "/preferences");
    }

    private ContentResolver resolver;

    ArrayList<String> gcproviders;

    /**
     * The builder collects timing text for the slow-lookup log in getValueForKey.
     */
    private ArrayList<String> getDranoZoContentProviderAuthorities(StringBuffer builder) {
        if (gcproviders == null || gcproviders.size() == 0) {
            long start = System.currentTimeMillis();

            ArrayList<String> authorities = new ArrayList<>();

            try {
                PackageManager pm = context.getPackageManager();
                List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
                for (PackageInfo info : packages) {
                    // Only packages that match isSignedLikeThisApp are trusted as sources or
                    // targets of shared values.
                    if (info.providers != null && isSignedLikeThisApp(pm, info.packageName)) {
                        for (ProviderInfo p : info.providers) {
                            if (p != null && p.authority != null) {
                                if (p.authority.endsWith(".gameclubcontentprovider")) {
                                    authorities.add(p.authority);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                log.error("Unable to get DranoZo content providers", ex);
            }


            // An empty result is stored, but the check above treats empty like null, so the next
            // call scans again.
            gcproviders = authorities;

            builder.append("LIST:");
            builder.append(System.currentTimeMillis() - start);
            builder.append("ms ");
        }
        return gcproviders;
    }

    /**
     * The own package passes without a signature check; any other needs pm.checkSignatures to
     * report SIGNATURE_MATCH with this app.
     */
    private boolean isSignedLikeThisApp(PackageManager pm, String packageName) {
        if (packageName == null) {
            return false;
        }
        if (packageName.equals(context.getPackageName())) {
            return true;
        }
        return pm.checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Queries one provider, folds every non-null row into the cache, and answers from the cache,
     * so a value already cached still returns even if the provider gives no row for the key.
     */
    private String getValueForAuth(String authority, String key, StringBuffer builder) throws RemoteException {
        long start = System.currentTimeMillis();

        Uri uri = createUriForAuthority(authority);
        String selection = "key";
        String[] selectionArgs = new String[] { key };
        String sortOrder = null;
        ContentProviderClient client = null;
        Cursor cursor = null;

        try {
            client = resolver.acquireUnstableContentProviderClient(uri);
            cursor = client.query(uri, new String[] {"key", "value"}, selection, selectionArgs, sortOrder);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String k = cursor.getString(0);
                    String v = cursor.getString(1);

                    System.out.println("Reading cursor " + k + "=" + v);

                    if (v != null && !v.equals(_keyValueCache.get(k))) {
                        _keyValueCache.put(k, v);
                        // Rows read from another app's provider are queued for writing into the
                        // own provider, so later reads find them locally.
                        if (!authority.equals(myauthority)) {
                            setValueForAuth(myauthority, k, v);
                        }
                    }
                }
            }

            return _keyValueCache.get(key);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (client != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                client.close();
            } else if (client != null) {
                client.release();
            }

            builder.append("GET ");
            builder.append(authority);
            builder.append(":");
            builder.append(System.currentTimeMillis() - start);
            builder.append("ms ");

        }
    }

    /**
     * The cache changes immediately; the provider write happens later on the writer thread.
     */
    private void setValueForAuth(String authority, String key, String value) {
        _keyValueCache.put(key, value);
        synchronized (_writeLock) {
            _writeSets.add(new PendingWrite(authority, key, value));
            // Wakes the writer thread blocked in processWriteQueue.
            _writeLock.notify();
        }
    }

    /**
     * Also forces a new package scan on the next lookup or write.
     */
    public void clearContentProviders() {
        _keyValueCache.clear();
        gcproviders = null;
    }

    /**
     * A null cached value counts as a miss, so only non-null values short-circuit the provider
     * lookups.
     */
    public String getValueForKey(String key, String defaultValue) {
        String cachedValue = _keyValueCache.get(key);

        if (cachedValue != null) {
            return cachedValue;
        }

        String value = defaultValue;

        long start = System.currentTimeMillis();
        StringBuffer builder = new StringBuffer();

        // Set once the own content provider has answered, with or without a value
        boolean success = false;
        int count = 0;

        try {
            String ownValue = getValueForAuth(myauthority, key, builder);
            success = true;
            if (ownValue != null) {
                value = ownValue;
            }
            else {
                // Other apps are consulted only when the own provider answered without a value;
                // the first non-null answer wins and a failing provider is counted and skipped.
                for (String authority : getDranoZoContentProviderAuthorities(builder)) {
                    if (authority.equals(myauthority)) {
                        continue;
                    }

                    try {
                        log.debug("Trying to get shared preference (" + authority + ") " + key);
                        String otherValue = getValueForAuth(authority, key, builder);
                        if (otherValue != null) {
                            value = otherValue;
                            break;
                        }
                    } catch (Exception e) {
                        ++count;
                    }
                }
            }
        }
        catch (Exception e) {
            ++count;
        }

        // Failure here means the own provider threw; failures of other providers alone do not
        // trigger this log.
        if (!success) {
            log.error("All content providers (" + count + ") failed to provide shared preference " + key);
        }
        else {
            // Even when no provider had the key, the default is cached, so later calls return it
            // without querying until clearContentProviders runs.
            _keyValueCache.putIfAbsent(key, value);
        }

        long time = System.currentTimeMillis() - start;

        // Lookups over 500 ms log the per-provider timings gathered in builder.
        if (time > 500) {
            log.error("Excessive time (" + time + "ms) used to look up shared property with key [" + key + "] " + builder.toString());
        }
        return value;
    }

    // Queues the value for every DranoZo content provider found on the device
    public void setValueForKey(String key, String value) {
        int count = 0;
        int success = 0;
        StringBuffer builder = new StringBuffer();

        // The discovered list may include this app's own authority, so the own provider is written
        // too.
        for (String authority : getDranoZoContentProviderAuthorities(builder)) {
            try {
                log.debug("Trying to insert new shared preference (" + authority + ") " + key + "=" + value);
                setValueForAuth(authority, key, value);
                ++success;
            }
            catch (Exception e) {
                ++count;
            }
        }

        // With no providers discovered, success stays 0 and this error is logged even though
        // nothing threw.
        if (success == 0) {
            log.error("All content providers (" + count + ") failed to insert new shared preference " + key + "=" + value);
        }
    }

    /**
     * One queued insert; key and authority together identify entries that collapse in the writer's
     * duplicate pass.
     */
    private static class PendingWrite {
        public String authority;
        public String key;
        public String value;
        public PendingWrite(String authority, String key, String value) {
            this.authority = authority;
            this.key = key;
            this.value = value;
        }
    }
}
