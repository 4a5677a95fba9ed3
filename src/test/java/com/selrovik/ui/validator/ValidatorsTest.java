/*
 * Unit checks of the composable validators on plain EditText views. AndValidator reports its first
 * failing child, and OrValidator passes when any child passes but otherwise reports its last
 * child's message. enqueue adds validators after those given to the constructor. WifiSsidValidator
 * gives each of its rules, such as leading space, characters and length, its own message.
 */
package com.selrovik.ui.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValidatorsTest {

    /**
     * An EditText on the application context; validators read its text, so no layout is needed.
     */
    private EditText text(String value) {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setText(value);
        return editText;
    }

    @Test
    public void andReportsTheFirstFailingChild() {
        AndValidator and = new AndValidator(new EmptyValidator("empty"), new RegexpValidator("digits", "\\d+"));
        assertFalse(and.validateSubmit(text("")));
        // EmptyValidator fails first, so its message wins even though the regex would fail too.
        assertEquals("empty", and.getErrorMessage());
        assertFalse(and.validateSubmit(text("ab")));
        assertEquals("digits", and.getErrorMessage());
        assertTrue(and.validateSubmit(text("12")));
        // After a pass the message is cleared to null instead of keeping the last failure's
        // message.
        assertNull(and.getErrorMessage());
    }

    @Test
    public void orPassesOnAnyChildAndElseReportsTheLast() {
        OrValidator or = new OrValidator("none", new RegexpValidator("digits", "\\d+"),
                new RegexpValidator("letters", "[a-z]+"));
        // "abc" matches the letters child, although it fails the digits one.
        assertTrue(or.validateSubmit(text("abc")));
        // "a1" fails both children, so each pattern must match the whole text, and the last
        // child's message is the one reported.
        assertFalse(or.validateSubmit(text("a1")));
        assertEquals("letters", or.getErrorMessage());
    }

    @Test
    public void enqueuedValidatorsAreCheckedAfterTheGivenOnes() {
        AndValidator and = new AndValidator();
        and.enqueue(new RegexpValidator("digits", "\\d+"));
        and.enqueue(new NumericRangeValidator("range", 1, 10));
        // "11" passes the digits check and then fails the 1 to 10 range, showing the enqueued
        // order is kept.
        assertFalse(and.validateSubmit(text("11")));
        assertEquals("range", and.getErrorMessage());
    }

    @Test
    public void wifiSsidRules() {
        WifiSsidValidator ssid = new WifiSsidValidator("chars", "short", "long", "lead", "trail");
        assertTrue(ssid.validateSubmit(text("home net")));
        // The leading space is the only fault here, and it gets the "lead" message.
        assertFalse(ssid.validateSubmit(text(" home")));
        assertEquals("lead", ssid.getErrorMessage());
        assertFalse(ssid.validateSubmit(text("home/net")));
        assertEquals("chars", ssid.getErrorMessage());
        // Thirty-three characters are over the length limit.
        assertFalse(ssid.validateSubmit(text("123456789012345678901234567890123")));
        assertEquals("long", ssid.getErrorMessage());
    }
}
