/*
 * An edit field for a code box that reports each backspace to a Callback instead of letting the
 * field handle it. It wraps the framework input connection so that soft keyboards which delete
 * text rather than sending key events produce the same DEL notification as hardware keys.
 */
package dranozo.sdk.ui.onboarding.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

public class CodeBoxEditText extends AppCompatEditText {

    public Callback callback;

    public CodeBoxEditText(Context context) {
        super(context);
    }
    public CodeBoxEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CodeBoxEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // Every input connection the keyboard receives is the wrapper, so both deletion paths
        // below are intercepted.
        return new DeleteKeyConnection(super.onCreateInputConnection(editorInfo), true);
    }

    public interface Callback {
        void deleteKeyPressed();
    }

    private class DeleteKeyConnection extends InputConnectionWrapper {
        public DeleteKeyConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // treat deleting a single character before the cursor as a DEL key press
            if (beforeLength == 1 && afterLength == 0) {
                // The down event goes through the overridden sendKeyEvent, which notifies the
                // callback and returns false, so the && stops there, the up event is never
                // dispatched, and this call returns false.
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // A DEL press is consumed here: the target connection never sees it, so the field's
            // own text is left unchanged and only the callback is told.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                if (callback != null) {
                    callback.deleteKeyPressed();
                }
                return false;
            }
            return super.sendKeyEvent(event);
        }
    }
}
