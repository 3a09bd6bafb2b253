/*
 * A purchase button for subscriptions that fills itself from a layout, shows a two-line caption,
 * and can run a moving shine and particle bursts around it. makeSubscriptionButton asks
 * GCSubscriptions for products, writes the chosen product's price into the lower line and sets a
 * click listener that starts the purchase. If the product fetch fails, the listener instead reruns
 * makeSubscriptionButton. setButtonText, setButtonLoading and setMinimalText all find their text
 * views by id, so each needs initView to have run first, which every constructor does. The single
 * particleSystem field is shared, and each new burst stops the previous one.
 */
package dranozo.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.android.billingclient.api.SkuDetails;
import com.plattysoft.leonids.ParticleSystem;

import dranozo.sdk.GCSubscriptions;
import dranozo.sdk.R;
import dranozo.sdk.utilities.Dimensions;
import dranozo.sdk.utilities.Log;

import java.util.HashMap;

/**
 * Copies the children of the gc_button layout into itself, so the ids subscriptionbutton_top_text,
 * subscriptionbutton_bottom_text and progress resolve through findViewById on this view.
 */
public class GCButton extends RelativeLayout {
    private static final Log log = new Log("GCButton", false, true, true);

    private ParticleSystem particleSystem = null;

    /**
     * Measuring with 0, 0 means an UNSPECIFIED spec for both sides, so the result is the view's
     * natural height, even before any layout pass.
     */
    private int getHeight(View v) {
        v.measure(0, 0);
        return v.getMeasuredHeight();
    }

    /**
     * Maps a billing period code to a localized word; "P4W2D" and "P1M" both give the month
     * string. Any other code falls through and is shown in brackets, so "P3M" becomes "[P3M]".
     */
    private String getPeriod(String abrv) {
        switch (abrv) {
            case "P4W2D":
                return getResources().getString(R.string.month);
            case "P1M":
                return getResources().getString(R.string.month);
            case "P1W":
                return getResources().getString(R.string.week);
            case "P1D":
                return getResources().getString(R.string.day);
            case "P2D":
                return getResources().getString(R.string._2days);
            case "P3D":
                return getResources().getString(R.string._3days);
            case "P4D":
                return getResources().getString(R.string._4days);
            case "P5D":
                return getResources().getString(R.string._5days);
            case "P6D":
                return getResources().getString(R.string._6days);
            case "P7D":
                return getResources().getString(R.string._7days);
        }

        // Unknown period: show the raw code
        return "[" + abrv + "]";
    }

    public GCButton(Context context) {
        super(context);

        initView();
    }

    /**
     * Reads the attributes with a null namespace, so they must be written without a prefix in XML.
     * initView must run before any findViewById call here.
     */
    public GCButton(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        setButtonText(attrs.getAttributeValue(null, "caption"), attrs.getAttributeValue(null, "subcaption"), false);

        setClickable(true);

        String attribute;

        // Color.parseColor throws IllegalArgumentException for text it cannot read, so a bad
        // textcolor fails the inflation; an absent or empty value keeps the layout's colours.
        attribute = attrs.getAttributeValue(null, "textcolor");
        if (attribute != null && !attribute.equals("")) {
            int colour = Color.parseColor(attribute);

            ((TextView)findViewById(R.id.subscriptionbutton_top_text)).setTextColor(colour);
            ((TextView)findViewById(R.id.subscriptionbutton_bottom_text)).setTextColor(colour);
        }

        attribute = attrs.getAttributeValue(null, "minimaltext");
        // Only the exact string "true" turns on minimal text; every other value, or none, sets the
        // default size and bold face.
        setMinimalText(attribute != null && attribute.equals("true"));
    }

    public GCButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        // Inflating with a null root and then moving each child keeps an extra RelativeLayout
        // level out of the view tree. The loop always takes index 0 because each removal shifts
        // the rest down.
        RelativeLayout view = (RelativeLayout)inflate(getContext(), R.layout.gc_button, null);
        while(view.getChildCount() > 0) {
            View cView = view.getChildAt(0);
            view.removeView(cView);
            addView(cView);
        }

        // Post on API level 21 add elevation to the subscription button
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setElevation(Dimensions.convertDpToPx(getContext(), 4f));
        }
    }

    /**
     * A foreground that paints the buttonreflection bitmap through a rounded rectangle covering
     * the bounds. The image slides from right to left, then waits delayDuration seconds before the
     * next pass.
     */
    public static class Shine extends Drawable {
        /**
         * Seconds of pause between sweeps; scrollSpeed is in pixels per second.
         */
        public float delayDuration = 3;
        public float scrollSpeed = 1400;
        private Paint paint;

        private boolean mInitialised;

        private float mCurrentDelay;
        private long mLastFrameTime;
        private float mTranslationX = 0;

        public Shine(Resources r) {
            Bitmap reflection = BitmapFactory.decodeResource(r, R.drawable.buttonreflection);
            BitmapShader shader = new BitmapShader(reflection, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);

            mLastFrameTime = System.currentTimeMillis();
            mCurrentDelay = delayDuration;
            mInitialised = false;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // Starts the sweep one full width off to the side. This is done here rather than in
            // the constructor because the bounds are only known at draw time.
            if (!mInitialised) {
                mTranslationX = - getBounds().width();
                mInitialised = true;
            }

            long nowFrameTime = System.currentTimeMillis();
            // The first frame's elapsed time counts from construction, so any wait before the
            // first draw uses up part of the initial delay.
            float elapsedTime = (nowFrameTime - mLastFrameTime) / 1000f;
            mLastFrameTime = nowFrameTime;

            int height = getBounds().height();
            int width = getBounds().width();

            canvas.save();
            // The canvas shift and the rectangle offset cancel, so the rectangle stays over the
            // bounds. The shader stays tied to the shifted origin, so the image sits at
            // -mTranslationX on screen.
            canvas.translate(-mTranslationX,0);
            canvas.drawRoundRect(new RectF(mTranslationX + 0,0,mTranslationX + width,height),20,20, paint);
            canvas.restore();

            if (mCurrentDelay > 0) {
                mCurrentDelay -= elapsedTime;
            } else {
                // With a width of 700 px, the sweep from -700 to 700 covers 1400 px and takes one
                // second at 1400 px/s. After that the position resets and the 3-second pause
                // starts again.
                mTranslationX += elapsedTime * scrollSpeed;
                if (mTranslationX > width) {
                    mTranslationX = - width;
                    mCurrentDelay = delayDuration;
                }
            }

            // Asks for another frame on every draw, so the animation runs for as long as this
            // drawable is the foreground.
            invalidateSelf();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * View.setForeground exists only from API 23, so on older versions no shine is shown.
     */
    public void startReflections(int duration) {
        // Post on API level 23
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setForeground(new Shine(getResources()));
        }
    }

    public void stopReflections() {
        // Post on API level 23
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setForeground(null);
        }
    }

    // Scales an in image down to a given size keeping it's aspect ratio
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,
                                   boolean filter) {
        // The smaller ratio keeps both sides within the limit. For example, a 300x150 image with a
        // max of 60 gives min(0.2, 0.4) = 0.2, so the result is 60x30.
        float ratio = Math.min(maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        return Bitmap.createScaledBitmap(realImage, width,
                height, filter);
    }

    public void endParticles() {
        if (particleSystem != null) {
            particleSystem.stopEmitting();
        }
    }

    public void makeSubscriptionButton(final String consumableName, final String top_text, final Activity activity, final GCSubscriptions gp, final boolean replace_loadingbar_with_particles, final GCSubscriptions.PurchaseCallback callback) {
        setButtonText(top_text, getResources().getString(R.string.loading_price), false);
        final GCButton view = this;
        // The parent is read once, when this method is called. If the flag is false it is null,
        // and startParticles then emits nothing.
        final ViewGroup parent = (replace_loadingbar_with_particles ? (ViewGroup) getParent() : null);
        gp.getProducts(new GCSubscriptions.ProductsCallback() {

            private void startPurchase(final GCSubscriptions.PurchaseCallback callback,
                                      final ViewGroup parent, final GCSubscriptions gp, final Activity activity, final SkuDetails product, final String consumableName, final View v) {
                // Hides the captions, shows progress and starts hearts for 60 seconds before the
                // billing flow opens. The callback passed to buy repeats these steps in its
                // onStart.
                callback.onStart();
                setButtonLoading(true);

                startParticles(parent, R.drawable.heart, 60 * 1000);

                gp.buy(activity, product, new GCSubscriptions.PurchaseCallback() {
                    @Override
                    public void onFailure(String errorCode, String errorMessage, String errorLocalizedMessage) {
                        callback.onFailure(errorCode, errorMessage, errorLocalizedMessage);
                        // A 1-second burst of the sad image replaces the hearts, and the captions
                        // come back.
                        startParticles(parent, R.drawable.sad2, 1000);
                        setButtonLoading(false);
                        // A user cancel is still passed to the callback but gets no log entry and
                        // no dialog.
                        if (!"USER_CANCELED".equals(errorCode)) {
                            log.error("subscription failure: " + errorCode + " (" + errorMessage + ")");

                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DranoZoAlertDialog));
                            builder
                                    .setTitle("Error")
                                    .setMessage(errorLocalizedMessage);
                            builder.setPositiveButton("OK", null);
                            builder.create()
                                    .show();
                        }
                    }

                    @Override
                    public void onSuccess() {
                        callback.onSuccess();
                        // Only stops new emission. The loading state stays on after success.
                        endParticles();
                    }

                    @Override
                    public void onStart() {
                        callback.onStart();
                        setButtonLoading(true);

                        startParticles(parent, R.drawable.heart, 60 * 1000);
                    }
                }, consumableName);
            }

            @Override
            public void onProducts(HashMap<String, SkuDetails> products) {
                // The choice of product among those returned is left to gp.pickProduct. A null
                // result is treated as the store being unreachable.
                SkuDetails l_product = gp.pickProduct(products);

                if (l_product != null) {
                    String subcaptionfortrialtext;
                    // A non-empty free-trial period selects the three-part price text (trial,
                    // price, period). Otherwise the two-part price-per-period text is used.
                    if (!"".equals(l_product.getFreeTrialPeriod())) {
                        subcaptionfortrialtext = getResources().getString(R.string.productprice_first_1_free_then_2_per_3,
                                getPeriod(l_product.getFreeTrialPeriod()), l_product.getPrice(), getPeriod(l_product.getSubscriptionPeriod()));
                    } else {
                        subcaptionfortrialtext = getResources().getString(R.string.productprice_1_per_2, l_product.getPrice(), getPeriod(l_product.getSubscriptionPeriod()));
                    }

                    setButtonText(top_text, subcaptionfortrialtext, false);
                    final SkuDetails product = l_product;
                    // Replaces any earlier listener, so after a reload, taps start the purchase
                    // rather than another retry.
                    view.setOnClickListener(v -> startPurchase(callback, parent, gp, activity, product, consumableName, v));
                } else {
                    setButtonText(getResources().getString(R.string.play_store_unreachable), getResources().getString(R.string.try_again_later), true);
                }
            }

            private void reloadSubscriptionButton(String consumableName, String top_text, Activity activity, GCSubscriptions gp, boolean replace_loadingbar_with_particles, GCSubscriptions.PurchaseCallback callback, View view) {
                makeSubscriptionButton(consumableName, top_text, activity, gp, replace_loadingbar_with_particles, callback);
            }

            @Override
            public void onError(String errorCode, String errorMessage, String errorLocalizedMessage) {
                // The localized error becomes the caption and the subcaption asks for a tap. The
                // listener set below rebuilds the whole button, including a new product fetch.
                setButtonText(errorLocalizedMessage, getResources().getString(R.string.tap_to_retry), true);
                final String lconsumableName = consumableName;
                final String ltop_text = top_text;
                final Activity lactivity = activity;
                final GCSubscriptions lgp = gp;
                final boolean lreplace_loadingbar_with_particles = replace_loadingbar_with_particles;
                final GCSubscriptions.PurchaseCallback lcallback = callback;
                view.setOnClickListener(v -> reloadSubscriptionButton(lconsumableName, ltop_text, lactivity, lgp, lreplace_loadingbar_with_particles, lcallback, v));
            }
        });
    }

    /**
     * The two captions and the progress view are always in opposite visibility states.
     */
    public void setButtonLoading(boolean loading) {
        findViewById(R.id.subscriptionbutton_top_text).setVisibility(loading ? GONE : VISIBLE);
        findViewById(R.id.subscriptionbutton_bottom_text).setVisibility(loading ? GONE : VISIBLE);
        findViewById(R.id.progress).setVisibility(loading ? VISIBLE : GONE);
    }

    public void setButtonText(String top_text, String bottom_text, boolean green) {
        TextView top = findViewById(R.id.subscriptionbutton_top_text);
        TextView bottom = findViewById(R.id.subscriptionbutton_bottom_text);

        top.setText(top_text);
        bottom.setText(bottom_text);

        // With no subcaption, both lines go back to their layout position. Otherwise they are
        // pulled toward each other around the centre.
        if (bottom_text == null || bottom_text.equals("")) {
            top.setTranslationY(0);
            bottom.setTranslationY(0);
        } else {
            int margin = (int)Dimensions.convertDpToPx(getContext(),1);
            // For example, with 1 dp = 2 px and text heights of 40 and 30: height = 40 + 30 - 12 =
            // 58, top moves by 20 - 29 - 6 = -15 and bottom by 29 + 15 - 30 = 14, all with integer
            // division.
            int height = getHeight(top) + getHeight(bottom) - 6 * margin;

            top.setTranslationY(getHeight(top) / 2 - height / 2 - (3 * margin));
            bottom.setTranslationY(height / 2 + getHeight(bottom) / 2 - getHeight(bottom));
        }
    }

    public void setMinimalText(boolean t) {
        TextView top = findViewById(R.id.subscriptionbutton_top_text);
        if (t) {
            top.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.onboarding_notsure_button_font_size));
            top.setTypeface(null, Typeface.NORMAL);
        } else {
            top.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.onboarding_default_button_font_size));
            top.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * Stops any running burst first, so only the latest one keeps emitting. With a null parent
     * nothing new starts, but the old burst is still stopped.
     */
    public void startParticles(final ViewGroup parent, int image, int duration) {
        endParticles();

        if (parent != null) {
            float sizeMultiplier = Dimensions.convertDpToPx(getContext(), 1);

            Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(),
                    image);

            // Scales the icon so its longer side is 30 dp in pixels, keeping its aspect ratio.
            icon = scaleDown(icon, (int) (30 * sizeMultiplier), true);

            // Allows at most 50 particles, each living 1000 ms. emit then sends 50 per second from
            // this view for the given duration in milliseconds.
            particleSystem = new ParticleSystem(parent, 50, new BitmapDrawable(getContext().getResources(), icon), 1000);
            particleSystem.setScaleRange(0.7f, 1.3f);
            particleSystem.setSpeedRange(0.1f, 0.15f);
            particleSystem.setAcceleration(0.0001f, 90);
            particleSystem.setRotationSpeedRange(90, 180);
            particleSystem.setFadeOut(300, new AccelerateInterpolator());
            particleSystem.emit(this, 50, duration);
        }
    }
}
