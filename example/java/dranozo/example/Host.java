package dranozo.example;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.internal.FacebookInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import dranozo.sdk.GCState;
import dranozo.stubs.BackendStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part, which Robolectric plays here: it starts the backend stand-in and points
 * the SDK at it (environment dranozo.test), creates the providers that Android creates at launch,
 * runs the main looper, and starts the screens the SDK asks Android to start.
 */
public class Host {
    public static final String ENVIRONMENT = "dranozo.test";

    /** Before the app's first Activity: the stand-in, the environment, the launch-time providers, and
     *  media that plays as on a device (Robolectric's player knows no media of its own). */
    public static void boot() {
        BackendStub.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        android.app.Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FacebookInitProvider.class, app.getPackageName() + ".FacebookInitProvider");
        GCState.setup(app);
        GCState.setEnvironment(ENVIRONMENT);
    }

    /** A plain Activity as the game's launcher, as a game's manifest declares it: the SDK's notifications open it. */
    public static ComponentName launcher() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, Activity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        return launcher;
    }

    public static <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the next Activity the app asked Android to start, or returns null when there is none. */
    public static Activity startNext() {
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, its clock going with real time, until the condition holds; false after the timeout. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
