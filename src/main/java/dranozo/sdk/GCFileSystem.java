package dranozo.sdk;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class GCFileSystem {
    public static InputStream open(Context context, String path) {
        try {
            return context.getAssets().open(path);
        } catch (IOException e) {
            throw new GCException("Unable to open " + path, e);
        }
    }

    public static void clearDrawables() {
        // Drawables are taken from the app's resources, none are held here
    }
}
