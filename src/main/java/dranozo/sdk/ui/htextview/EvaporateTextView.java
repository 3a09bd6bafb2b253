/*
 * Draws both texts itself in onDraw, old under new, from one shared progress value that a
 * ValueAnimator runs from 0 to 1 over DURATION. animateText snapshots the outgoing text and its
 * bitmap before setText, so the old line keeps the bitmap it was shown with while setBitmap
 * changes only the current one. Each line is measured including the bitmap slot's width and scaled
 * down to fit the padded width. It is then centered vertically and placed by horizontal gravity.
 */
package dranozo.sdk.ui.htextview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line text that changes by evaporating: the old characters rise and fade out one after
 * the other while the new ones rise into place. A lone high surrogate ('\uD83D') in the text marks
 * where the bitmap given to setBitmap is drawn.
 */
public class EvaporateTextView extends AppCompatTextView {
    private static final long DURATION = 800;
    private static final float STAGGER = 0.6f; // part of the animation over which the characters' starts spread

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private CharSequence oldText = "";
    private Bitmap bitmap;     // drawn with the current text
    private Bitmap textBitmap; // the bitmap when the current text was set
    private Bitmap oldBitmap;  // drawn with the old text
    /**
     * At 1, every old character is hidden and every new one is fully shown, so a view never
     * animated draws only its text.
     */
    private float progress = 1f;
    private ValueAnimator animator;

    public EvaporateTextView(Context context) {
        super(context);
    }

    public EvaporateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void animateText(CharSequence text) {
        oldText = getText();
        oldBitmap = textBitmap;
        textBitmap = bitmap;
        setText(text);

        // A running animation is dropped and its current text becomes the old text, so restarts
        // never stack three lines.
        if (animator != null)
            animator.cancel();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        // Set before start so that a frame drawn before the first update shows the new text still
        // hidden.
        progress = 0f;
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawLine(canvas, oldText, oldBitmap, true);
        drawLine(canvas, getText(), bitmap, false);
    }

    private static boolean isBitmapSlot(int codePoint) {
        // A lone high surrogate decodes to itself, while a complete surrogate pair decodes above
        // MAX_VALUE and is drawn as text.
        return codePoint <= Character.MAX_VALUE && Character.isHighSurrogate((char) codePoint);
    }

    private float advance(TextPaint paint, CharSequence text, int i, int codePoint, Bitmap slotBitmap) {
        if (isBitmapSlot(codePoint))
            return slotBitmap == null ? 0 : slotBitmap.getWidth() + paint.measureText(" ");
        return paint.measureText(text, i, i + Character.charCount(codePoint));
    }

    private void drawLine(Canvas canvas, CharSequence text, Bitmap slotBitmap, boolean leaving) {
        if (text == null || text.length() == 0)
            return;
        final TextPaint paint = getPaint();
        final int color = getCurrentTextColor();
        paint.setColor(color);

        float width = 0;
        for (int i = 0; i < text.length(); ) {
            final int cp = Character.codePointAt(text, i);
            width += advance(paint, text, i, cp, slotBitmap);
            i += Character.charCount(cp);
        }

        final float available = getWidth() - getPaddingLeft() - getPaddingRight();
        // Only ever shrinks: a 500 px line in 400 px of room is drawn at 0.8, and a shorter line
        // at 1.
        final float scale = width > available ? Math.max(0f, available) / width : 1f;
        final Paint.FontMetrics fm = paint.getFontMetrics();
        final float height = (fm.descent - fm.ascent) * scale;
        // Centers the scaled line box between the top and bottom padding, then moves down by the
        // scaled ascent to reach the baseline.
        final float baseline = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - height) / 2f - fm.ascent * scale;
        final int horizontal = Gravity.getAbsoluteGravity(getGravity(), getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        float x = getPaddingLeft();
        if (horizontal == Gravity.CENTER_HORIZONTAL)
            x += (available - width * scale) / 2f;
        else if (horizontal == Gravity.RIGHT)
            x += available - width * scale;

        canvas.save();
        canvas.translate(x, baseline);
        canvas.scale(scale, scale);
        final int length = text.length();
        float pos = 0;
        for (int i = 0; i < length; ) {
            final int cp = Character.codePointAt(text, i);
            final int count = Character.charCount(cp);
            // each character runs its own part of the animation, the first ones starting earliest
            final float start = STAGGER * i / length;
            // Example: with 10 chars, char 5 starts at 0.3 and animates while progress goes from
            // 0.3 to 0.7.
            final float local = Math.max(0f, Math.min(1f, (progress - start) / (1f - STAGGER)));
            final float shown = leaving ? 1f - local : local;
            // Leaving chars move up by up to 0.6 text sizes; arriving ones start that far below
            // and rise to the baseline.
            final float rise = (leaving ? -local : 1f - local) * paint.getTextSize() * 0.6f;
            if (shown > 0f) {
                // Alpha scales the text color's own alpha, so a translucent color stays
                // translucent.
                final int alpha = Math.round(shown * (color >>> 24));
                if (isBitmapSlot(cp)) {
                    if (slotBitmap != null) {
                        bitmapPaint.setAlpha(Math.round(shown * 255));
                        final float top = (fm.ascent + fm.descent) / 2f - slotBitmap.getHeight() / 2f;
                        // The bitmap sits one space to the right of the slot's start and is
                        // vertically centered on the font's middle.
                        canvas.drawBitmap(slotBitmap, pos + paint.measureText(" "), top + rise, bitmapPaint);
                    }
                } else {
                    paint.setAlpha(alpha);
                    canvas.drawText(text, i, i + count, pos, rise, paint);
                }
            }
            pos += advance(paint, text, i, cp, slotBitmap);
            i += count;
        }
        canvas.restore();
        // setAlpha changed the shared TextView paint, so its color is put back for other drawing.
        paint.setColor(color);
    }
}
