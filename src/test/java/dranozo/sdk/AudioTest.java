/*
 * Checks that the SDK's music and sound-fx volumes follow what else is using the audio. Music
 * another app is playing, an audio focus loss, an ad on screen and the game leaving the foreground
 * each change the volumes. The volume callback passed to setup must fire once for each change.
 */
package dranozo.sdk;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import dranozo.example.Host;
import dranozo.stubs.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private static void assertVolumes(float music, float soundFx) {
        assertEquals(music, DranoZo.getMusicVolume(), 0);
        assertEquals(soundFx, DranoZo.getSoundFxVolume(), 0);
    }

    @Test
    public void volumesFollowOtherAudioSdkUiAndBackground() {
        // Another app is reported as playing music before setup, so the SDK starts with the music
        // volume at 0.
        shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        BackendStub.setAd("ad1", "image", 5, "about:blank", "fullscreen", "url", "https://dranozo.test/", "Title", "Text");
        Host.boot();
        AtomicInteger calls = new AtomicInteger();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity game = controller.get();
        // Setup runs between create and start, where a game's onCreate would call it.
        DranoZo.setup(game, calls::incrementAndGet);
        controller.start().resume().visible();
        Host.idle();
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);

        assertVolumes(0, 1);
        int n = calls.get();
        assertTrue(n > 0);
        DranoZo.setMusicVolume(0.5f);
        assertVolumes(0.5f, 1);
        // setMusicVolume raises the callback count, counted from the value taken after setup.
        assertTrue(calls.get() > n);

        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        n = calls.get();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertVolumes(0, 1);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertVolumes(0.5f, 1);
        // Two focus changes produce exactly two callbacks.
        assertEquals(n + 2, calls.get());

        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty() && GCState.getSavedAdMetaData() != null, 30000));
        DranoZo.requestReviewIfRelevant();
        AtomicBoolean adDone = new AtomicBoolean();
        DranoZo.showAd("{dranozo:ad.level}", () -> adDone.set(true));
        // While the ad shows, both volumes are 0; closing it restores the earlier values.
        assertVolumes(0, 0);
        Activity ad = Host.startNext();
        ad.findViewById(R.id.gc_ad_close).performClick();
        assertTrue(Host.await(adDone::get, 10000));
        assertVolumes(0.5f, 1);

        n = calls.get();
        controller.pause().stop();
        assertVolumes(0, 0);
        // Stopping the Activity abandons audio focus, and restarting it restores both volumes with
        // two callbacks in total.
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        controller.restart().resume();
        assertVolumes(0.5f, 1);
        assertEquals(n + 2, calls.get());
    }
}
