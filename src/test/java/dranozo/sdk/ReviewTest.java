/*
 * Drives requestReviewIfRelevant through its limits by rewriting the stored keyNextReview time,
 * then checks that requestReview shows a dialog regardless. Each dialog is read back through
 * ShadowDialog.
 */
package dranozo.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dranozo.example.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    // The review dialog at most as its rules say; "Rate Us" opens the store page, next review in 15 days
    @Test
    public void reviewDialogRulesAndRateUs() {
        Host.boot();
        Activity game = Host.launch(Activity.class);
        DranoZo.setup(game, null);

        // The first request after setup shows the dialog and returns true.
        assertTrue(DranoZo.requestReviewIfRelevant());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse("not again within 5 days", DranoZo.requestReviewIfRelevant());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=dranozo.sdk", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        // keyNextReview holds a time in seconds; after Rate Us it must be 15 days (1,296,000 s)
        // from now, within 60 s.
        assertEquals(15 * 24 * 3600, Long.parseLong(GCState.get("keyNextReview", "0")) - System.currentTimeMillis() / 1000, 60);
        assertFalse(DranoZo.requestReviewIfRelevant());

        // Setting keyNextReview to 0 removes the wait, so each reset lets one more dialog through,
        // up to the count limit checked below.
        GCState.set("keyNextReview", "0");
        assertTrue(DranoZo.requestReviewIfRelevant());
        GCState.set("keyNextReview", "0");
        assertTrue(DranoZo.requestReviewIfRelevant());
        GCState.set("keyNextReview", "0");
        assertFalse("at most three times", DranoZo.requestReviewIfRelevant());
        int shown = ShadowDialog.getShownDialogs().size();
        // requestReview ignores that limit and shows one more dialog.
        DranoZo.requestReview();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
