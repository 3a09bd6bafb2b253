/*
 * A subscription gate activity that shows a horizontally snapping set of pages, a subscribe
 * button, a login button and, for most usages, a close button, then reports completion through a
 * caller-supplied callback. Launch opens the activity through GCActivity.launch, and initGate
 * copies the config, name, usage and callback into the new instance. didCreate removes pages that
 * do not apply to the usage and starts the ones that remain, and onPageSwitched refreshes the page
 * shown and clears the others. The close button, back press, completed login and successful
 * purchase each end in fireCompletedCallback. The static last_gate fields are shared across
 * instances.
 */
package dranozo.sdk.ui.gateslider;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import dranozo.sdk.GCConfig;
import dranozo.sdk.GCSubscriptions;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.GCActivity;
import dranozo.sdk.ui.GCButton;
import dranozo.sdk.ui.onboarding.OnboardingActivity;
import dranozo.sdk.utilities.Dimensions;
import dranozo.sdk.utilities.Log;

public class GateSliderActivity extends GCActivity  {
    /**
     * Static and shared by every instance; onPageSwitched records here the screen orientation in
     * effect at the latest page change, and it starts as portrait.
     */
    public static int last_gate_orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Child index of the scroll view from the latest page switch; starts at 0 and is never reset
     * by this class.
     */
    public static int last_gate_page = 0;

    /**
     * Usage drives behaviour: HardGate and TimedGate hide the close button and ignore back,
     * HistoricalUpsell drops the games, login and convince pages and skips onboarding after
     * purchase, and Push drops the login and convince pages.
     */
    public enum Usage {
        Gate,
        Home,
        DailyUpsell,
        PlayGameLimited,
        HistoricalUpsell,
        Push,
        HardGate,
        TimedGate
    }

    /**
     * Called from fireCompletedCallback, after the "Gate Closed" event has been tracked.
     */
    public interface Callback {
        void completed();
    }

    private GCConfig.GateConfig.GateType config;
    private Usage usage;
    private Callback callback;
    private String name;
    private SnappingHorizontalScrollView scrollView;

    private static final Log log = new Log("GateSlider", false, true, true);

    /**
     * The lambda receives the GateSliderActivity that GCActivity.launch created for the gc_slider
     * layout and fills in its fields through initGate; callback may be null.
     */
    public static void Launch(Activity activity, String name, GCConfig.GateConfig.GateType config, Usage usage, final Callback callback) {
        GCActivity.launch(activity, GateSliderActivity.class, R.layout.gc_slider, gateActivity -> {
            initGate(config, name, usage, callback, gateActivity);
        });
    }

    private static void initGate(GCConfig.GateConfig.GateType config, String name, Usage usage,
                                 final Callback callback, GateSliderActivity gateActivity) {
        // A null config falls back first to the first slider gate in the loaded config, then to an
        // empty GateType.
        if( config == null )
        {
            log.error("Launch called with null configuration (name="+name+", usage="+usage+")");
            config = getFallbackConfig();

            if( config == null ) {
                log.error("Fallback config is also null");
                config = new GCConfig.GateConfig.GateType();
            }
        }

        gateActivity.config = config;
        gateActivity.name = name;
        gateActivity.usage = usage;
        gateActivity.callback = callback;
            // The gate name is sent both as the referral element and as the gate name;
            // fireCompletedCallback sends the matching "Gate Closed" event.
            DranoZo.events().track("Gate Opened", "Subscription Referral Element", name, "Gate Name", name, "Gate Type", "slider");
    }

    private void completeOnBack() {
        fireCompletedCallback();
    }

    /**
     * Centres a fixed-size box on screen. If the root view is wider than it is tall, the box is
     * 560x360 dp, otherwise 360x500 dp; for example, a 1080x1920 px root takes the portrait
     * branch. It reads the root size, so it must run after layout, which is why resize posts it.
     */
    private void resizeWindow() {
        log.info("Resizing Begin");
        RelativeLayout layout = view.findViewById(R.id.gc_window_root);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(layout.getLayoutParams());


            if (view.getRootView().getWidth() > view.getRootView().getHeight()) {
                layoutParams.width = (int) Dimensions.convertDpToPx(this, 560);
                layoutParams.height = (int) Dimensions.convertDpToPx(this, 360);
            } else {
                layoutParams.width = (int) Dimensions.convertDpToPx(this, 360);
                layoutParams.height = (int) Dimensions.convertDpToPx(this, 500);
            }

        // Constraining all four edges to the activity's view centres the box inside it.
        layoutParams.startToStart = view.getId();
        layoutParams.endToEnd = view.getId();
        layoutParams.topToTop = view.getId();
        layoutParams.bottomToBottom = view.getId();
        layout.setLayoutParams(layoutParams);
        log.info("Resizing End");
    }

    /**
     * The close event is tracked even when no callback was supplied.
     */
    private void fireCompletedCallback() {
            DranoZo.events().track("Gate Closed", "Subscription Referral Element", name, "Gate Name", name, "Gate Type", "slider");

        if (callback != null)
        {
            callback.completed();
        }
    }

    /**
     * Returns the first gate whose type is "slider", in the iteration order of gateTypes' values.
     * If no config is loaded or nothing matches, it builds a new GateType with type set to
     * "slider", so the shown paths return a non-null value.
     */
    public static GCConfig.GateConfig.GateType getFallbackConfig()
    {
        if( GCConfig.C != null ) {
            log.info("Get Fallback");
            for (GCConfig.GateConfig.GateType type : GCConfig.C.gates.gateTypes.values()) {
                if (type.type.equals("slider")) {
                    log.info("Returning Gate");
                    return type;
                }
            }
        }
        else
        {
            log.info("Can't get gate fallback config (GCConfig.C  is null, DranoZo.configured="+DranoZo.configured+") - returning new");
        }
        log.info("New Config");
        GCConfig.GateConfig.GateType type = new GCConfig.GateConfig.GateType();
        type.type = "slider";
        log.info("Returning New");
        return type;
    }

    private void resize() {
        log.info("Resizing");
        // Posting defers the resize until the view has been laid out, so getRootView reports real
        // sizes rather than 0.
        view.post(() -> resizeWindow());
    }

    /**
     * Turns the privacy and terms phrases inside subscription_tinylegal into underlined links in
     * the given colour that open the matching web page. Both phrases must occur in the legal
     * string: indexOf returns -1 otherwise, and setSpan throws on a negative start.
     * LinkMovementMethod is what lets the spans receive taps.
     */
    public static void setLegalText(TextView legaltextview, final Activity activity, final int color) {
        legaltextview.setText(R.string.subscription_tinylegal);
        SpannableString ss = new SpannableString(legaltextview.getText());

        String strPrivacyPolicyText = activity.getResources().getString(R.string.subscription_tinylegal_privacy);
        String strTermsOfServiceText = activity.getResources().getString(R.string.subscription_tinylegal_terms);

        int startPrivacyPolicyIndex = legaltextview.getText().toString().indexOf(strPrivacyPolicyText);
        // For example, if the privacy phrase is 14 characters long and starts at index 4, the span
        // covers 4 to 18; EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the link.
        int stopPrivacyPolicyIndex = startPrivacyPolicyIndex + strPrivacyPolicyText.length();

        int startTermsOfServiceIndex = legaltextview.getText().toString().indexOf(strTermsOfServiceText);
        int stopTermsOfServiceIndex = startTermsOfServiceIndex + strTermsOfServiceText.length();
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sdk-vendor.example/privacy")));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(true);
            }
        }, startPrivacyPolicyIndex, stopPrivacyPolicyIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sdk-vendor.example/terms")));
            }
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(true);
            }
        }, startTermsOfServiceIndex, stopTermsOfServiceIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        legaltextview.setText(ss);
        legaltextview.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void didCreate() {
        // A second guard for a config that initGate never set; getFallbackConfig returns a usable
        // slider type.
        if( config == null )
        {
            log.error("Config is null - how is this possible?");
            config = getFallbackConfig();
        }

        log.info("FadeIn");
        fadeIn();
        log.info("Resize");
        resize();

        View closeButton = view.findViewById(R.id.gc_slider_close_btn);

        // With the close button gone and onBackPressed ignoring back, only a purchase or a
        // completed login can leave these gates.
        if( usage == Usage.HardGate || usage == Usage.TimedGate ) {
            closeButton.setVisibility(View.GONE);
        }
        else {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(view -> onCloseClicked(view));
        }

        setLegalText(view.findViewById(R.id.tinylegal), this, Color.BLUE);

        log.info("Sub Button");
        GCButton subscriptionButton = view.findViewById(R.id.subscriptionbutton);
        // After a successful purchase, every usage except HistoricalUpsell runs onboarding setup
        // first and then closes, whatever the onboarding result; HistoricalUpsell closes at once.
        // Both paths end in fireCompletedCallback, while start and failure do nothing here.
        subscriptionButton.makeSubscriptionButton(name, "Subscribe", this, DranoZo.getSubscriptions(), true, new GCSubscriptions.PurchaseCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                if (usage != Usage.HistoricalUpsell) {
                    OnboardingActivity.Launch(GateSliderActivity.this, OnboardingActivity.Usage.PurchaseCompletedSetup, completionReason -> {
                        closeAfterSetup(completionReason);
                    });
                } else {
                    close(true, () -> completeAfterUpsell());
                }
            }

            @Override
            public void onFailure(String errorCode, String userMessageWithoutName, String userMessageWithName) {
            }

            private void closeAfterSetup(OnboardingActivity.CompletionReason completionReason) {
                close(true, () -> notifyPurchaseCompleted());
            }

            private void completeAfterUpsell() {
                fireCompletedCallback();
            }

            private void notifyPurchaseCompleted() {
                fireCompletedCallback();
            }
        });
        subscriptionButton.startReflections(1000);

        log.info("Login Button");
        // Opens onboarding in Login mode; the gate closes only when onboarding reports Completed.
        view.findViewById(R.id.gc_slider_login_button).setOnClickListener(view -> onLoginClicked(GateSliderActivity.this, view));

        log.info("Pages");
        GateLogoPage logoPage = view.findViewById(R.id.gc_slider_0);
        GateFeaturePage featurePage = view.findViewById(R.id.gc_slider_1);
        GatePlayPage playPage = view.findViewById(R.id.gc_slider_2);
        GateGamesPage gamesPage = view.findViewById(R.id.gc_slider_3);
        RelativeLayout convincePage = view.findViewById(R.id.gc_slider_4);
        RelativeLayout loginPage = view.findViewById(R.id.gc_slider_5);

        // The feature page is dropped when the game reports no subscription benefits, and the
        // reference is nulled so load_video is skipped below.
        if( GCConfig.C.getGame().getSubBenefits("").length == 0 ) {
            ((ViewGroup) featurePage.getParent()).removeView(featurePage);
            featurePage = null;
        }

        // Removed pages leave the scroll view's children, so they cannot be paged to; gamesPage is
        // nulled so load is skipped, while the login and convince references are not used again
        // here.
        if( usage == Usage.HistoricalUpsell) {
            log.info("Upsell");
            ((ViewGroup) gamesPage.getParent()).removeView(gamesPage);
            gamesPage = null;
            ((ViewGroup) loginPage.getParent()).removeView(loginPage);
            ((ViewGroup) convincePage.getParent()).removeView(convincePage);
        }
        if( usage == Usage.Push)
        {
            log.info("Push");
            ((ViewGroup) loginPage.getParent()).removeView(loginPage);
            ((ViewGroup) convincePage.getParent()).removeView(convincePage);
        }

        log.info("Setting OnScreenSwitch");
        scrollView = view.findViewById(R.id.gc_slider_scroll);
        // The listener receives a child index counted after the removals above.
        scrollView.setOnScreenSwitchListener((screenNumber) -> onPageSwitched(screenNumber));

        // Starts each page that is still present; featurePage and gamesPage may be null after the
        // removals.
        if( logoPage != null )
        {
            log.info("Logo");
            logoPage.update(usage);
        }
        if( playPage != null )
        {
            log.info("Play");
            playPage.play_effect();
        }
        if( gamesPage != null )
        {
            log.info("Games");
            gamesPage.load();
        }
        if( featurePage != null )
        {
            log.info("Feature");
            featurePage.load_video();
        }

        log.info("Loaded");
    }

    /**
     * super is not called, so the default back handling that would finish the activity never runs;
     * for HardGate and TimedGate, back does nothing.
     */
    @Override
    public void onBackPressed() {
        if( usage != Usage.HardGate && usage != Usage.TimedGate ) {
            close(true, () -> completeOnBack());
        }
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        log.info("ConfigChanging");
        super.onConfigurationChanged(newConfig);

        log.info("ConfigChanged");
    }

    @Override
    public void onDestroy() {
        log.info("Destroy");
        super.onDestroy();

        // Looked up again because didCreate kept only a local reference; findViewById returns null
        // if the page was removed, so close runs only when it is still attached.
        GateFeaturePage featurePage = view.findViewById(R.id.gc_slider_1);
        if( featurePage != null ) {
            featurePage.close();
        }
    }

    private void onCloseClicked(View view) {
        close(true, () -> notifyCompleted());
    }

    private void notifyCompleted() {
        fireCompletedCallback();
    }

    private void onLoginClicked(GateSliderActivity gateSliderActivity, View v)
    {
        OnboardingActivity.Launch(gateSliderActivity, OnboardingActivity.Usage.Login, completionReason -> {
            onOnboardingCompleted(completionReason);
        });
    }

    private void onOnboardingCompleted(OnboardingActivity.CompletionReason completionReason) {
        if( completionReason == OnboardingActivity.CompletionReason.Completed ) {
            close(true, () -> fireCompletedCallback());
        }
    }

    /**
     * Matches child i against each page found by id; removed pages come back null and are skipped.
     * The matched page is updated and sets page_name, and each other page except the games page is
     * cleared. For example, if i selects the play page, page_name becomes page_play, play is
     * updated, and the logo, feature and convince pages are cleared.
     */
    private void onPageSwitched(int i) {
        log.info("OnScreenSwitch");
        String page_name = "unknown";
        GateLogoPage logoPage = view.findViewById(R.id.gc_slider_0);
        GateFeaturePage featurePage = view.findViewById(R.id.gc_slider_1);
        GatePlayPage playPage = view.findViewById(R.id.gc_slider_2);
        GateGamesPage gamesPage = view.findViewById(R.id.gc_slider_3);
        GateConvincePage convincePage = view.findViewById(R.id.gc_slider_4);

        // getChildAt returns null for an out-of-range i; then no page matches, page_name stays
        // "unknown", and every existing page is cleared.
        View page = scrollView.getChildAt(i);

        if( page == logoPage && logoPage != null)
        {
            page_name = "page_logo";
            log.info("Start Logo");
            logoPage.update(usage);
        }
        else if( page == featurePage && featurePage != null)
        {
            page_name = "page_feature";
            log.info("Start Feature");
            featurePage.update(name);
        }
        else if( page == playPage && playPage != null)
        {
            page_name = "page_play";
            log.info("Start Play");
            playPage.update();
        }
        else if( page == gamesPage && gamesPage != null)
        {
            page_name = "page_games";
            log.info("Start Games");
            gamesPage.update();
        }
        else if( page == convincePage && convincePage != null)
        {
            page_name = "page_convince";
            log.info("Start Convince");
            convincePage.update();
        }

        if( page != logoPage && logoPage != null)
        {
            log.info("Logo Clear");
            logoPage.clear();
        }
        if( page != featurePage && featurePage != null)
        {
            log.info("Feature Clear");
            featurePage.clear();
        }
        if( page != playPage && playPage != null)
        {
            log.info("Play clear");
            playPage.clear();
        }
        if( page != convincePage && convincePage != null)
        {
            log.info("Convince Clear");
            convincePage.clear();
        }

        // Saved to the shared static fields, so other code can see where the last gate was left.
        GateSliderActivity.last_gate_orientation = view.getResources().getConfiguration().orientation;
        GateSliderActivity.last_gate_page = i;

        log.info("Paged");
        // Unlike the open and close events, page events send the fixed string "GateSlider" rather
        // than the gate's name.
        DranoZo.events().track("Gate Paged", "Subscription Referral Element", "GateSlider", "Gate Name", "GateSlider", "Gate Type", "slider", "Gate Page", page_name);
        log.info("And Tracked");
    }
}
