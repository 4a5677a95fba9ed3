/*
 * Builds ValidationEditText fields from attribute sets that give validationType and emptyAllowed,
 * puts each in a layout in a set-up activity, and checks what validateSubmit returns and what the
 * error text view shows. It covers email, Wi-Fi password and password fields, plus the eye toggle
 * that unmasks a password.
 */
package com.selrovik.ui.validationedittext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValidationEditTextTest {

    /**
     * emptyAllowed is passed as the string "true" or "false", as an XML layout would give it.
     */
    private ValidationEditText field(Activity activity, String type, boolean emptyAllowed) {
        return field(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.validationType, type)
                .addAttribute(R.attr.emptyAllowed, String.valueOf(emptyAllowed))
                .build());
    }

    /**
     * Wraps the field in a LinearLayout set as the activity's content, so views it adds, such as
     * the eye toggle, can be found through the activity. Idling the main looper then finishes
     * layout.
     */
    private ValidationEditText field(Activity activity, AttributeSet attrs) {
        LinearLayout root = new LinearLayout(activity);
        ValidationEditText editText = new ValidationEditText(activity, attrs);
        root.addView(editText);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return editText;
    }

    @Test
    public void emailFieldIsRequiredAndShowsTheErrorOnSubmit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ValidationEditText email = field(activity, "email", false);

        // With false, the check runs without showing anything: the empty required field fails, but
        // the error view stays INVISIBLE.
        assertFalse(email.validateSubmit(false));
        assertEquals(View.INVISIBLE, email.getErrorTextView().getVisibility());

        email.setText("someone@");
        // The no-argument form shows the error and sets its text.
        assertFalse(email.validateSubmit());
        assertEquals(View.VISIBLE, email.getErrorTextView().getVisibility());
        assertEquals(activity.getString(R.string.error_email_invalid), email.getErrorTextView().getText().toString());

        // On the same field, the text switches to the empty-field message, so it follows the
        // latest failure.
        email.setText("");
        email.validateSubmit();
        assertEquals(activity.getString(R.string.error_field_empty), email.getErrorTextView().getText().toString());

        email.setText("someone@example.com");
        assertTrue(email.validateSubmit());
        // A valid address hides the error view again.
        assertEquals(View.INVISIBLE, email.getErrorTextView().getVisibility());
    }

    @Test
    public void wifiPasswordMayBeEmptyWhenAllowed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ValidationEditText password = field(activity, "wifiPassword", true);
        // Empty text passes because emptyAllowed is true.
        assertTrue(password.validateSubmit(false));
        // Seven characters fail the minimum-length rule and eight pass, so eight is the least
        // accepted.
        password.setText("1234567");
        assertFalse(password.validateSubmit());
        assertEquals(activity.getString(R.string.vet_error_password_min_length),
                password.getErrorTextView().getText().toString());
        password.setText("12345678");
        assertTrue(password.validateSubmit());
    }

    @Test
    public void firstTapOnTheEyeShowsAMaskedPasswordPlain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ValidationEditText password = field(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.validationType, "password")
                .addAttribute(android.R.attr.inputType, "textPassword")
                .build());

        password.setText("secret");
        // The first tap on the eye sets HideReturnsTransformationMethod, which shows the text
        // plainly.
        activity.findViewById(R.id.eye_layout).performClick();
        assertSame(HideReturnsTransformationMethod.getInstance(), password.getTransformationMethod());
    }
}
