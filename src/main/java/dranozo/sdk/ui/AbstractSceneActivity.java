/*
 * Base activity for screens built from scene controllers. Controllers register here while their
 * scene is shown, back presses go to the single active one, and on destroy every registered
 * controller gets cleanup before the list is emptied. didCreate loads three sound effects that the
 * playFx methods fire. A callback-based startActivityForResult issues increasing request codes,
 * and onActivityResult routes each result to its callback.
 */
package dranozo.sdk.ui;

import android.content.Intent;
import android.media.SoundPool;

import androidx.annotation.Nullable;

import dranozo.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public abstract class AbstractSceneActivity extends GCActivity {

    /* Abstract Functions */

    public interface IActivityResultCallback {
        void onResult(int resultCode, Intent data);
    }

    /* Members */
    protected List<AbstractSceneController> currentScenes = new ArrayList<>();

    private int fxCoinInsert;
    private int fxCoinLand;
    private int fxWoosh;

    private SoundPool soundPool;

    /**
     * Result callbacks keyed by the request code issued in startActivityForResult.
     */
    private HashMap<Integer, IActivityResultCallback> _activityCallbacks = new HashMap<>();
    private int requestCounter = 0;

    @Override
    protected void didCreate() {
        // At most four effects sound at once, and loading is asynchronous, so a play call before a
        // sample has loaded may be silent.
        soundPool = new SoundPool.Builder().setMaxStreams(4).build();

        fxCoinLand = soundPool.load(this, R.raw.coin_land, 1);
        fxCoinInsert = soundPool.load(this, R.raw.coin_insert3, 1);
        fxWoosh = soundPool.load(this, R.raw.woosh, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Removing rather than reading makes each callback fire at most once; request codes not
        // issued here find nothing and are ignored.
        final IActivityResultCallback callback = _activityCallbacks.remove(requestCode);
        if (callback != null)
            callback.onResult(resultCode, data);
    }

    /* Android Callbacks */

    @Override
    public void onBackPressed() {
        // With zero or several active scenes the press is consumed silently, and the base back
        // handling is never reached.
        if (currentScenes.size() == 1)
            currentScenes.get(0).onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (final AbstractSceneController scene : currentScenes)
            scene.cleanup();
        currentScenes.clear();
        soundPool.release();
    }

    public void playFxCoinInsert() {
        soundPool.play(fxCoinInsert, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    public void playFxCoinLand() {
        soundPool.play(fxCoinLand, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    public void playFxWoosh() {
        soundPool.play(fxWoosh, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    void registerActiveSceneController(AbstractSceneController scene) {
        if (this.currentScenes.contains(scene))
            return;
        this.currentScenes.add(scene);
    }

    public void startActivityForResult(Intent intent, IActivityResultCallback callback) {
        // Pre-increment makes the first request code 1, then 2, 3 and so on.
        final int localCounter = ++requestCounter;
        _activityCallbacks.put(localCounter, callback);
        this.startActivityForResult(intent, requestCounter);
    }

    void unregisterActiveSceneController(AbstractSceneController scene) {
        this.currentScenes.remove(scene);
    }
}
