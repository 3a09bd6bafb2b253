/*
 * Hosts the SDK's web app shell: on creation it runs SDK setup, then updateView chooses between
 * launching onboarding (with looping music) and building four web tabs under a bottom navigation
 * bar. Each tab is a BrowserView stacked full-size in one container; selectTab and setVisible keep
 * exactly one visible, tracked by visibleBrowser and indexed by selectedItem. Links clicked inside
 * a page go through openPageLink, which opens other hosts externally and same-host links in a
 * popover or on the same tab's stack. A URL passed to Launch selects the Profile tab and may open
 * an upsell or a popover once the tabs exist.
 */
package dranozo.sdk.ui.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import dranozo.sdk.GCException;
import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.browser.BrowserView;
import dranozo.sdk.ui.browser.PopoverBrowserActivity;
import dranozo.sdk.ui.browser.WebviewPage;
import dranozo.sdk.ui.gateslider.GateSliderActivity;
import dranozo.sdk.ui.onboarding.OnboardingActivity;
import dranozo.sdk.utilities.Dimensions;
import dranozo.sdk.utilities.Log;

import java.io.IOException;
import java.lang.ref.SoftReference;

public class AppActivity extends AppCompatActivity {
	public static final String TAB_GAMES = "Games";
	public static final String TAB_STORIES = "Stories";
	public static final String TAB_AWARDS = "Awards";
	public static final String TAB_PROFILE = "Profile";

	/**
	 * Starts this activity with the Profile tab when a URL is given and Games otherwise, and adds
	 * one to the SDK UI count; with the one added in onCreate, this matches the two removed in
	 * onDestroy.
	 */
	public static void Launch(Activity fromActivity,
							  Uri openURL) {
		Intent myIntent = new Intent(fromActivity, AppActivity.class);
		// With FLAG_ACTIVITY_NO_HISTORY the activity is not kept in the back stack once the user
		// leaves it.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		myIntent.putExtra("StartTab", (openURL == null) ? TAB_GAMES : TAB_PROFILE);
		if (openURL != null) {
			myIntent.setData(openURL);
		}
		fromActivity.startActivity(myIntent);
		fromActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.nothing);
		DranoZo.uiDelta(1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Held softly, so this static reference does not by itself keep a destroyed activity in
		// memory.
		AppActivity.current = new SoftReference<AppActivity>(this);
		try {
			DranoZo.setup(this, null);
		} catch (GCException exception) {
			// A setup failure is only logged; the activity still goes on to build its view.
			log.error("Main App Activity Exception: ", exception);
		}

		// Hide the action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		// Read before updateView because showApp consults openURL to open a deep-linked page.
		openURL = getIntent().getData();

		updateView();
		DranoZo.uiDelta(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DranoZo.uiDelta(-2);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// browsers stays null while onboarding is shown, so only a built tab set is refreshed.
		if (browsers != null && browsers.length > 0)
			browsers[selectedItem].refreshContent();

		enableImmersiveMode(getWindow());
	}

	@Override
	public void onBackPressed() {
		if (visibleBrowser != null) {
			// The activity only closes when the visible browser returns false, meaning it did not
			// consume the back press.
			if (!visibleBrowser.onBackPressed()) {
				overridePendingTransition(0, R.anim.slide_out_right);
				super.onBackPressed();
			}
		} else {
			overridePendingTransition(0, R.anim.slide_out_right);
			super.onBackPressed();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			enableImmersiveMode(getWindow());
		}
	}

	public void updateView() {
		String view;

		// Onboarding is chosen only for the main app before its first initialization; every other
		// case uses the empty name, which means the tabbed app.
		if (!GCState.getAppInitialized() && DranoZo.isMainApp()) {
			view = "onboarding";
		} else {
			view = "";
		}


		synchronized (this) {
			// currentView starts as "none", so the first call always acts; afterwards a branch
			// runs only when the chosen view changes.
			if (!currentView.equals(view))	{
				switch (view) {
          case "onboarding":StartMusic();
                OnboardingActivity.Launch(this, OnboardingActivity.Usage.AppOnboarding, reason ->
                    onOnboardingFinished(reason));
            break;
          default:
            showApp();
            break;
          }

				this.currentView = view;
			}
		}
	}

  private void onOnboardingFinished(OnboardingActivity.CompletionReason reason) {
    // If the app is now initialized the view becomes "", which differs from "onboarding", so
    // showApp builds the tabs; otherwise nothing changes.
    updateView();
    StopMusic();
  }

  /**
   * itemId is both the menu item id and, through selectTab, the index into browsers, so tabs must
   * be added in array order 0 to 3.
   */
  private BrowserView addTab(String url, String title, int iconResource, int itemId, BottomNavigationView bottomNavBar, Boolean usePopover, boolean statusBarIsPurple ) {
	  bottomNavBar.getMenu().add(0, itemId, 0, title)
		  .setIcon(iconResource);

	  BrowserView browser = BrowserView.create(this);
    browser.statusBarIsPurple = statusBarIsPurple;
	  // Each new tab starts hidden; setVisible later shows the selected one.
	  browser.setVisibility(View.GONE);
	  final ConstraintLayout container = findViewById(R.id.container);
	  container.addView(browser, new ConstraintLayout.LayoutParams(
		  ConstraintLayout.LayoutParams.MATCH_PARENT,
		  ConstraintLayout.LayoutParams.MATCH_PARENT));

	  browser.push(AppActivity.makePage(this, browser, url, usePopover));

	  return browser;
  }

  public static void lockToPortraitIfSmallScreen(Activity activity) {
    Configuration config = activity.getResources().getConfiguration();
    boolean largeScreen = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
      == Configuration.SCREENLAYOUT_SIZE_LARGE;
    boolean xlargeScreen = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
      == Configuration.SCREENLAYOUT_SIZE_XLARGE;

    // Large and extra-large screens stay free to rotate, as does any device on API level 26; all
    // others are locked to portrait.
    if (largeScreen || xlargeScreen || Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
      // Tablets can rotate
    } else {
      // Phones need to be in portrait
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  /**
   * The click handler captures url as the current page's address, which openPageLink compares with
   * the clicked link's host.
   */
  public static BrowserView.Page makePage (Activity activity, BrowserView browser, String url, Boolean usePopover) {
    return WebviewPage.create(activity, browser, url,
      (clickedUrl) -> openPageLink(url, activity, usePopover, browser, clickedUrl)
    );
  }

  private static void openPageLink (String currentUrl, Activity activity, Boolean usePopover, BrowserView browser, String url) {
    Uri currentUri = Uri.parse(currentUrl);
    Uri newUri = Uri.parse(url);

    // For example, a page on the site host linking to a different host opens through ACTION_VIEW
    // outside the app, while a same-host link stays in the app.
    if (currentUri != null && newUri != null && !currentUri.getHost().equals(newUri.getHost())) {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, newUri));
    } else {
      // Games and Stories pass true here and open same-host links in a popover; Awards and Profile
      // push a new page onto the same tab, and pages pushed this way also push their own links.
      if (usePopover) {
        PopoverBrowserActivity.Launch(activity, url);
      } else {
        browser.push(AppActivity.makePage(activity, browser, url, false));
      }
    }
  }

	private void StartMusic() {
		// try-with-resources closes the descriptor once prepare has read it; the player is only
		// prepared here, and playback starts in updateMusicVolume.
		try (AssetFileDescriptor assetFileDescriptor = getAssets().openFd("OnboardingMusic.mp3")) {
			musicPlayer = new MediaPlayer();
			musicPlayer.setDataSource(
				assetFileDescriptor.getFileDescriptor(),
				assetFileDescriptor.getStartOffset(),
				assetFileDescriptor.getLength());
			AudioAttributes aa = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
			musicPlayer.setAudioAttributes(aa);
			musicPlayer.prepare();
			musicPlayer.setVolume(0.6f, 0.6f);
			musicPlayer.setLooping(true);
		} catch (IOException e) {
			log.error("Could not load OnboardingMusic.mp3", e);
		}
		// The callback lets later changes to the SDK music volume start, pause or rescale the
		// onboarding music.
		DranoZo.setVolumeCallback(() ->updateMusicVolume());
	}

	private void updateMusicVolume() {
		if (musicPlayer != null) {
			// The base volume of 0.6 is scaled by the SDK setting; a music volume of 0.5 gives 0.3
			// on each channel.
			musicPlayer.setVolume(0.6f * DranoZo.getMusicVolume(), 0.6f * DranoZo.getMusicVolume());

			// A positive volume resumes playback and zero pauses it, so muting does not release
			// the player.
			if (DranoZo.getMusicVolume() > 0) {
				if (!musicPlayer.isPlaying()) {
					musicPlayer.start();
				}
			} else {
				if (musicPlayer.isPlaying())
					musicPlayer.pause();
			}
		}
	}


	private void StopMusic() {
		if (musicPlayer != null) {
			musicPlayer.stop();
			musicPlayer.release();
			// Cleared after release so repeated calls and later volume callbacks do nothing.
			musicPlayer = null;
		}
	}

	private static void onUpsellDone() {

	}

	private void showApp() {
		setContentView(R.layout.gc_app);
		// ColorStateList uses the first matching state set, so unchecked items get the grey and
		// checked items the purple.
		int[][] states = new int[][] {
				new int[] { -android.R.attr.state_checked }, // unchecked
				new int[] {  android.R.attr.state_checked }  // checked
		};

		int[] colors = new int[] {
				Color.parseColor("#bfbfbf"),
				Color.parseColor("#6766f2")
		};

    ColorStateList csl = new ColorStateList(states, colors);
		container = findViewById(R.id.container);
		bottomNavigationView = findViewById(R.id.bottom_navigation);
		closeButton = findViewById(R.id.close);
		bottomNavigationView.setItemIconTintList(csl);
		bottomNavigationView.setItemTextColor(csl);
		bottomNavigationView.setOnNavigationItemSelectedListener(x -> selectTab(x));
		// Array order must match the item ids 0 to 3 given to addTab.
		browsers = new BrowserView[] {
				addTab("https://" + DranoZo.getAppSiteHost() + "/games", "Games", R.drawable.games, 0, bottomNavigationView, true, false),
				addTab("https://" + DranoZo.getAppSiteHost() + "/stories", "Stories", R.drawable.news, 1, bottomNavigationView, true, false),
				addTab("https://" + DranoZo.getAppSiteHost() + "/awards", "Awards", R.drawable.awards, 2, bottomNavigationView, false, true),
				addTab("https://" + DranoZo.getAppSiteHost() + "/profile", "Profile", R.drawable.profile, 3, bottomNavigationView, false, true),
		};

		String startTab = getIntent().getStringExtra("StartTab");
		int selected = 0;
		// An unknown or missing StartTab value leaves the first tab selected.
		if (startTab != null) {
			switch (startTab) {
				case TAB_GAMES: selected = 0; break;
				case TAB_STORIES: selected = 1; break;
				case TAB_AWARDS: selected = 2; break;
				case TAB_PROFILE: selected = 3; break;
			}
		}

		bottomNavigationView.setSelectedItemId(selected);

		ImageButton closeButton = findViewById(R.id.close);
		if (DranoZo.isMainApp()) {
			closeButton.setVisibility(View.GONE);
		} else {
			// Place the close button just below the status bar
			int statusBarHeight = 0;
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = getResources().getDimensionPixelSize(resourceId);
				// The button sits 13dp above the bottom of the status bar; for example a 72px
				// status bar and a 39px conversion place it at y = 33.
				closeButton.setY(statusBarHeight - Dimensions.convertDpToPx(getApplicationContext(), 13));
			}
			closeButton.setOnClickListener(v -> onCloseClicked(v));
		}

		if (openURL != null) {
			if (openURL.getPath().equals("/subscribe")) {
				GateSliderActivity.Launch(this, "pushupsell", GateSliderActivity.getFallbackConfig(), GateSliderActivity.Usage.Push, () -> {
					AppActivity.onUpsellDone();
				});
			} else if (openURL.getPath().startsWith("/games/")) {
			  // "/games" is six characters, so "/games/abc" yields "/abc" and opens "/game/abc" on
			  // the site host.
			  PopoverBrowserActivity.Launch(this, Uri.parse("https://" + DranoZo.getAppSiteHost() + "/game" + openURL.getPath().substring(6)).toString());
      } else if (openURL.getPath().startsWith("/stories/")) {
        // "/stories" is eight characters, so "/stories/x" yields "/x" and opens "/story/x".
        PopoverBrowserActivity.Launch(this, Uri.parse("https://" + DranoZo.getAppSiteHost() + "/story" + openURL.getPath().substring(8)).toString());
      }
    }

	  setVisible(browsers[selectedItem]);

	  if (DranoZo.isMainApp()) {
      lockToPortraitIfSmallScreen(this);
    }
  }

	private boolean selectTab(MenuItem item) {
		DranoZo.events().track(item.getTitle() + " Viewed");
		// Relies on item ids equalling array indices in browsers.
		selectedItem = item.getItemId();
		setVisible(browsers[selectedItem]);
		return true;
	}

	private void setVisible(BrowserView browser) {
		// Reselecting the visible tab does nothing, so focus callbacks fire only on a real change.
		if (browser == visibleBrowser)
			return;
		// The new browser gains focus before the old one loses it and is hidden.
		browser.onFocus();
		if (visibleBrowser != null) {
			visibleBrowser.onLostFocus();
			visibleBrowser.setVisibility(View.GONE);
		}
		visibleBrowser = browser;
		visibleBrowser.setVisibility(View.VISIBLE);

		if (DranoZo.isMainApp()) {
			Window w = getWindow();
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// In the main app, purple tabs get a purple status bar with light icons, and other
			// tabs get a light bar with dark icons by setting SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.
			int statusBarStyleResID = browser.statusBarIsPurple ? R.color.statusbarpurple : R.color.statusbarlight;
			w.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), statusBarStyleResID));
			int flags = w.getDecorView().getSystemUiVisibility();
			flags = browser.statusBarIsPurple ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			w.getDecorView().setSystemUiVisibility(flags);
		}
	}

	private void onCloseClicked(View unused) {
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void enableImmersiveMode(Window window) {
		// Only the embedded, non-main app draws under the status bar; the main app keeps the
		// colors set in setVisible.
		if (!DranoZo.isMainApp()) {
			// On KitKat only, translucency comes from FLAG_TRANSLUCENT_STATUS; from Lollipop the
			// flag is cleared and a transparent status bar color is used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				WindowManager.LayoutParams winParams = window.getAttributes();
				winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
				window.setAttributes(winParams);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				WindowManager.LayoutParams winParams = window.getAttributes();
				winParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
				window.setAttributes(winParams);
				window.setStatusBarColor(Color.TRANSPARENT);
			}
		}
	}



  private BottomNavigationView bottomNavigationView;
  private ConstraintLayout container;
  private View closeButton;
  private BrowserView[] browsers;
  private int selectedItem;
  private Uri openURL = null;

	private MediaPlayer musicPlayer;
  private String currentView = "none";
	private BrowserView visibleBrowser = null;
    /**
     * Set in onCreate to the newest instance and starts out empty.
     */
    public static SoftReference<AppActivity> current = new SoftReference<AppActivity>(null);

	private static final Log log = new Log("app");

}
