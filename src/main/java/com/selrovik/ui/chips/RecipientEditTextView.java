/*
 * Keeps each recipient as an ImageSpan chip laid over the text "address," followed by a space, so
 * the text and the spans must stay in step. Every change the view makes itself raises
 * mEditingChips so RecipientTextWatcher ignores it, while user edits that break a chip's text make
 * the watcher drop that chip. Text typed after the last span becomes chips through commitPending,
 * picked suggestions through onItemClick, and both go through addChip, which refuses duplicates.
 * Tapping a chip swaps in a redrawn selected span and opens a one-row popup; a second tap or the
 * Delete key removes it. On focus loss the chips after the first can be hidden behind a "+N" span
 * and are put back on focus.
 */
package com.selrovik.ui.chips;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.selrovik.ui.chips.recipientchip.DrawableRecipientChip;
import com.selrovik.ui.chips.recipientchip.VisibleRecipientChip;
import com.selrovik.wd2go.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * An email address field that turns each address, typed (ended by a comma, a semicolon, the
 * done key or focus loss) or picked from the suggestions, into a chip. Addresses that are not
 * email addresses, or are already there, are refused through the OnInputErrorListener.
 */
public class RecipientEditTextView extends MultiAutoCompleteTextView implements AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener {
    private static final String TAG = Log.getTag(RecipientEditTextView.class);
    /**
     * How long the delay-enable view stays disabled after the suggestion list closes.
     */
    private static final long DELAY_ENABLE_MS = 300;

    public enum InputErrorType {
        /**
         * ALREADY_EXSIT is reported by addChip for an address already present or invited;
         * FORMAT_NOT_MATCH by commitChip for text that fails Patterns.EMAIL_ADDRESS.
         */
        ALREADY_EXSIT, FORMAT_NOT_MATCH
    }

    public interface OnInputErrorListener {
        void onInputError(InputErrorType errorType);
    }

    /**
     * Addresses are separated by commas or semicolons.
     */
    public static class CommaTokenizer implements Tokenizer {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            // Walks back to just after the nearest separator, then skips leading spaces. For "a@b,
            // c" with the cursor at 6, the walk stops at 4 after the comma and the space skip
            // returns 5, the index of "c".
            while (i > 0 && text.charAt(i - 1) != ',' && text.charAt(i - 1) != ';') {
                i--;
            }
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }
            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            // Stops on the separator itself, so the token never includes it.
            while (i < text.length() && text.charAt(i) != ',' && text.charAt(i) != ';') {
                i++;
            }
            return i;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();
            // Trailing spaces are ignored when looking for a separator already there: "a@b; "
            // comes back unchanged, while "a@b" becomes "a@b, ".
            while (i > 0 && text.charAt(i - 1) == ' ') {
                i--;
            }
            if (i > 0 && (text.charAt(i - 1) == ',' || text.charAt(i - 1) == ';')) {
                return text;
            }
            return text + ", ";
        }
    }

    private final Drawable mChipBackground;
    private final Drawable mChipBackgroundPressed;
    private final Drawable mInvalidChipBackground;
    private final Drawable mChipDelete;
    private final int mChipHeight;
    private final int mChipPadding;
    private final float mChipFontSize;
    private final int mSelectColor;
    private final int mUnselectColor;
    /**
     * One of the two ImageSpan alignments, used for every chip and for the "+N" span.
     */
    private final int mImageSpanAlignment;
    private final boolean mDisableDelete;

    private DropdownChipLayouter mDropdownChipLayouter;
    private BaseRecipientAdapter mAdapter;
    private OnInputErrorListener mOnInputErrorListener;
    private View mAlterPopAnchorView;
    private Drawable mAlterBackground;
    private ListPopupWindow mAlternatesPopup;
    /**
     * Gets disabled for DELAY_ENABLE_MS each time the suggestion list is dismissed.
     */
    private View mDelayEnableView;
    private boolean mShrinkOnFocusLost;
    private boolean mFocusChangeDismissDropDown;
    private boolean mDismissOnItemSelected = true;
    /**
     * The chip currently shown as selected; it is a span replaced by replaceChip, so it must be
     * reset whenever that span leaves the text.
     */
    private DrawableRecipientChip mSelectedChip;
    /** While set, the text watcher leaves the text alone (the view is changing it itself). */
    private boolean mEditingChips;
    /** The chips hidden behind the "+N" span while shrunk, and that span. */
    private final List<DrawableRecipientChip> mHiddenChips = new ArrayList<DrawableRecipientChip>();
    /**
     * mHiddenRanges.get(i) holds the start and end that mHiddenChips.get(i) had when shrink hid
     * it; the two lists are filled and cleared together.
     */
    private final List<int[]> mHiddenRanges = new ArrayList<int[]>();
    private ImageSpan mMoreSpan;

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each attribute first comes from the layout, then from the RecipientEditTextView style,
        // and when both lack it from the built-in resource or colour given below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RecipientEditTextView, 0,
                R.style.RecipientEditTextView);
        mChipBackground = drawable(a, R.styleable.RecipientEditTextView_chipBackground, R.drawable.chip_background);
        mChipBackgroundPressed = drawable(a, R.styleable.RecipientEditTextView_chipBackgroundPressed,
                R.drawable.chip_background_selected);
        mInvalidChipBackground = drawable(a, R.styleable.RecipientEditTextView_invalidChipBackground,
                R.drawable.chip_background_invalid);
        mChipDelete = drawable(a, R.styleable.RecipientEditTextView_chipDelete, R.drawable.chip_delete);
        mChipHeight = a.getDimensionPixelSize(R.styleable.RecipientEditTextView_chipHeight,
                getResources().getDimensionPixelSize(R.dimen.chip_height));
        mChipPadding = a.getDimensionPixelSize(R.styleable.RecipientEditTextView_chipPadding,
                getResources().getDimensionPixelSize(R.dimen.chip_padding));
        mChipFontSize = a.getDimension(R.styleable.RecipientEditTextView_chipFontSize,
                getResources().getDimension(R.dimen.chip_text_size));
        mSelectColor = a.getColor(R.styleable.RecipientEditTextView_chipFontSelectColor, Color.WHITE);
        mUnselectColor = a.getColor(R.styleable.RecipientEditTextView_chipFontUnselectColor, Color.BLACK);
        // Attribute value 1 gives baseline alignment; any other value, or none, gives bottom
        // alignment.
        mImageSpanAlignment = a.getInt(R.styleable.RecipientEditTextView_imageSpanAlignment, 0) == 1
                ? ImageSpan.ALIGN_BASELINE : ImageSpan.ALIGN_BOTTOM;
        mDisableDelete = a.getBoolean(R.styleable.RecipientEditTextView_disableDelete, false);
        // The TypedArray is recycled only after every read above, as it cannot be read once
        // recycled.
        a.recycle();

        setOnItemClickListener(this);
        setOnEditorActionListener(this);
        addTextChangedListener(new RecipientTextWatcher());
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // A tap that closes the list must not also reach the delay-enable view.
                final View view = mDelayEnableView;
                // The view is captured in a final local, so a later setDelayEnableView does not
                // stop this one from being enabled again.
                if (view != null) {
                    view.setEnabled(false);
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setEnabled(true);
                        }
                    }, DELAY_ENABLE_MS);
                }
            }
        });
    }

    private Drawable drawable(TypedArray a, int index, int defResId) {
        Drawable d = a.getDrawable(index);
        // Falls back to the built-in drawable when the attribute is absent from both the layout
        // and the style.
        return d != null ? d : getResources().getDrawable(defResId);
    }

    public void setDropdownChipLayouter(DropdownChipLayouter dropdownChipLayouter) {
        mDropdownChipLayouter = dropdownChipLayouter;
        // Passing the layouter on here and in setAdapter makes it reach the adapter whichever of
        // the two is called first.
        if (mAdapter != null) {
            mAdapter.setDropdownChipLayouter(dropdownChipLayouter);
        }
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        // Only a BaseRecipientAdapter is kept; with any other adapter onItemClick makes no chips
        // and the duplicate check does not consult an invited list.
        if (adapter instanceof BaseRecipientAdapter) {
            mAdapter = (BaseRecipientAdapter) adapter;
            if (mDropdownChipLayouter != null) {
                mAdapter.setDropdownChipLayouter(mDropdownChipLayouter);
            }
        }
    }

    public void setOnInputErrorListener(OnInputErrorListener listener) {
        mOnInputErrorListener = listener;
    }

    /** The view the popup of a selected chip shows under. */
    public void setAlterPopAnchorView(View anchor) {
        mAlterPopAnchorView = anchor;
    }

    public void setAlterBackground(Drawable background) {
        mAlterBackground = background;
    }

    /** True shows only the first chip and "+N" while the field has no focus. */
    public void setOnFocusListShrinkRecipients(boolean shrink) {
        mShrinkOnFocusLost = shrink;
    }

    public void setFocusChangeDismissDropDown(boolean dismiss) {
        mFocusChangeDismissDropDown = dismiss;
    }

    public void dismissDropDownOnItemSelected(boolean dismiss) {
        mDismissOnItemSelected = dismiss;
    }

    /** A view that is disabled for a moment whenever the suggestion list closes. */
    public void setDelayEnableView(View view) {
        mDelayEnableView = view;
    }

    /**
     * The list that shows the suggestions.
     */
    public ListPopupWindow getPopupWindow() {
        try {
            // Reads the framework popup from AutoCompleteTextView's private mPopup field by
            // reflection. If that fails, a new ListPopupWindow is returned, which is not the one
            // that shows the suggestions.
            Field field = android.widget.AutoCompleteTextView.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            return (ListPopupWindow) field.get(this);
        } catch (Exception e) {
            Log.w(TAG, "No access to the suggestion list", e);
            return new ListPopupWindow(getContext());
        }
    }

    /**
     * Shows every contact that is not already a chip.
     */
    public void showAllContacts() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof Filterable) {
            ((Filterable) adapter).getFilter().filter("", new android.widget.Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    if (count > 0 && getWindowToken() != null) {
                        showDropDown();
                    }
                }
            });
        }
    }

    /**
     * Turns the text typed after the last chip into a chip; true when the field then holds at
     * least one chip and no refused text.
     */
    public boolean verifyBeforeSend() {
        // commitPending runs first, so a refused pending address makes this false even when chips
        // exist; the count includes chips hidden by shrink.
        return commitPending() && getRecipients().length > 0;
    }

    public DrawableRecipientChip[] getRecipients() {
        return getSortedRecipients();
    }

    /**
     * The chips in the order they stand in the text, hidden ones included.
     */
    public DrawableRecipientChip[] getSortedRecipients() {
        final Spannable text = getText();
        // The spans are sorted by where they start, as getSpans does not order them by position;
        // hidden chips follow, in the order shrink stored them, which is their text order.
        DrawableRecipientChip[] visible = text.getSpans(0, text.length(), DrawableRecipientChip.class);
        Arrays.sort(visible, new Comparator<DrawableRecipientChip>() {
            @Override
            public int compare(DrawableRecipientChip a, DrawableRecipientChip b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        List<DrawableRecipientChip> all = new ArrayList<DrawableRecipientChip>(Arrays.asList(visible));
        all.addAll(mHiddenChips);
        return all.toArray(new DrawableRecipientChip[all.size()]);
    }

    /**
     * Moves the focus to the next field; false when there is none.
     */
    protected boolean focusNextEditor() {
        // Looks for the next focusable view below this one; false also when that view refuses the
        // focus.
        View next = focusSearch(View.FOCUS_DOWN);
        return next != null && next.requestFocus();
    }

    @Override
    public boolean onEditorAction(TextView view, int action, KeyEvent event) {
        // Each press does one step and consumes the action: commit pending text, else unselect the
        // chip, else move focus. With text typed, a first Done commits it and a second moves on.
        if (action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_NEXT) {
            // getPendingText ignores separators and whitespace, so leftover ", " does not count as
            // pending.
            if (getPendingText().length() > 0) {
                commitPending();
                return true;
            }
            if (mSelectedChip != null) {
                clearSelectedChip();
                return true;
            }
            return focusNextEditor();
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A plain Enter key, as from a hardware keyboard, is handled like the Done action.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.hasNoModifiers()) {
            return onEditorAction(this, EditorInfo.IME_ACTION_DONE, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a chip selected, Delete removes the whole chip instead of one character.
        if (keyCode == KeyEvent.KEYCODE_DEL && mSelectedChip != null) {
            removeChip(mSelectedChip);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The suggestions replace the typed text through onItemClick, not as plain text. */
    @Override
    protected void replaceText(CharSequence text) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores clicks when there is no BaseRecipientAdapter or the position is outside the
        // published entries.
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        RecipientEntry entry = mAdapter.getItem(position);
        // The chip replaces everything from the end of the last span to the end of the text, which
        // is the text typed to search.
        int start = getPendingStart();
        // When the list should stay open, showDropDown is posted to run after the current text
        // change has been handled.
        if (addChip(start, getText().length(), entry) && !mDismissOnItemSelected) {
            post(new Runnable() {
                @Override
                public void run() {
                    showDropDown();
                }
            });
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Puts back the chips hidden by shrink as soon as the field gets focus.
        if (focused) {
            expand();
        } else {
            // Pending text is committed before shrink, so a chip made from it is counted and
            // hidden too.
            commitPending();
            clearSelectedChip();
            if (mFocusChangeDismissDropDown) {
                dismissDropDown();
            }
            if (mShrinkOnFocusLost) {
                shrink();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base class handles the touch first, so cursor placement and the keyboard behave as
        // usual.
        boolean handled = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && isFocused()) {
            // The tapped text offset decides: no chip unselects, the selected chip is removed (or
            // only unselected when deletion is disabled), another chip becomes selected.
            DrawableRecipientChip chip = findChip(getOffsetForPosition(event.getX(), event.getY()));
            if (chip == null) {
                clearSelectedChip();
            } else if (chip == mSelectedChip) {
                if (mDisableDelete) {
                    clearSelectedChip();
                } else {
                    removeChip(chip);
                }
                return true;
            } else {
                selectChip(chip);
                return true;
            }
        }
        return handled;
    }

    private DrawableRecipientChip findChip(int offset) {
        Spannable text = getText();
        for (DrawableRecipientChip chip : text.getSpans(0, text.length(), DrawableRecipientChip.class)) {
            // Both ends are inclusive, so a tap at the offset just after a chip's comma still hits
            // that chip.
            if (offset >= text.getSpanStart(chip) && offset <= text.getSpanEnd(chip)) {
                return chip;
            }
        }
        return null;
    }

    /** Where the text after the chips starts. */
    private int getPendingStart() {
        Spannable text = getText();
        int start = 0;
        // Every ImageSpan counts, the "+N" span too, so while shrunk the pending text starts at
        // the end of the text and is empty.
        for (Object span : text.getSpans(0, text.length(), ImageSpan.class)) {
            start = Math.max(start, text.getSpanEnd(span));
        }
        return start;
    }

    private String getPendingText() {
        // Separators and whitespace are removed: "  a@b, " after the chips gives "a@b".
        return getText().subSequence(getPendingStart(), getText().length()).toString().replaceAll("[,;\\s]", "");
    }

    /**
     * Turns each address typed after the chips (separated by commas or semicolons) into a chip,
     * stopping at the first one refused; true when none was.
     */
    private boolean commitPending() {
        // Each pass handles the first token after the chips; committing or deleting moves the
        // pending start forward, so the loop ends.
        while (true) {
            Editable text = getText();
            int start = getPendingStart();
            String rest = text.subSequence(start, text.length()).toString();
            int separator = -1;
            for (int i = 0; i < rest.length() && separator < 0; i++) {
                if (rest.charAt(i) == ',' || rest.charAt(i) == ';') {
                    separator = i;
                }
            }
            String token = (separator < 0 ? rest : rest.substring(0, separator)).trim();
            int end = separator < 0 ? text.length() : start + separator + 1;
            if (token.length() > 0) {
                // The refused token and anything after it stay as typed, so the user can correct
                // them.
                if (!commitChip(start, end, token)) {
                    return false;
                }
            } else if (separator < 0) {
                return true;
            } else {
                // A separator with nothing before it, as in ",,", is deleted and the loop goes on.
                mEditingChips = true;
                try {
                    text.delete(start, end);
                } finally {
                    mEditingChips = false;
                }
            }
        }
    }

    private boolean commitChip(int start, int end, String address) {
        // Whole-string match, so text with spaces or a second '@' inside is refused.
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            reportError(InputErrorType.FORMAT_NOT_MATCH);
            return false;
        }
        return addChip(start, end, RecipientEntry.constructFakeEntry(address, true));
    }

    private boolean alreadyExists(String address) {
        // Compared without case against every chip, hidden ones included, then against the invited
        // people.
        for (DrawableRecipientChip chip : getRecipients()) {
            if (address.equalsIgnoreCase(chip.getValue().toString())) {
                return true;
            }
        }
        return mAdapter != null && mAdapter.isExistChip(address);
    }

    private void reportError(InputErrorType type) {
        if (mOnInputErrorListener != null) {
            mOnInputErrorListener.onInputError(type);
        }
    }

    /**
     * Replaces start..end with the chip of the entry; false (and the error reported) when the
     * address is already there.
     */
    private boolean addChip(int start, int end, RecipientEntry entry) {
        String address = entry.getDestination();
        if (alreadyExists(address)) {
            reportError(InputErrorType.ALREADY_EXSIT);
            return false;
        }
        // The span covers the address and comma; the space added after it stays plain text. For
        // "a@b" the span covers 0..4 and the text gains "a@b, ".
        String chipText = address + ",";
        VisibleRecipientChip chip = new VisibleRecipientChip(createChipDrawable(entry, false), entry,
                mImageSpanAlignment);
        chip.setOriginalText(chipText);
        Editable text = getText();
        mEditingChips = true;
        try {
            text.replace(start, end, chipText + " ");
            // EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the chip out of the span.
            text.setSpan(chip, start, start + chipText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } finally {
            mEditingChips = false;
        }
        // Moves the cursor to the end so typing continues after the new chip.
        setSelection(text.length());
        return true;
    }

    private void removeChip(DrawableRecipientChip chip) {
        Editable text = getText();
        int start = text.getSpanStart(chip);
        int end = text.getSpanEnd(chip);
        // Clears the selection before the span goes, so no popup remains for a removed chip.
        if (chip == mSelectedChip) {
            mSelectedChip = null;
            dismissAlternates();
        }
        // A negative start means the span is not in the text, as for a chip hidden by shrink, and
        // nothing is deleted.
        if (start < 0) {
            return;
        }
        mEditingChips = true;
        try {
            text.removeSpan(chip);
            // Also removes the space addChip put after the chip.
            if (end < text.length() && text.charAt(end) == ' ') {
                end++;
            }
            text.delete(start, end);
        } finally {
            mEditingChips = false;
        }
    }

    private void selectChip(DrawableRecipientChip chip) {
        clearSelectedChip();
        // replaceChip returns a new span, so the selection must hold that one and not the tapped
        // one.
        mSelectedChip = replaceChip(chip, true);
        showAlternates(mSelectedChip);
    }

    private void clearSelectedChip() {
        if (mSelectedChip != null) {
            replaceChip(mSelectedChip, false);
            mSelectedChip = null;
        }
        dismissAlternates();
    }

    /** Chips are images, so a chip is redrawn by putting a new one in its place. */
    private DrawableRecipientChip replaceChip(DrawableRecipientChip chip, boolean selected) {
        Editable text = getText();
        int start = text.getSpanStart(chip);
        int end = text.getSpanEnd(chip);
        // A span not in the text is returned as it is, without a new drawable.
        if (start < 0) {
            return chip;
        }
        VisibleRecipientChip replacement = new VisibleRecipientChip(createChipDrawable(chip.getEntry(), selected),
                chip.getEntry(), mImageSpanAlignment);
        // The original text is copied so the text watcher still finds the chip's text intact.
        replacement.setOriginalText(chip.getOriginalText().toString());
        replacement.setSelected(selected);
        mEditingChips = true;
        try {
            text.removeSpan(chip);
            text.setSpan(replacement, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } finally {
            mEditingChips = false;
        }
        return replacement;
    }

    /**
     * A popup with the selected chip's name and address.
     */
    private void showAlternates(final DrawableRecipientChip chip) {
        // A popup cannot be shown without a window token, so nothing opens while the view is
        // detached.
        if (getWindowToken() == null) {
            return;
        }
        final DropdownChipLayouter layouter = mDropdownChipLayouter != null ? mDropdownChipLayouter
                : new DropdownChipLayouter(LayoutInflater.from(getContext()), getContext());
        mAlternatesPopup = new ListPopupWindow(getContext());
        mAlternatesPopup.setAnchorView(mAlterPopAnchorView != null ? mAlterPopAnchorView : this);
        if (mAlterBackground != null) {
            mAlternatesPopup.setBackgroundDrawable(mAlterBackground);
        }
        mAlternatesPopup.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Only the selected chip's own entry is listed.
                return 1;
            }

            @Override
            public Object getItem(int position) {
                return chip.getEntry();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return layouter.bindView(convertView, parent, chip.getEntry(), position, 0);
            }
        });
        mAlternatesPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row only unselects the chip, which also closes this popup.
                clearSelectedChip();
            }
        });
        mAlternatesPopup.show();
    }

    private void dismissAlternates() {
        if (mAlternatesPopup != null) {
            mAlternatesPopup.dismiss();
            mAlternatesPopup = null;
        }
    }

    /** Hides the chips after the first one behind a "+N" image. */
    private void shrink() {
        Editable text = getText();
        DrawableRecipientChip[] chips = getSortedRecipients();
        // Nothing to do when already shrunk, or with fewer than two chips, where "+N" would hide
        // nothing.
        if (mMoreSpan != null || chips.length < 2) {
            return;
        }
        // The "+N" span covers from the end of the first chip to the end of the text, hiding the
        // other chips and any typed text. With four chips, three are hidden and the count passed
        // to more_string is "3".
        int moreStart = text.getSpanEnd(chips[0]);
        mEditingChips = true;
        try {
            for (int i = 1; i < chips.length; i++) {
                // The range is read before removeSpan, after which the span has no position.
                mHiddenRanges.add(new int[]{text.getSpanStart(chips[i]), text.getSpanEnd(chips[i])});
                mHiddenChips.add(chips[i]);
                text.removeSpan(chips[i]);
            }
            TextView moreView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.more_item, null);
            String more = getResources().getString(R.string.more_string, String.valueOf(chips.length - 1));
            TextPaint paint = new TextPaint(getPaint());
            paint.setTextSize(moreView.getTextSize());
            paint.setColor(moreView.getCurrentTextColor());
            int width = (int) Math.ceil(paint.measureText(more)) + mChipPadding * 2;
            // At least 1 pixel wide, as Bitmap.createBitmap rejects a zero width.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), mChipHeight, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawText(more, mChipPadding, baseline(paint), paint);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            mMoreSpan = new ImageSpan(drawable, mImageSpanAlignment);
            text.setSpan(mMoreSpan, moreStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } finally {
            mEditingChips = false;
        }
    }

    /**
     * Puts each hidden chip back at the range shrink recorded, then empties both lists.
     */
    private void expand() {
        if (mMoreSpan == null) {
            return;
        }
        Editable text = getText();
        mEditingChips = true;
        try {
            text.removeSpan(mMoreSpan);
            mMoreSpan = null;
            for (int i = 0; i < mHiddenChips.size(); i++) {
                int[] range = mHiddenRanges.get(i);
                text.setSpan(mHiddenChips.get(i), range[0], range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mHiddenChips.clear();
            mHiddenRanges.clear();
        } finally {
            mEditingChips = false;
        }
    }

    private float baseline(TextPaint paint) {
        // Centres the text vertically: descent is positive and ascent negative, so for a 32-pixel
        // chip with ascent -12 and descent 4 the baseline is 16 - (-4) = 20.
        return mChipHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
    }

    /**
     * The chip image: its background (pressed when selected, invalid for a refused address), the
     * display name cut to the field's width, and the delete icon when selected.
     */
    private Drawable createChipDrawable(RecipientEntry entry, boolean selected) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(mChipFontSize);
        paint.setColor(selected ? mSelectColor : mUnselectColor);
        // Room for a square delete icon, as wide as the chip is high, only on a selected chip
        // whose deletion is allowed.
        int iconWidth = selected && !mDisableDelete ? mChipHeight : 0;
        int available = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Before layout the view has no width, so the screen width is used instead.
        if (available <= 0) {
            available = getResources().getDisplayMetrics().widthPixels;
        }
        CharSequence name = TextUtils.ellipsize(entry.getDisplayName(), paint,
                Math.max(1, available - iconWidth - mChipPadding * 2), TextUtils.TruncateAt.END);
        // For a 100-pixel name, padding 8 and a 32-pixel icon, the chip is 100 + 16 + 32 = 148
        // pixels wide.
        int width = (int) Math.ceil(paint.measureText(name, 0, name.length())) + mChipPadding * 2 + iconWidth;
        Bitmap bitmap = Bitmap.createBitmap(width, mChipHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Selected chips use the pressed background; otherwise an entry that is not valid gets the
        // invalid one.
        Drawable background = selected ? mChipBackgroundPressed
                : entry.isValid() ? mChipBackground : mInvalidChipBackground;
        background.setBounds(0, 0, width, mChipHeight);
        background.draw(canvas);
        canvas.drawText(name, 0, name.length(), mChipPadding, baseline(paint), paint);
        if (iconWidth > 0) {
            mChipDelete.setBounds(width - iconWidth, 0, width, mChipHeight);
            mChipDelete.draw(canvas);
        }
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setBounds(0, 0, width, mChipHeight);
        return drawable;
    }

    /**
     * Commits the typed address when a separator is typed after it, and drops a chip whose text
     * has been partly deleted.
     */
    private class RecipientTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Changes made by the view itself are skipped, which also keeps commitPending below
            // from running again inside itself.
            if (mEditingChips) {
                return;
            }
            for (DrawableRecipientChip chip : s.getSpans(0, s.length(), DrawableRecipientChip.class)) {
                int start = s.getSpanStart(chip);
                int end = s.getSpanEnd(chip);
                // A deletion inside a chip shrinks its span, so the text no longer equals the
                // original: backspacing the comma of "a@b," leaves "a@b", and that rest is deleted
                // with the span.
                if (!s.subSequence(start, end).toString().equals(String.valueOf(chip.getOriginalText()))) {
                    mEditingChips = true;
                    try {
                        s.removeSpan(chip);
                        s.delete(start, end);
                    } finally {
                        mEditingChips = false;
                    }
                    // A dropped selected chip must also clear the selection and close its popup.
                    if (chip == mSelectedChip) {
                        mSelectedChip = null;
                        dismissAlternates();
                    }
                }
            }
            int length = s.length();
            // Only a separator typed at the end of the text commits; one typed in the middle of
            // the text does not.
            if (length > 0 && getSelectionEnd() == length) {
                char last = s.charAt(length - 1);
                if (last == ',' || last == ';') {
                    commitPending();
                }
            }
        }
    }
}
