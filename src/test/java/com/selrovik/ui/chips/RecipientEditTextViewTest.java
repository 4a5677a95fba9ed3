/*
 * Drives the chip recipient field with typed text. A comma-ended address turns into a recipient
 * chip, while a case-different duplicate or a non-address is refused and reported to the error
 * listener. Deleting one character of a chip removes the whole chip. Each reported error is
 * appended to mErrors, in order, for the checks.
 */
package com.selrovik.ui.chips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.inputmethod.EditorInfo;

import com.selrovik.ui.chips.recipientchip.DrawableRecipientChip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecipientEditTextViewTest {
    private RecipientEditTextView mView;
    private final List<RecipientEditTextView.InputErrorType> mErrors = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new RecipientEditTextView(activity, null);
        activity.setContentView(mView);
        // The comma tokenizer is what ends an entry, so each comma-terminated address in the tests
        // becomes a chip.
        mView.setTokenizer(new RecipientEditTextView.CommaTokenizer());
        mView.setOnInputErrorListener(new RecipientEditTextView.OnInputErrorListener() {
            @Override
            public void onInputError(RecipientEditTextView.InputErrorType errorType) {
                mErrors.add(errorType);
            }
        });
    }

    @Test
    public void typedAddressBecomesAChipAndADuplicateIsRefused() {
        mView.append("ann@example.com,");
        DrawableRecipientChip[] chips = mView.getRecipients();
        assertEquals(1, chips.length);
        assertEquals("ann@example.com", chips[0].getValue().toString());

        // This differs from the existing chip only in case, yet it is still refused as a
        // duplicate.
        mView.append("Ann@example.com");
        // There is no trailing comma here, so it is the DONE editor action that tries to turn the
        // text into a chip.
        mView.onEditorAction(mView, EditorInfo.IME_ACTION_DONE, null);
        assertEquals(1, mView.getRecipients().length);
        assertEquals(RecipientEditTextView.InputErrorType.ALREADY_EXSIT, mErrors.get(0));
    }

    @Test
    public void addressThatIsNotAnEmailIsRefusedBeforeSending() {
        // Only the comma-ended first entry becomes a chip; the rest stays as text for
        // verifyBeforeSend to reject.
        mView.append("bob@example.org, not-an-address");
        assertEquals(false, mView.verifyBeforeSend());
        assertEquals(RecipientEditTextView.InputErrorType.FORMAT_NOT_MATCH, mErrors.get(0));
        assertEquals(1, mView.getRecipients().length);
    }

    @Test
    public void deletingPartOfAChipRemovesTheChip() {
        mView.append("ann@example.com,");
        mView.append("bob@example.com,");
        assertEquals(2, mView.getRecipients().length);
        // The span end of the second chip, so deleting the character just before it cuts into that
        // chip.
        int end = mView.getText().getSpanEnd(mView.getRecipients()[1]);
        mView.getText().delete(end - 1, end);
        assertEquals(1, mView.getRecipients().length);
        // Once the broken chip is gone, only a valid chip remains, so sending is allowed.
        assertTrue(mView.verifyBeforeSend());
    }
}
