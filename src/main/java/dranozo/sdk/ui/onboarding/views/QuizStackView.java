/*
 * Keeps a small deck of QuizPickCard views stacked on top of one another. In proxies, the last
 * card is the top, interactive one; new cards are added at the back in both the list and the child
 * order. showCard grows the deck, moves the cards into their slots, gives the top card the current
 * question and the card beneath it the next one. A dismissed card calls cardRemoved, which
 * forwards the choice to the delegate, so the delegate must be set before any card leaves.
 */
package dranozo.sdk.ui.onboarding.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import dranozo.sdk.R;
import dranozo.sdk.ui.onboarding.scenes.QuizController;

import java.util.ArrayList;

public class QuizStackView extends FrameLayout {
    /**
     * Index 0 is the back card and the last index is the top card, matching the child drawing
     * order.
     */
    private ArrayList<QuizPickCard> proxies = new ArrayList<>();

    public interface IDelegate {
        void choiceMade(QuizController.Card card, QuizController.Side side);
    }
    public IDelegate delegate;
    float lastWidth;
    float lastHeight;
    private boolean _initialized;
    public QuizStackView(Context context) {
        super(context);
        init();
    }

    public QuizStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QuizStackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

    }

    /**
     * scaleFactor is 0 for the top card and grows for cards behind it. With count 3, indexes 0, 1
     * and 2 get 2/3, 1/3 and 0. Back cards are pushed down by offY and shrunk by offX / lastWidth.
     * Before the first layout lastWidth is 0, so the scale stays 1.
     */
    private QuizPickCard.Frame getCardFrame(int index, int count)
    {
        float scaleFactor = (float)(count - (index + 1)) / count;
        float scale = 1.0f;
        float offX = scaleFactor * getResources().getDimensionPixelOffset(R.dimen.quizcard_offs_x);
        float offY = scaleFactor * getResources().getDimensionPixelOffset(R.dimen.quizcard_offs_y);
        if (lastWidth > 0)
            scale = 1 - offX / lastWidth;
        System.out.println("Card :" + index + " of " + count + " offset x:" + offX + " y:" + offY + " scaled:" + scale);
        return new QuizPickCard.Frame(0 , (int) offY, scale);
    }

    private void positionCards(boolean animated) {
        for (int i = 0; i < proxies.size(); i++) {
            QuizPickCard proxy = proxies.get(i);
            proxy.setFrame(getCardFrame(i, proxies.size()), animated);
        }
    }

    public void action(QuizController.Side side) {
        // Forwards the choice to the top card; nothing happens on an empty deck.
        if (proxies.size() > 0)
            proxies.get(proxies.size() - 1).action(side);
    }

    public void cardRemoved(QuizPickCard quizPickCard, QuizController.Side side) {
        proxies.remove(quizPickCard);
        // delegate is dereferenced without a null check.
        delegate.choiceMade(quizPickCard.card, side);
    }

    public void empty() {
        removeAllViews();
        proxies.clear();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The width is kept so later getCardFrame calls can compute scale.
        lastWidth = right - left;
        lastHeight = bottom - top;
        // On the first layout the width is finally known, so cards snap to their slots without
        // animation. Clipping is turned off on the whole parent chain so rotated and departing
        // cards can draw outside this view.
        if (!_initialized)
        {
            _initialized = true;
            positionCards(false);
            ViewParent nextParent = this;

            do {
                if (nextParent instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) nextParent;
                    parent.setClipChildren(false);
                    parent.setClipToOutline(false);
                    parent.setClipToPadding(false);
                }
                nextParent = nextParent.getParent();
            } while (nextParent != null);
        }
    }

    public void showCard(QuizController.Card card, ArrayList<QuizController.Card> upcomingCards) {
        // The deck holds the current card plus up to two upcoming ones: 5 upcoming gives 3, 1
        // gives 2, none gives 1. It is only grown here, and it shrinks as cards are dismissed.
        int maxProxies = Math.min(2, upcomingCards.size()) + 1;
        while (proxies.size() < maxProxies)
        {
            // Each new card starts at the frame of the back slot it is inserted into.
            QuizPickCard proxy = new QuizPickCard(getContext(), this, getCardFrame(maxProxies - proxies.size() - 1, maxProxies));
            proxies.add(0, proxy);
            addView(proxy, 0);
        }
        // Existing cards animate forward into their new slots.
        positionCards(true);
        QuizPickCard topCard = proxies.get(proxies.size() - 1);
        topCard.setCard(card, false);
        topCard.setActive(true);
        if (proxies.size() > 1)
        {
            // The card just beneath the top is preloaded with the next question.
            proxies.get(proxies.size() - 2).setCard(upcomingCards.get(0), true);
        }
    }

    public void startAnimation() {
        // Requires at least one card in the deck.
        proxies.get(proxies.size() - 1).shakeAnimationCard();
    }
}
