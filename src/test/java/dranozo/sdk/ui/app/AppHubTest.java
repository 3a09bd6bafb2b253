/*
 * Tests the hub app's launch flow. A first AppActivity launch, with the app not yet initialised,
 * starts OnboardingActivity and builds no bottom navigation. After setAppInitialized(true), a
 * second launch builds four WebviewPage tabs and loads only the first. The views helper walks the
 * view tree and collects views of one type. The loaded helper idles the host, then reads each
 * WebView's last loaded URL to show which pages have actually loaded. The request helper fakes a
 * WebResourceRequest so the WebViewClient's error handling can be driven directly.
 */
package dranozo.sdk.ui.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import dranozo.example.Host;
import dranozo.sdk.DranoZo;
import dranozo.sdk.GCState;
import dranozo.sdk.R;
import dranozo.sdk.ui.browser.PopoverBrowserActivity;
import dranozo.sdk.ui.browser.WebviewPage;
import dranozo.sdk.ui.onboarding.OnboardingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The hub app: onboarding first, then the four tabs; More Games opens Games; a game deep link opens its popover
@RunWith(RobolectricTestRunner.class)
public class AppHubTest {
    /**
     * Base URL that every tab page and the deep-link popover are expected to load from.
     */
    private static final String SITE = "https://app.dranozo.test";

    @Test
    public void hubShowsOnboardingThenTabs() {
        // Frame callbacks are paused before the host boots, so the setting holds for every
        // activity in this test.
        ShadowChoreographer.setPaused(true);
        Host.boot();
        AppActivity first = Host.launch(AppActivity.class);
        assertTrue(DranoZo.isMainApp());
        assertTrue(Host.startNext() instanceof OnboardingActivity);
        assertNull(first.findViewById(R.id.bottom_navigation));
        // A non-empty user ID shows the SDK has registered; only then is the app marked
        // initialised for the second launch.
        assertTrue(Host.await(() -> !GCState.getUserID().isEmpty(), 30000));

        GCState.setAppInitialized(true);
        AppActivity hub = Host.launch(AppActivity.class);
        assertNull(Host.startNext());
        BottomNavigationView nav = hub.findViewById(R.id.bottom_navigation);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < nav.getMenu().size(); i++)
            titles.add(nav.getMenu().getItem(i).getTitle().toString());
        assertEquals(Arrays.asList("Games", "Stories", "Awards", "Profile"), titles);
        // All four pages have their URLs fixed in tab order, but only the Games WebView has
        // loaded, as the next assertion checks.
        assertEquals(Arrays.asList(SITE + "/games", SITE + "/stories", SITE + "/awards", SITE + "/profile"),
                views(hub.getWindow().getDecorView(), WebviewPage.class).stream().map(p -> p.url).collect(Collectors.toList()));
        assertEquals(Arrays.asList(SITE + "/games"), loaded(hub));
        // a failed image does not cover the page with the connection error; a failed page does
        WebviewPage page = views(hub.getWindow().getDecorView(), WebviewPage.class).get(0);
        WebView web = views(page, WebView.class).get(0);
        shadowOf(web).getWebViewClient().onReceivedError(web, request(false), null);
        assertEquals(View.GONE, page.findViewById(R.id.error).getVisibility());
        shadowOf(web).getWebViewClient().onReceivedError(web, request(true), null);
        assertEquals(View.VISIBLE, page.findViewById(R.id.error).getVisibility());
        // Item id 3 is Profile, whose page loads only now; the earlier Games load is kept, so both
        // URLs appear in view-tree order.
        nav.setSelectedItemId(3);
        assertEquals(Arrays.asList(SITE + "/games", SITE + "/profile"), loaded(hub));

        DranoZo.openMoreGames();
        Activity games = Host.startNext();
        assertEquals(Arrays.asList(SITE + "/games"), loaded(games));
        // More Games opens a separate hub activity whose navigation starts on item 0, and only its
        // Games page loads.
        assertEquals(0, ((BottomNavigationView) games.findViewById(R.id.bottom_navigation)).getSelectedItemId());

        // A deep link on another host with path /games/pocket-rpg is expected to open
        // /game/pocket-rpg on SITE, inside a popover browser.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class).setData(Uri.parse("https://hub.example/games/pocket-rpg"));
        Host.launch(AppActivity.class, link);
        Activity popover = Host.startNext();
        assertTrue(popover instanceof PopoverBrowserActivity);
        assertEquals(Arrays.asList(SITE + "/game/pocket-rpg"), loaded(popover));
    }

    /**
     * Implements the interface through a dynamic proxy: isForMainFrame answers mainFrame, and
     * every other method returns null, so it suits only code that reads isForMainFrame.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    /**
     * Idles first so that pending loads run. WebViews that never loaded report null and are
     * filtered out, so the list holds only loaded pages in tree order.
     */
    private static List<String> loaded(Activity a) {
        Host.idle();
        return views(a.getWindow().getDecorView(), WebView.class).stream().map(w -> shadowOf(w).getLastLoadedUrl())
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Depth-first and pre-order: v itself is checked before its children, so the results follow
     * the on-screen tree order that the URL assertions rely on.
     */
    private static <T> List<T> views(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(v))
            found.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                found.addAll(views(((ViewGroup) v).getChildAt(i), type));
        return found;
    }
}
