/*
 * A row of single-character input boxes for a security code, inflated from a layout and kept in
 * order in mSecurityCodes. Each box shares one key listener and one touch listener, and has its
 * own EditTextWatcher. The watcher masks the typed character and moves focus to the next box. Once
 * the joined text fills every box, it notifies the registered listeners after 300 ms and then
 * clears the boxes without re-triggering the watchers. Each finished listener is removed after it
 * is notified once.
 */
package com.selrovik.wd2go.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditTextView extends LinearLayout {

    /**
     * The TAG of Log.
     */
    private static final String tag = Log.getTag(EditTextView.class);
    /**
     * 定义一个EditText[]对象。
     */
    private EditText[] mSecurityCodes;
    /**
     * The box the widget last moved to or the user touched. After init it is the last box, because
     * each EditTextWatcher constructor overwrites it and the boxes are built in order.
     */
    private EditText mCurrentSecurityCode;

    /**
     * 验证码的长度.
     */
    private int mSize = 4;

    /**
     * Listener for text field events.
     */

    private final List<EditTextViewListener> editTextViewListeners = new CopyOnWriteArrayList<EditTextViewListener>();

    /**
     * Maps each box to its own watcher, so initEditTextWatcherListener can detach that watcher
     * while clearing the box and attach the same instance again.
     */
    private final Map<EditText, EditTextWatcher> editTextViewWatcherListener = new ConcurrentHashMap<EditText, EditTextWatcher>();

    /**
     * Both constructors run init, which needs the inflated layout to contain boxes with ids
     * security_code_1 up to security_code_4.
     */
    public EditTextView(final Context context) {
        super(context);
        init(context);
    }

    public EditTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    /**
     * Clears every box while its watcher is detached, so the clearing fires neither
     * afterTextChanged nor the listeners' onTextChanged. Focus returns to the first box only when
     * the joined code was not full; for example, with "12" in four boxes the length is 2, so box 0
     * gets focus.
     */
    private void initEditTextWatcherListener() {
        int codeLen = getSecurityCode().length();
        if (codeLen != mSecurityCodes.length) {
            mSecurityCodes[0].requestFocus();
            mCurrentSecurityCode = mSecurityCodes[0];
        }
        for (int i = 0; i < mSecurityCodes.length; i++) {
            EditTextWatcher watcher = editTextViewWatcherListener.get(mSecurityCodes[i]);
            mSecurityCodes[i].removeTextChangedListener(watcher);
            mSecurityCodes[i].setText("");
            mSecurityCodes[i].addTextChangedListener(watcher);
        }
    }
    /**
     * 构造.
     */
    private void init(final Context context) {
        final LayoutInflater li = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //initializes this instance from an XML resource
        li.inflate(R.layout.edit_text_item, this, true);

        this.mSecurityCodes = new EditText[mSize];
        for (int i = 0; i < this.mSecurityCodes.length; i++) {
            final String resName = "security_code_" + (i + 1);
            // The id is resolved by name at runtime; if the layout has fewer boxes than mSize,
            // findViewById returns null and setTag throws.
            final int resId = getResources().getIdentifier(resName, "id",
                    getContext().getPackageName());
            this.mSecurityCodes[i] = (EditText) findViewById(resId);
            // The tag holds the box's index (security_code_1 gets 0), and every listener reads it
            // to find neighbouring boxes.
            this.mSecurityCodes[i].setTag(i);
        }
        // On Delete key down, this empties the box. Unless it is the first box, it also empties
        // the preceding box and moves focus there. Returning false leaves the key event
        // unconsumed.
        final OnKeyListener key = new OnKeyListener() {

            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                try {
                    final EditText et = (EditText) v;
                    // Tag minus one is the preceding box, so the first box gives -1, which the
                    // index >= 0 check excludes.
                    final int index = (Integer) et.getTag() - 1;
                    if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_DEL == keyCode) {
                        et.setText("");
                        if (et.getText().length() == 0 && index >= 0) {
                            mSecurityCodes[index].setText("");
                            mSecurityCodes[index].requestFocus();
                            mCurrentSecurityCode = mSecurityCodes[index];
                        }
                    }
                } catch (Exception e) {
                    Log.e(tag, e.getMessage(), e);
                }
                return false;
            }
        };
        // Touching a box makes it current and empties it; for any box but the first, focus is then
        // requested on the preceding box, and the event is not consumed.
        final OnTouchListener touchListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final EditText et = (EditText) v;
                mCurrentSecurityCode = et;
                final int index = (Integer) et.getTag() - 1;
                et.setText("");
                if (et.getText().length() == 0 && index >= 0) {
                    mSecurityCodes[index].requestFocus();
                }
                return false;
            }
        };
        // Each box gets a fresh watcher, stored in the map, while the key and touch listeners are
        // shared by all boxes.
        for (int i = 0; i < this.mSecurityCodes.length; i++) {
            EditTextWatcher watcher = new EditTextWatcher(mSecurityCodes[i]);
            this.mSecurityCodes[i].addTextChangedListener(watcher);
            editTextViewWatcherListener.put(mSecurityCodes[i], watcher);
            this.mSecurityCodes[i].setOnKeyListener(key);
            this.mSecurityCodes[i].setOnTouchListener(touchListener);
        }

    }
    /**
     * EditText文字改变处理类
     */
    private class EditTextWatcher implements TextWatcher {
        EditText currentEditText;
        /**
         * A no-arg Handler binds to the Looper of the thread that builds the view, so the delayed
         * runnables below run on that thread.
         */
        Handler handler = new Handler();
        EditTextWatcher(EditText editText) {
            currentEditText = editText;
            mCurrentSecurityCode = currentEditText;
        }
        /**
         * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
         */
        @Override
        public void onTextChanged(final CharSequence cs, final int arg1, final int arg2,
                final int arg3) {
            // Forwards every change in this box to all registered listeners, skipping null
            // entries.
            for (EditTextViewListener ls : editTextViewListeners) {
                if (ls != null) {
                    ls.onTextChanged(cs, arg1, arg2, arg3);
                }
            }
        }

        /**
         * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
         */
        @Override
        public void beforeTextChanged(final CharSequence cs, final int arg1, final int arg2,
                final int arg3) {
        }

        /**
         * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
         */
        @Override
        public void afterTextChanged(final Editable edit) {
            if (edit == null) {
                return;
            }
            try {
                final int inputLen = edit.length();
                final int length = mSecurityCodes.length;
                int index = (Integer) currentEditText.getTag();
                // Masks the box each time its text changes, which also undoes
                // reverseInputStyle(true) for this box.
                mSecurityCodes[index].setTransformationMethod(
                        PasswordTransformationMethod.getInstance());
                // A single character in any box but the last clears the next box and focuses it,
                // so the code fills left to right; typing in box 1 empties and focuses box 2.
                if (inputLen == 1 && index != length - 1) {
                    mSecurityCodes[index + 1].setText("");
                    mSecurityCodes[index + 1].requestFocus();
                    mCurrentSecurityCode = mSecurityCodes[index + 1];
                } else if (inputLen == 1 && index == length - 1) {
                    // In the last box, focus goes briefly to box 2 and straight back to box 3.
                    mSecurityCodes[index - 1].requestFocus();
                    mSecurityCodes[index].requestFocus();
                }
                // The check uses the joined length, so it triggers whenever the boxes together
                // hold four characters, for example one in each box.
                if (getSecurityCode().length() == length) {
                    // This is posted before the reset below with the same 300 ms delay, so it runs
                    // first and reads the full code before the boxes are cleared.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            fireFinished();
                        }
                    }, 300);
                }
                if (inputLen == 1 && index == length - 1) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            initEditTextWatcherListener();
                        }
                    }, 300);
                }
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            }
        }
    }
    /**
     * Sets all the inputs to the empty string.
     */
    public void setValueEmpty() {
        // Clearing with the watchers attached fires afterTextChanged with length 0, which neither
        // moves focus nor calls fireFinished.
        for (int i = 0; i < this.mSecurityCodes.length; i++) {
            this.mSecurityCodes[i].setText("");
        }
        mSecurityCodes[0].requestFocus();
        mCurrentSecurityCode = mSecurityCodes[0];
    }

    /**
     * Allow to reverse the style of the input fields, so the user can check the password.
     *
     * @param highlightActive the flag to check.
     */
    public void reverseInputStyle(final boolean highlightActive) {
        for (int i = 0; i < this.mSecurityCodes.length; i++) {
            if (highlightActive) {
                // A null transformation shows the characters as plain text; the else branch masks
                // them again.
                this.mSecurityCodes[i].setTransformationMethod(null);
            } else {
                this.mSecurityCodes[i].setTransformationMethod(new PasswordTransformationMethod());
            }
        }
    }

    /**
     * 填充内容.
     *
     * @param newText 新的内容
     */
    public void setContentText(final CharSequence newText) {
        // Boxes are chosen by position modulo mSize, so "123456" writes 1 to 4 and then overwrites
        // boxes 0 and 1 with 5 and 6. Each setText runs the box's watcher, which moves focus and
        // may schedule fireFinished.
        for (int i = 0; i < newText.length(); i++) {
            this.getEditText(i).setText(String.valueOf(newText.charAt(i)));
        }
        // Focus ends on box newText.length() modulo 4: box 2 after "12", box 0 after "1234".
        setFocus(newText.length());
    }

    /**
     * 得到内容.
     *
     * @return 字符串
     */
    public String getSecurityCode() {
        // Empty boxes add nothing, so the length counts typed characters, not boxes.
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.mSecurityCodes.length; i++) {
            sb.append(this.mSecurityCodes[i].getText().toString());
        }
        return sb.toString();
    }

    /**
     * 获取对应的EditText.
     *
     * @param postion inex of EditTextView
     * @return EditText对象
     */
    public EditText getEditText(final int postion) {
        // Wraps modulo mSize, so 5 returns box 1; a negative position gives a negative index and
        // throws.
        return this.mSecurityCodes[postion % mSize];
    }

    /**
     * 获取焦点.
     *
     * @param postion index
     */
    public void setFocus(final int postion) {
        this.mSecurityCodes[postion % mSize].requestFocus();
        mCurrentSecurityCode = this.mSecurityCodes[postion % mSize];
    }

    /**
     * Notifies listeners that the selection is finished.
     */

    private void fireFinished() {
        // The code is read once, so every listener receives the same string.
        final String sc = getSecurityCode();

        for (EditTextViewListener ls : editTextViewListeners) {
            if (ls == null) {
                continue;
            }
            // Each listener is notified once and then removed. The copy-on-write list iterates a
            // snapshot, so removing during the loop still reaches every listener present at the
            // start.
            ls.onFinished(EditTextView.this, sc);
            removeEditTextViewListener(ls);
        }
    }

    /**
     * Adds a listener to support callback actions when the user has finished the input.
     *
     * @param listener the finished listener
     */

    public void addEditTextViewListener(final EditTextViewListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice.
        editTextViewListeners.add(listener);
    }

    /**
     * Removes a previously added listener.
     *
     * @param listener the finished listener
     */

    public void removeEditTextViewListener(final EditTextViewListener listener) {
        editTextViewListeners.remove(listener);
    }

    /**
     * This listener is notified when the user enters the required characters, to finish the input
     * of password.
     *
     */
    public interface EditTextViewListener {
        /**
         * This method will be invoked when user enter 4 numbers.
         *
         * @param s the EditterView's text
         */
        void onFinished(final EditTextView editTextView, final String s);
        /**
         * This method will excute when mSecurityCode text changed.
         * @param cs charSequence
         * @param arg1 start
         * @param arg2 before
         * @param arg3 count
         */
        public void onTextChanged(final CharSequence cs, final int arg1, final int arg2,
                final int arg3);
    }
    /**
     * Reflects only the assignments this class makes, not every focus change.
     */
    public EditText getCurrentSecurityCode() {
        return mCurrentSecurityCode;
    }

}
