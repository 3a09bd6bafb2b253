/*
 * Checks that setup and GCSharedPreferences read preferences from another app's ContentProvider,
 * whose authority is that app's package name plus ContentProvider.POSTFIX. The first test installs
 * another package with the same signature, fills its provider and then runs setup. It checks that
 * the app counts as initialized and that it signs in with the shared session token. The second
 * test checks that a lookup made before any provider exists is answered again later.
 */
package dranozo.sdk.preferences;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.List;

import dranozo.example.Host;
import dranozo.sdk.ContentProvider;
import dranozo.sdk.DranoZo;
import dranozo.sdk.GCState;
import dranozo.stubs.BackendStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesTest {
    // A session (with email) kept by another DranoZo app's content provider is read by a fresh app
    @Test
    public void sessionOfAnotherDranoZoAppIsRead() {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        // Authority is the other package's name plus POSTFIX; the second test reaches the same
        // authority by reporting that package name.
        info.authority = "dranozo.inferno" + ContentProvider.POSTFIX;
        info.packageName = "dranozo.inferno";
        info.name = ContentProvider.class.getName();
        PackageInfo inferno = new PackageInfo();
        inferno.packageName = info.packageName;
        inferno.providers = new ProviderInfo[] {info};
        Signature[] key = {new Signature("0123456789abcdef")};
        inferno.signatures = key;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(inferno);
        // The running app is given the same signatures as the installed package.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = key;

        ContentProvider other = new ContentProvider();
        // The other provider's database gets its own file name, so it does not share the app's
        // database file.
        other.attachInfo(new ContextWrapper(app) {
            public File getDatabasePath(String name) {
                return new File(app.getFilesDir(), "inferno-" + name);
            }
        }, info);
        ShadowContentResolver.registerProviderInternal(info.authority, other);
        for (String[] kv : new String[][] {{"sharedsessiontoken", "inferno-session"}, {"hasemail", "true"}}) {
            ContentValues values = new ContentValues();
            // Keys are written with the environment prefix, the same prefix under which
            // LegacyUpgradeTest finds the SDK's own flag.
            values.put("key", Host.ENVIRONMENT + kv[0]);
            values.put("value", kv[1]);
            other.insert(Uri.parse("content://" + info.authority + "/preferences"), values);
        }

        Host.boot();
        DranoZo.setup(Host.launch(Activity.class), null);
        // Read right after setup returns, without waiting for the backend.
        assertTrue("signed in elsewhere: no onboarding", GCState.getAppInitialized());
        assertTrue(Host.await(() -> !BackendStub.logins().isEmpty(), 30000));
        List<BackendStub.Login> logins = BackendStub.logins();
        // The first login must carry the other app's session token.
        assertEquals("inferno-session", logins.get(0).sharedSessionToken);
    }

    // A lookup that no content provider answered keeps no default: the key is asked for again
    @Test
    public void unansweredLookupIsAskedAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // The wrapper reports the other package's name, so lookups go to that package's provider
        // authority.
        GCSharedPreferences prefs = new GCSharedPreferences(new ContextWrapper(app) {
            public String getPackageName() {
                return "dranozo.inferno";
            }
        });
        // No provider is registered yet, so the default comes back.
        assertEquals("none", prefs.getValueForKey("hasemail", "none"));

        ProviderInfo info = new ProviderInfo();
        info.authority = "dranozo.inferno" + ContentProvider.POSTFIX;
        ContentProvider inferno = new ContentProvider();
        // This provider uses the app's own context, and its key is inserted without a prefix.
        inferno.attachInfo(app, info);
        ShadowContentResolver.registerProviderInternal(info.authority, inferno);
        ContentValues values = new ContentValues();
        values.put("key", "hasemail");
        values.put("value", "true");
        inferno.insert(Uri.parse("content://" + info.authority + "/preferences"), values);
        // The same key now returns the provider's value, so the earlier default was not kept.
        assertEquals("true", prefs.getValueForKey("hasemail", "none"));
    }
}
