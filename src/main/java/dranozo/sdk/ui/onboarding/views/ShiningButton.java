/*
 * A button that overlays a GCButton.Shine drawable as its foreground once attached to a window, on
 * API 23 and above; earlier versions show no shine.
 */
package dranozo.sdk.ui.onboarding.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import dranozo.sdk.ui.GCButton;

public class ShiningButton extends AppCompatButton {
    public ShiningButton(Context context) {
        super(context);
    }

    public ShiningButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ShiningButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    protected void onAttachedToWindow() {
        // Runs on every attach, creating a fresh Shine each time.
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setForeground(new GCButton.Shine(getResources()));
        }
    }
}
