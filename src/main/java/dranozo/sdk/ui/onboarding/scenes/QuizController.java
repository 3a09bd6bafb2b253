/*
 * Runs a swipe-style onboarding quiz. A JSON quiz definition is read once per process into static
 * state, and its cards are shuffled and ordered by score. Each left or right choice reported by
 * the card stack adjusts game totals and the scores of matching cards, then the next card is
 * shown. onEnter hides and wires the views and schedules the start popup, which also shows the
 * first card; the start button then starts the stack. After more than three choices the continue
 * button appears, and either running out of cards or tapping continue fades the screen and hands
 * up to five top-scored games to the callback.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dranozo.sdk.GCConfig;
import dranozo.sdk.GCFileSystem;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.ui.onboarding.views.QuizStackView;
import dranozo.sdk.utilities.Log;
import dranozo.sdk.utilities.ObjectAnimatorSet;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kotlin.text.MatchGroup;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizController extends AbstractSceneController implements View.OnLayoutChangeListener, QuizStackView.IDelegate
{
    /**
     * One quiz card parsed from JSON. Every key is required, so a missing key or a wrong type is
     * rethrown from the constructor unchanged. score is the only field the quiz changes later;
     * because the cards live in the static setup, those changes stay on the same objects for later
     * runs in the process.
     */
    public static class Card
    {
        public String id;
        public String[] tags;
        public String[] labels;
        public int score;
        public String title;
        public String background;
        public String icon;
        public String video;
        public String left_title;
        public String left_emojii;
        /**
         * Parsed by getColor from a base-16 string, so "FF8800" becomes 16746496.
         */
        public int left_color;
        public String[] left_actions;
        public String right_title;
        public String right_emojii;
        public int right_color;
        public String[] right_actions;

        public Card(JSONObject json)
        {
            try
            {
                id = json.getString("id");
                tags = getStringArray(json, "tags");
                labels = getStringArray(json, "labels");
                score = json.getInt("score");
                title = json.getString("title");
                background = json.getString("background");
                icon = json.getString("icon");
                video = json.getString("video");
                left_title = json.getString("left_title");
                left_emojii = json.getString("left_emojii");
                left_color = getColor(json, "left_color");
                left_actions = getStringArray(json, "left_actions");
                right_title = json.getString("right_title");
                right_emojii = json.getString("right_emojii");
                right_color = getColor(json, "right_color");
                right_actions = getStringArray(json, "right_actions");
            }
            catch (Throwable e)
            {
                // sneakyThrow never returns. The throw in front of it only tells the compiler that
                // control ends here; the exception that actually propagates is the original one,
                // checked or not.
                throw sneakyThrow(e);
            }
        }
    }

    public static class QuizSetup
    {
        String name;
        Card[] cards;
        String[] fallbackGames;

        /**
         * Reads the whole stream as text, joining lines with newlines, then parses name,
         * fallback_games and each card in order. Any failure, including one bad card, is logged
         * and swallowed. Fields not yet reached stay null, and if a card fails, its slot and all
         * later slots in cards stay null.
         */
        public QuizSetup(InputStream is)
        {
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line).append("\n");
                }
                reader.close();

                JSONObject json = new JSONObject(sb.toString());

                name = json.getString("name");
                fallbackGames = getStringArray(json, "fallback_games");
                JSONArray jCards = json.getJSONArray("cards");
                cards = new Card[jCards.length()];
                for (int i = 0; i < cards.length; ++i)
                {
                    cards[i] = new Card(jCards.getJSONObject(i));
                }
            }
            catch (Exception e)
            {
                log.error("Failed to load quiz", e);
            }
        }
    }

    /**
     * Created by the first constructor and shared by all instances. A failed load still yields a
     * non-null object, so loading is not retried.
     */
    private static QuizSetup quizSetup;
    private static Log log = new Log("Onboarding.Quiz");
    /**
     * Cards not yet shown, in display order with the next card at index 0; nextCard moves the head
     * into usedCards.
     */
    private ArrayList<Card> unusedCards;
    private ArrayList<Card> usedCards;
    private TextView titleLabel1;
    private TextView titleLabel2;
    private View startPopup;
    private View startPopupDimLayer;
    /**
     * Becomes true once more than three choices have been made; continueTapped ignores taps until
     * then.
     */
    private boolean canContinue;
    private QuizStackView cardStack;
    private Button buttonContinue;
    private Button buttonRight;
    private ImageView buttonRightImage;
    private Button buttonLeft;
    private ImageView buttonLeftImage;
    private int choicesMade;
    private Callback callback;
    /**
     * Running total per game id from the chosen actions, created the first time a configured game
     * is mentioned; finishQuiz reads only totals above zero.
     */
    private HashMap<String,GameScore> gameScores;
    private View quizRoot;
    private View cardStackContainer;
    /**
     * Last sizes computed by OnLayoutChanged, so the layout update runs only when they change.
     */
    private int rootWidth;
    private int cardWidth;
    /**
     * Parses an action such as "+5 puzzle" into sign "+", amount "5" and target "puzzle". At least
     * one non-word character must separate the number from the target.
     */
    private Regex actionRegex = new Regex("(\\+|\\-)([0-9]+)\\W+(.+)");

    /**
     * easeIn overshoots before settling and is used for elements appearing; easeOut decelerates
     * and is used for elements leaving.
     */
    Interpolator easeIn = new OvershootInterpolator();
    Interpolator easeOut = new DecelerateInterpolator();

    public enum Side {left, right};

    public static class GameScore
    {
        public GCConfig.GamesConfig.GameConfig cfg;
        int score;

        public GameScore(GCConfig.GamesConfig.GameConfig cfg, int score)
        {
            this.cfg = cfg;
            this.score = score;
        }
    }

    public interface Callback
    {
        public void onResult(ArrayList<GameScore> scores);
    }

    /**
     * The value is read as base 16, so anything above 7FFFFFFF, such as FF000000, exceeds int
     * range and throws NumberFormatException.
     */
    private static int getColor(JSONObject json, String key)
    {
        try
        {
            String str = json.getString(key);
            return Integer.parseInt(str, 16);
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Copies a JSON array of strings into a Java array; a missing key or a non-array value is
     * rethrown as is.
     */
    private static String[] getStringArray(JSONObject json, String key)
    {
        try
        {
            JSONArray array = json.getJSONArray(key);
            int length = array.length();
            String[] rv = new String[length];
            for (int i = 0; i < length; ++i)
            {
                rv[i] = array.getString(i);
            }

            return rv;
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    /**
     * Loads the quiz definition only on first construction. Later controllers reuse it, together
     * with any card score changes made in earlier runs.
     */
    public QuizController(AbstractSceneActivity activity, ViewGroup parent)
    {
        super(activity, parent, R.layout.gc_onboarding_quiz, R.id.quiz);

        if (quizSetup == null)
        {
            quizSetup = new QuizSetup(GCFileSystem.open(activity, "Quiz/Quiz.config"));
        }
    }

    private void OnLayoutChanged()
    {
        // Both views are looked up in onEnter, so layout events that arrive before it are ignored.
        if (null == quizRoot || cardStackContainer == null)
        {
            return;
        }

        // Uses the shorter screen side, so a 1080x1920 display gives 1080 in either orientation.
        final int rw = Math.min(root.getResources().getDisplayMetrics().widthPixels, root.getResources().getDisplayMetrics().heightPixels);
        // Screen width capped by the container height: a 1080-pixel-wide screen with a
        // 900-pixel-tall container gives a card area 900 wide, no wider than it is tall.
        final int cw = Math.min(root.getResources().getDisplayMetrics().widthPixels, cardStackContainer.getHeight());

        // Setting new params causes another layout pass and another call. The cached values then
        // match, so this block is skipped and the loop ends.
        if (rw != rootWidth || cw != cardWidth)
        {
            rootWidth = rw;
            cardWidth = cw;

            // Sizes are cached before this check, so a zero measurement is not retried until a
            // later value differs.
            if (rw <= 0 || cw <= 0)
            {
                return;
            }

            if (rw != quizRoot.getWidth() || cw != cardStackContainer.getWidth())
            {
                // The casts require quizRoot to sit in a FrameLayout and the container to sit in a
                // LinearLayout; any other parent type throws ClassCastException.
                FrameLayout.LayoutParams base = (FrameLayout.LayoutParams)quizRoot.getLayoutParams();
                LinearLayout.LayoutParams overlay = (LinearLayout.LayoutParams)cardStackContainer.getLayoutParams();
                base.width = rw;
                overlay.width = cw;
                quizRoot.setLayoutParams(base);
                cardStackContainer.setLayoutParams(overlay);
            }
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        OnLayoutChanged();
    }

    public void go(Callback callback)
    {
        // Stored before go() because finishQuiz hands the results to it at the end.
        this.callback = callback;
        go();
    }

    @Override
    protected void onEnter()
    {
        // Fresh lists and totals on every entry; the static cards and their scores are not reset.
        canContinue = false;
        unusedCards = new ArrayList<>();
        usedCards = new ArrayList<>();
        gameScores = new HashMap<>();

        titleLabel1 = root.findViewById(R.id.titleLabel1);
        titleLabel2 = root.findViewById(R.id.titleLabel2);
        startPopup = root.findViewById(R.id.startPopup);
        startPopupDimLayer = root.findViewById(R.id.startPopupDimLayer);
        cardStack = root.findViewById(R.id.cardStack);
        buttonContinue = root.findViewById(R.id.buttonContinue);
        buttonRight = root.findViewById(R.id.buttonRight);
        buttonRightImage = root.findViewById(R.id.buttonRightImage);
        buttonLeft = root.findViewById(R.id.buttonLeft);
        buttonLeftImage = root.findViewById(R.id.buttonLeftImage);

        // Everything starts invisible, and the title labels and continue button also start at zero
        // scale, so later animations can fade and grow them in.
        buttonLeft.setAlpha(0);
        buttonLeftImage.setImageResource(R.drawable.quiz_no);
        buttonLeftImage.setAlpha(0);

        buttonRight.setAlpha(0);
        buttonRightImage.setImageResource(R.drawable.quiz_yes);
        buttonRightImage.setAlpha(0);

        buttonContinue.setAlpha(0);
        buttonContinue.setScaleX(0);
        buttonContinue.setScaleY(0);

        titleLabel1.setAlpha(0);
        titleLabel1.setScaleX(0);
        titleLabel1.setScaleY(0);

        titleLabel2.setAlpha(0);
        titleLabel2.setScaleX(0);
        titleLabel2.setScaleY(0);

        startPopup.setAlpha(0);

        // The stack reports each decision back through choiceMade.
        cardStack.delegate = this;

        root.findViewById(R.id.startButton).setOnClickListener(x -> handleStartTapped(x));
        buttonLeft.setOnClickListener(x -> handleLeftTapped(x));
        buttonRight.setOnClickListener(x -> handleRightTapped(x));
        buttonContinue.setOnClickListener(x -> handleContinueTapped(x));

        quizRoot = root.findViewById(R.id.quizRoot);
        cardStackContainer = root.findViewById(R.id.cardStackContainer);
        // Removed again in onExit, so a controller that has left the screen no longer resizes
        // views.
        root.addOnLayoutChangeListener(this);

        showAnimation();
    }

    @Override
    protected void onExit()
    {
        root.removeOnLayoutChangeListener(this);
        GCFileSystem.clearDrawables();
    }

    private void handleStartTapped(View view)
    {
        startButtonTapped();
    }

    private void handleRightTapped(View view)
    {
        rightAction();
    }

    private void handleLeftTapped(View view)
    {
        leftAction();
    }

    private void handleContinueTapped(View view)
    {
        continueTapped();
    }

    public void leftAction()
    {
        cardStack.action(Side.left);
    }

    public void rightAction()
    {
        cardStack.action(Side.right);
    }

    public void showAnimation()
    {
        // The deck is built before the popup because revealStartPopup calls nextCard, which takes
        // the first card from unusedCards.
        unusedCards = shuffleAndSort(quizSetup.cards);

        DranoZo.events().track("Quiz Started", "Quiz Name", quizSetup.name);

        root.postDelayed(() -> revealStartPopup(800), 10);
    }

    @Override
    public void choiceMade(final Card card, final Side side)
    {
        // Incremented first, so on the fourth choice both the variety check and the continue test
        // see 4.
        choicesMade++;

        for (String action : side == Side.left ? card.left_actions : card.right_actions)
        {
            // find scans from index 0 and takes the first match anywhere in the string; an action
            // with no match is skipped.
            MatchResult result = actionRegex.find(action, 0);
            if (result != null)
            {
                // getGroups includes the whole match at index 0, so indexes 1 to 3 hold sign,
                // amount and game id. With "-3 racing", the total for racing drops by 3.
                ArrayList<String> groups = new ArrayList<>();
                for (MatchGroup group : result.getGroups())
                {
                    groups.add(group.getValue());
                }
                String gameId = groups.get(3);
                int sign = groups.get(1).equals("-") ? -1 : 1;
                int amount = Integer.parseInt(groups.get(2));

                GCConfig.GamesConfig.GameConfig cfg = GCConfig.C.games.get(gameId);
                // Totals are kept only for ids in the game config, but card scores below are
                // adjusted for any id, so a tag that is not a game still reorders cards.
                if (cfg != null)
                {
                    GameScore gs = gameScores.get(gameId);
                    if (gs == null)
                    {
                        gs = new GameScore(cfg, 0);
                        gameScores.put(gameId, gs);
                    }
                    gs.score += sign * amount;
                }

                // update card scores
                for (int i = 0; i < unusedCards.size(); ++i)
                {
                    Card ucard = unusedCards.get(i);
                    // A card matches when its id or any of its tags equals the target, and each
                    // match gets the full signed amount.
                    if (ucard.id.equals(gameId) || contains(ucard.tags, gameId))
                    {
                        ucard.score += sign * amount;
                    }
                }
                // Shown cards are adjusted too, because finishQuiz scores them along with the
                // unused ones.
                for (int i = 0; i < usedCards.size(); ++i)
                {
                    Card ucard = usedCards.get(i);
                    if (ucard.id.equals(gameId) || contains(ucard.tags, gameId))
                    {
                        ucard.score += sign * amount;
                    }
                }
            }
        }

        // Reordering needs at least two cards; with fewer, nextCard below just shows the last card
        // or finishes.
        if (unusedCards.size() > 1)
        {
            // The head is taken out before sorting and put back afterwards, so the card already
            // lined up as next keeps its place while the rest follow the new scores.
            Card next = unusedCards.remove(0);

            // sort unused cards by score
            Collections.sort(unusedCards,
                    (a, b) -> compareCardScores(a, b));

            // throw some variety in there
            unusedCards.add(0, next);
            // On choices 3, 6, 9 and so on, a random card moves to second place. The random index
            // can be 0, in which case the head itself moves and the old second card becomes next.
            if (choicesMade % 3 == 0)
            {
                int randomIndex = (int)(Math.random() * unusedCards.size());
                Card moveMe = unusedCards.remove(randomIndex);
                unusedCards.add(1, moveMe);
            }
        }

        root.postDelayed(() -> trackResponse(card, side), 400);

        // nextCard shows the new head, or calls done when none remain, which ends the quiz even
        // without the continue button.
        nextCard();

        boolean hadCC = canContinue;
        // Becomes true after the fourth choice. Since choicesMade only grows, the flag flips from
        // false to true at most once per onEnter, so the fade-in runs at most once.
        canContinue = choicesMade > 3;
        if (hadCC != canContinue)
        {
            // animate continue btn
            ObjectAnimator vaSY = ObjectAnimator.ofFloat(buttonContinue, "scaleY", 1);
            ObjectAnimator vaSX = ObjectAnimator.ofFloat(buttonContinue, "scaleX", 1);
            ObjectAnimator vaA = ObjectAnimator.ofFloat(buttonContinue, "alpha", 1);

            new ObjectAnimatorSet("ContinueFadeIn", vaSY, vaSX, vaA)
                    .setInterpolator(easeIn).setDuration(600).start();
        }
    }

    private static void trackResponse(final Card card, final Side side)
    {
        DranoZo.events().track("Quiz Response",
                "Quiz Name", quizSetup.name,
                "Quiz Question", card.id,
                "Quiz Response", side == Side.left ? "Dislike" : "Like");
    }

    private static int compareCardScores(Card a, Card b)
    {
        // Higher scores sort first.
        return b.score - a.score;
    }

    public void startButtonTapped()
    {
        // The first card is already showing from revealStartPopup. Here the stack starts, and the
        // popup and dim layer fade to transparent over 800 ms.
        cardStack.startAnimation();

        ObjectAnimator va = ObjectAnimator.ofFloat(startPopupDimLayer, "alpha", 0);
        va.setDuration(800);
        va.start();

        va = ObjectAnimator.ofFloat(startPopup, "alpha", 0);
        va.setDuration(800);
        va.start();
    }

    private void revealStartPopup(long duration)
    {
        // Shows the first card behind the popup before fading it in; with an empty deck, nextCard
        // calls done at once.
        nextCard();

        startPopupDimLayer.setAlpha(0);
        startPopup.setAlpha(0);

        ObjectAnimator va = ObjectAnimator.ofFloat(startPopupDimLayer, "alpha", 1);
        va.setDuration(duration);
        va.start();

        va = ObjectAnimator.ofFloat(startPopup, "alpha", 1);
        va.setDuration(duration);
        va.start();
    }

    private void nextCard()
    {
        if (unusedCards.size() > 0)
        {
            // The head leaves unusedCards before showCard, so the stack receives the current card
            // plus the remaining queue.
            Card card = unusedCards.remove(0);
            usedCards.add(card);
            cardStack.showCard(card, unusedCards);

            root.postDelayed(() -> trackQuestionViewed(card), 500);

            buttonRight.setText(card.right_title);
            buttonLeft.setText(card.left_title);

            // flip title labels
            titleLabel1.setAlpha(1);
            // titleLabel1 is the label on screen and is snapped to full size at rest. titleLabel2
            // is parked hidden, 300 pixels up, with the new title.
            titleLabel1.setScaleX(1);
            titleLabel1.setScaleY(1);
            titleLabel1.setTranslationY(0);

            titleLabel2.setAlpha(0);
            titleLabel2.setScaleX(0);
            titleLabel2.setScaleY(0);
            titleLabel2.setTranslationY(-300);
            titleLabel2.setText(card.title);

            // animate title labels and buttons
            ObjectAnimator va1 = ObjectAnimator.ofFloat(buttonLeft, "alpha", 1);
            ObjectAnimator va2 = ObjectAnimator.ofFloat(buttonRight, "alpha", 1);
            ObjectAnimator va3 = ObjectAnimator.ofFloat(buttonLeftImage, "alpha", 1);
            ObjectAnimator va4 = ObjectAnimator.ofFloat(buttonRightImage, "alpha", 1);

            new ObjectAnimatorSet("NextCardButtons", va1,va2,va3,va4).setDuration(400).start();

            // The old title shrinks to 0.2 and slides 300 pixels up while fading out; the new one
            // drops into place with an overshoot.
            va1 = ObjectAnimator.ofFloat(titleLabel1, "alpha", 0);
            va2 = ObjectAnimator.ofFloat(titleLabel1, "scaleX", .2f);
            va3 = ObjectAnimator.ofFloat(titleLabel1, "scaleY", .2f);
            va4 = ObjectAnimator.ofFloat(titleLabel1, "translationY", -300);
            new ObjectAnimatorSet("NextCardTitle1", va1,va2,va3,va4).setInterpolator(easeOut).setDuration(600).start();

            va1 = ObjectAnimator.ofFloat(titleLabel2, "alpha", 1);
            va2 = ObjectAnimator.ofFloat(titleLabel2, "scaleX", 1);
            va3 = ObjectAnimator.ofFloat(titleLabel2, "scaleY", 1);
            va4 = ObjectAnimator.ofFloat(titleLabel2, "translationY", 0);
            new ObjectAnimatorSet("NextCardTitle2", va1,va2,va3,va4).setInterpolator(easeIn).setDuration(600).start();

            // The swap keeps titleLabel1 pointing at the visible label for the next call and for
            // done.
            TextView tmp = titleLabel1;
            titleLabel1 = titleLabel2;
            titleLabel2 = tmp;
        }
        else
        {
            done();
        }
    }

    private static void trackQuestionViewed(final Card card)
    {
        DranoZo.events().track("Quiz Question Viewed",
                "Quiz Name", quizSetup.name,
                "Quiz Question", card.id);
    }

    private ArrayList<Card> shuffleAndSort(Card[] unsorted)
    {
        // Random picks from a pool give a shuffled list. Collections.sort is stable, so sorting by
        // descending score keeps equal scores in random order: cards scoring 5, 5 and 2 always put
        // the 2 last, but the two 5s come in either order.
        ArrayList<Card> list = new ArrayList<>();
        ArrayList<Card> pool = new ArrayList<>(Arrays.asList(unsorted));

        while (pool.size() > 0)
        {
            list.add(pool.remove((int)((Math.random() * pool.size()))));
        }

        Collections.sort(list,
                (a, b) -> compareCardScoresDescending(a, b));

        return list;
    }

    private static int compareCardScoresDescending(Card a, Card b)
    {
        return b.score - a.score;
    }

    private void continueTapped()
    {
        // Taps before the fourth choice do nothing.
        if (canContinue)
        {
            done();
        }
    }

    private void done()
    {
        // The continue button is disabled before the 600 ms fade-out, and finishQuiz runs only
        // after the fade completes.
        buttonContinue.setEnabled(false);

        ObjectAnimator va1 = ObjectAnimator.ofFloat(cardStack, "alpha", 0);
        ObjectAnimator va2 = ObjectAnimator.ofFloat(buttonLeft, "alpha", 0);
        ObjectAnimator va3 = ObjectAnimator.ofFloat(buttonLeftImage, "alpha", 0);
        ObjectAnimator va4 = ObjectAnimator.ofFloat(buttonRight, "alpha", 0);
        ObjectAnimator va5 = ObjectAnimator.ofFloat(buttonRightImage, "alpha", 0);
        ObjectAnimator va6 = ObjectAnimator.ofFloat(buttonContinue, "alpha", 0);
        ObjectAnimator va7 = ObjectAnimator.ofFloat(titleLabel1, "alpha", 0);
        ObjectAnimator va8 = ObjectAnimator.ofFloat(titleLabel2, "alpha", 0);

        (new ObjectAnimatorSet("QuizFadeOut", va1, va2, va3, va4, va5, va6, va7, va8)).clearAnimations().setDuration(600).setInterpolator(easeOut)
                .startThen(() -> finishQuiz());
    }

    private void addScores(ArrayList<Card> cards, HashMap<String, Integer> scores)
    {
        for (Card c : cards)
        {
            // Keeps only positive card scores, keyed by the card id with "card-" removed, so
            // "card-chess" scoring 7 becomes chess mapped to 7. A later card with the same key
            // overwrites an earlier one.
            if (c.score > 0)
            {
                scores.put(c.id.replace("card-", ""), c.score);
            }
        }
    }

    private void finishQuiz()
    {
        cardStack.empty();

        HashMap<String, Integer> scores = new HashMap<>();
        addScores(usedCards, scores);
        // Unused cards go in after used ones, so on clashing keys their scores win.
        addScores(unusedCards, scores);

        for (GameScore gs : gameScores.values())
        {
            // Each game with a positive running total gets at least 1, without lowering a higher
            // card score: a total of 4 beside a card score of 7 stays 7, and with no card score it
            // becomes 1.
            if (gs.score > 0)
            {
                Integer score = scores.get(gs.cfg.id);
                scores.put(gs.cfg.id, Math.max(score == null ? 0 : score, 1));
            }
        }

        // Only when nothing scored above zero does every fallback game get 10.
        if (scores.size() == 0)
        {
            for (String fallback : quizSetup.fallbackGames)
            {
                scores.put(fallback, 10);
            }
        }

        ArrayList<GameScore> sorted = new ArrayList<>(scores.size());
        for (Map.Entry<String,Integer> entry : scores.entrySet())
        {
            // Ids missing from the game config are dropped, so the result can hold fewer entries
            // than scores.
            GCConfig.GamesConfig.GameConfig cfg = GCConfig.C.games.get(entry.getKey());
            if (cfg != null)
            {
                sorted.add(new GameScore(cfg, entry.getValue()));
            }
        }

        Collections.sort(sorted,
                (a, b) -> compareGameScores(a, b));

        // Keeps the five highest; seven games leave indexes 0 to 4.
        while (sorted.size() > 5)
        {
            sorted.remove(5);
        }

        callback.onResult(sorted);
    }

    private static int compareGameScores(GameScore a, GameScore b)
    {
        return b.score - a.score;
    }

    private <T> boolean contains(T[] a, T b)
    {
        // Linear search using equals; an empty array gives false.
        for (int i = 0; i < a.length; ++i)
        {
            if (a[i].equals(b))
            {
                return true;
            }
        }

        return false;
    }
}
