/*
 * Keeps a stack of pages, each a full-size child view of this layout. push adds a page on top and
 * slides it in from the right. pop slides the top page out and removes it once the animation ends.
 * Focus is tracked for the whole browser and passed to the page on top. A back button shows only
 * while more than one page is stacked. create inflates the layout and runs setup to wire that
 * button.
 */
package dranozo.sdk.ui.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import dranozo.sdk.R;

import java.util.Stack;

public class BrowserView extends ConstraintLayout {
    /**
     * The top of the stack is the visible page. Each page's view is added in push and removed only
     * after pop's slide-out animation ends.
     */
    private Stack<Page> stack = new Stack<>();
    /**
     * Whether the browser as a whole has focus; push and pop pass focus to pages only while this
     * is true.
     */
    private boolean hasFocus = false;
    private ImageButton backButton;

    public BrowserView(Context context) {
        super(context);
    }

    public BrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrowserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Clicks are ignored while one page remains, so the button never reaches the root page's own
     * back handling.
     */
    private void onBackButtonClicked(View view) {
        if (stack.size() > 1) {
            onBackPressed();
        }
    }

    public static BrowserView create(Activity activity) {
        // The cast needs the inflated layout's root to be a BrowserView, and setup needs its
        // back_button child.
        BrowserView result = (BrowserView) LayoutInflater.from(activity).inflate(R.layout.gc_browser, null);

        result.setup();

        return result;
    }

    /**
     * Slides the button to x=10 when there is a page to go back to, and to x=-100 (off the left
     * edge) otherwise. bringToFront keeps it above pages added after it.
     */
    private void updateBackButton() {
        backButton.bringToFront();
        backButton.animate()
                .translationX(stack.size() > 1 ? 10 : -100)
                .setDuration(500)
                .setInterpolator(new DecelerateInterpolator(4))
                .start();
    }

    /**
     * Returns whether the press was consumed. With one page, that page decides. With two or more,
     * the top is popped and true is returned. With none, pop returns false.
     */
    public boolean onBackPressed() {
        if (stack.size() == 1) {
            return this.stack.peek().onBackPressed();
        }

        return this.pop();
    }

    public void onFocus() {
        this.hasFocus = true;
        Page page = this.stack.peek();
        if (page != null) {
            page.onFocus();
        }
    }

    public void onLostFocus() {
        this.hasFocus = false;
        Page page = this.stack.peek();
        if (page != null) {
            page.onLostFocus();
        }
    }

    /**
     * The popped view stays attached during its 250 ms slide to the right edge, so it animates
     * over the page beneath it. The end listener then detaches it.
     */
    public boolean pop() {
        if (this.stack.size() > 1) {
            Page old = this.stack.pop();
            View view = (View)old;
            view.animate()
                    .translationX(this.getWidth())
                    .setDuration(250)
                    .setInterpolator(new DecelerateInterpolator(4))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            removeView(view);
                        }
                    })
                    .start();

            if (this.hasFocus) {
                // New view
                this.onFocus();
            }

            this.updateBackButton();

            return true;
        }

        return false;
    }

    /**
     * Earlier pages stay attached underneath. While unfocused, the page is added with no animation
     * and no focus calls, and it gets focus later through onFocus.
     */
    public void push(Page page) {
        Page previousPage = this.stack.empty() ? null : this.stack.peek();
        this.stack.push(page);

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        View webview = (View) page;
        this.addView(webview, params);

        if (this.hasFocus) {
            // Old view
            if (previousPage != null) {
                previousPage.onLostFocus();
            }

            // New view
            page.onFocus();

            webview.setTranslationX(this.getWidth());
            webview.animate()
                    .translationX(0)
                    .setDuration(250)
                    .setInterpolator(new DecelerateInterpolator(4))
                    .start();
        }

        this.updateBackButton();
    }

    public void refreshContent() {
        Page page = this.stack.peek();
        if (page != null) {
            page.refreshContent();
        }
    }

    public void setup() {

        this.backButton = this.findViewById(R.id.back_button);
        // The button starts shifted left past its own width, hidden until updateBackButton slides
        // it in.
        this.backButton.setTranslationX(- backButton.getWidth() - 100);

        this.backButton.setOnClickListener((View view) -> {
            onBackButtonClicked(view);
        });
    }

    public boolean statusBarIsPurple = false;

    /**
     * push and pop also cast each page to View, so implementations must be views as well.
     */
    public interface Page {
        Activity getActivity();
        boolean onBackPressed();
        void onFocus();
        void onLostFocus();
        void refreshContent();
        void reload();
    }
}
