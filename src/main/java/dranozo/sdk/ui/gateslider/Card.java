/*
 * A RelativeLayout that inflates R.layout.card into itself from every constructor; update logs,
 * writes a fixed string into text_card and requests a redraw.
 */
package dranozo.sdk.ui.gateslider;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dranozo.sdk.R;

public class Card extends RelativeLayout {
    private static String LOG = "CARD";

    private void init() {
        // Attaching the layout as children lets update find text_card with findViewById.
        inflate(getContext(), R.layout.card, this);
    }

    public void update()
    {
        Log.d(LOG, "validate");
        TextView tv = findViewById(R.id.text_card);
        tv.setText("Card_update");
        invalidate();
    }

    public Card(Context context) {
        super(context);
        init();
    }

    public Card(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Card(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
}
