/*
 * Reads the vet attributes once, then resetValidators builds a single AndValidator chain from
 * them: the type check, made required unless empty text is allowed, then optional length checks,
 * then an optional illegal-character check. validateSubmit and validateOnFocusChange run that
 * chain on the EditText and then show or clear the error. addValidator appends further checks
 * after the built ones. The chain is built only in the constructors, so later changes to the
 * fields do not alter it.
 */
package com.selrovik.ui.validationedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

import com.selrovik.ui.validator.AndValidator;
import com.selrovik.ui.validator.DummyValidator;
import com.selrovik.ui.validator.EmptyValidator;
import com.selrovik.ui.validator.NotValidator;
import com.selrovik.ui.validator.NumericRangeValidator;
import com.selrovik.ui.validator.OrValidator;
import com.selrovik.ui.validator.PatternValidator;
import com.selrovik.ui.validator.PersonFullNameValidator;
import com.selrovik.ui.validator.PersonNameValidator;
import com.selrovik.ui.validator.RegexpValidator;
import com.selrovik.ui.validator.SimpleValidator;
import com.selrovik.ui.validator.SpecialCharsValidator;
import com.selrovik.ui.validator.Validator;
import com.selrovik.ui.validator.WifiLengthLimitValidator;
import com.selrovik.ui.validator.WifiPasswordValidator;
import com.selrovik.ui.validator.WifiSsidValidator;

import java.util.regex.Pattern;

/**
 * Builds the validators of an EditText from its vet attributes and delivers the results to the
 * view (through ValidatorDeliver when the EditText is one, else through EditText.setError).
 */
public class DefaultEditTextValidator implements EditTextValidator {

    /** Values of the vet validationType attribute. */
    public static final int TYPE_NOCHECK = 0;
    /**
     * createTypeValidator switches on the integer read from validationType, compared directly
     * against these values.
     */
    public static final int TYPE_REGEXP = 1;
    public static final int TYPE_NUMERIC_RANGE = 2;
    public static final int TYPE_EMAIL = 3;
    public static final int TYPE_PASSWORD = 4;
    public static final int TYPE_PERSON_FULL_NAME = 5;
    public static final int TYPE_PERSON_NAME = 6;
    public static final int TYPE_WIFI_PASSWORD = 7;
    public static final int TYPE_WIFI_SSID = 8;
    public static final int TYPE_CUSTOM = 9;

    private final EditText mEditText;
    /**
     * The one chain that every check runs through; it is filled by resetValidators and
     * addValidator and is never emptied in this class.
     */
    private final AndValidator mValidator = new AndValidator();
    private int mType = TYPE_NOCHECK;
    private boolean mEmptyAllowed;
    private String mErrorMessage;
    private String mEmptyErrorString;
    private String mCustomRegexp;
    private String mClassType;
    private String mFontFile;
    /**
     * -1 means unset: resetValidators and createTypeValidator read a negative min as 0 and a
     * negative max as Integer.MAX_VALUE.
     */
    private int mMinLength = -1;
    private int mMaxLength = -1;
    private boolean mIllegalCheck;
    private String mIllegalCheckRegex;
    private String mIllegalCheckErrMsg;
    private Drawable mErrorIcon;

    /**
     * The TypedArray is only read here; the caller reads further attributes and recycles it.
     */
    public DefaultEditTextValidator(EditText editText, TypedArray a, Context context) {
        mEditText = editText;
        mType = a.getInt(R.styleable.vet_validationType, TYPE_NOCHECK);
        mEmptyAllowed = a.getBoolean(R.styleable.vet_emptyAllowed, false);
        mErrorMessage = a.getString(R.styleable.vet_errorMessage);
        mEmptyErrorString = a.getString(R.styleable.vet_emptyErrorString);
        mCustomRegexp = a.getString(R.styleable.vet_customRegexp);
        mClassType = a.getString(R.styleable.vet_classType);
        mFontFile = a.getString(R.styleable.vet_fontFile);
        mMinLength = a.getInt(R.styleable.vet_validationMinLength, -1);
        mMaxLength = a.getInt(R.styleable.vet_validationMaxLength, -1);
        mIllegalCheck = a.getBoolean(R.styleable.vet_illegalCheck, false);
        mIllegalCheckRegex = a.getString(R.styleable.vet_illegalCheckRegex);
        mIllegalCheckErrMsg = a.getString(R.styleable.vet_illegalCheckErrMsg);
        mErrorIcon = a.getDrawable(R.styleable.vet_errorIcon);
        CharSequence hint = a.getText(R.styleable.vet_hint);
        if (hint != null) {
            editText.setHint(hint);
        }
        Drawable left = a.getDrawable(R.styleable.vet_leftCompoundIcon);
        if (left != null) {
            // getCompoundDrawables returns left, top, right and bottom; only the left slot is
            // replaced and the other three are kept.
            Drawable[] dr = editText.getCompoundDrawables();
            editText.setCompoundDrawablesWithIntrinsicBounds(left, dr[1], dr[2], dr[3]);
        }
        // This must run after every attribute read above, because the chain is built from those
        // fields.
        resetValidators(context);
    }

    /**
     * With no attributes the fields keep their defaults (TYPE_NOCHECK, empty not allowed), so the
     * chain is an EmptyValidator with the error_field_empty message followed by DummyValidator.
     */
    public DefaultEditTextValidator(EditText editText, Context context) {
        mEditText = editText;
        resetValidators(context);
    }

    public String getFontFile() {
        return mFontFile;
    }

    /**
     * The field check: the type validator, made required (empty text fails with the empty
     * message) unless emptyAllowed, then the length and illegal character checks.
     */
    private void resetValidators(Context context) {
        Validator typeValidator = createTypeValidator(context);
        if (mEmptyAllowed) {
            // Empty text passes; other text must pass the type validator.
            mValidator.enqueue(new OrValidator(typeValidator.getErrorMessage(),
                    new NotValidator(null, new EmptyValidator(null)), typeValidator));
        } else {
            // An empty or missing emptyErrorString falls back to the error_field_empty resource.
            String emptyMessage = TextUtils.isEmpty(mEmptyErrorString)
                    ? context.getString(R.string.error_field_empty) : mEmptyErrorString;
            mValidator.enqueue(new EmptyValidator(emptyMessage));
            mValidator.enqueue(typeValidator);
        }
        // Password and numeric range types already apply min and max inside their type validator,
        // so the generic length pair is skipped for them. For example, only validationMinLength 3
        // gives min 3 and max 2147483647.
        if (mType != TYPE_PASSWORD && mType != TYPE_NUMERIC_RANGE && (mMinLength >= 0 || mMaxLength >= 0)) {
            int min = Math.max(mMinLength, 0);
            int max = mMaxLength >= 0 ? mMaxLength : Integer.MAX_VALUE;
            String message = context.getString(R.string.vet_validation_field_length, min, max);
            mValidator.enqueue(new WifiLengthLimitValidator(message, min, max, true));
            // One check passes true and one passes false, the same pairing the password case uses
            // for its min-length and max-length messages; here both share one message.
            mValidator.enqueue(new WifiLengthLimitValidator(message, min, max, false));
        }
        if (mIllegalCheck) {
            String message = TextUtils.isEmpty(mIllegalCheckErrMsg)
                    ? context.getString(R.string.error_illegal_msg) : mIllegalCheckErrMsg;
            // Without a custom regex the fixed SpecialCharsValidator is used, and the message
            // falls back to error_illegal_msg.
            if (TextUtils.isEmpty(mIllegalCheckRegex)) {
                mValidator.enqueue(new SpecialCharsValidator(message));
            } else {
                // The pattern is compiled once, while the chain is built, so an invalid
                // illegalCheckRegex throws from the constructor.
                final Pattern illegal = Pattern.compile(mIllegalCheckRegex);
                mValidator.enqueue(new SimpleValidator(message, false) {
                    @Override
                    public boolean validate(CharSequence input) {
                        // find looks for a match anywhere in the text, so one illegal character
                        // fails it: a regex of "[<>]" rejects "a<b". Null input passes.
                        return input == null || !illegal.matcher(input).find();
                    }
                });
            }
        }
    }

    /**
     * An errorMessage attribute, when set, overrides the default resource for every type that
     * calls this.
     */
    private String message(Context context, int defaultResId) {
        return TextUtils.isEmpty(mErrorMessage) ? context.getString(defaultResId) : mErrorMessage;
    }

    private Validator createTypeValidator(Context context) {
        switch (mType) {
            case TYPE_REGEXP:
                // The errorMessage attribute is passed as read, with no resource fallback, so it
                // may be null.
                return new RegexpValidator(mErrorMessage, mCustomRegexp);
            case TYPE_NUMERIC_RANGE:
                // Here min and max bound the numeric value, not the length; with neither set the
                // range is 0 to Integer.MAX_VALUE.
                return new NumericRangeValidator(message(context, R.string.error_only_numeric_digits_range_allowed),
                        Math.max(mMinLength, 0), mMaxLength >= 0 ? mMaxLength : Integer.MAX_VALUE);
            case TYPE_EMAIL:
                return new PatternValidator(message(context, R.string.error_email_invalid), Patterns.EMAIL_ADDRESS);
            case TYPE_PASSWORD: {
                int min = Math.max(mMinLength, 0);
                int max = mMaxLength >= 0 ? mMaxLength : Integer.MAX_VALUE;
                // The two length checks each carry their own message, so a text that is too short
                // and one that is too long report different errors.
                return new AndValidator(
                        new WifiLengthLimitValidator(context.getString(R.string.vet_error_password_min_length), min, max, true),
                        new WifiLengthLimitValidator(context.getString(R.string.vet_error_password_max_length), min, max, false));
            }
            case TYPE_PERSON_FULL_NAME:
                return new PersonFullNameValidator(message(context, R.string.error_person_fullname_invalid));
            case TYPE_PERSON_NAME:
                return new PersonNameValidator(message(context, R.string.error_person_name_invalid));
            case TYPE_WIFI_PASSWORD:
                return new WifiPasswordValidator(message(context, R.string.error_wifi_password),
                        context.getString(R.string.vet_error_password_min_length),
                        context.getString(R.string.vet_error_password_max_length));
            case TYPE_WIFI_SSID:
                return new WifiSsidValidator(message(context, R.string.error_wifi_ssid),
                        context.getString(R.string.vet_error_ssid_min_length),
                        context.getString(R.string.vet_error_ssid_max_length),
                        context.getString(R.string.vet_error_ssid_start_space),
                        context.getString(R.string.vet_error_ssid_end_space));
            case TYPE_CUSTOM:
                return createCustomValidator();
            case TYPE_NOCHECK:
            default:
                // Any value not listed also ends here, so an unknown type applies no check.
                return new DummyValidator();
        }
    }

    /**
     * classType names a Validator with a public (String message) constructor.
     */
    private Validator createCustomValidator() {
        // A custom type with no classType fails while the view is built, not when it is validated.
        if (TextUtils.isEmpty(mClassType)) {
            throw new IllegalStateException("validationType custom needs a classType");
        }
        try {
            // Loaded and initialized through the class loader of this class.
            Class<?> type = Class.forName(mClassType, true, getClass().getClassLoader());
            if (!Validator.class.isAssignableFrom(type)) {
                throw new IllegalStateException(mClassType + " is not a " + Validator.class.getName());
            }
            // getConstructor finds only public constructors; the raw errorMessage, possibly null,
            // is passed with no resource fallback.
            return (Validator) type.getConstructor(String.class).newInstance(mErrorMessage);
        } catch (IllegalStateException e) {
            // This is rethrown as it is, so the not-a-Validator message is not wrapped again by
            // the catch below.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create validator " + mClassType, e);
        }
    }

    @Override
    public void addValidator(Validator validator) {
        // The added check is queued after every check built from the attributes.
        mValidator.enqueue(validator);
    }

    @Override
    public boolean validateSubmit() {
        // Same as validateSubmit(true): a failure is shown.
        return validateSubmit(true);
    }

    @Override
    public boolean validateSubmit(boolean aDeliverError) {
        // A pass clears any shown error even when aDeliverError is false; only the showing of a
        // failure depends on the flag.
        boolean valid = mValidator.validateSubmit(mEditText);
        if (valid) {
            resetError();
        } else if (aDeliverError) {
            showError(mValidator.getErrorMessage());
        }
        return valid;
    }

    @Override
    public boolean validateOnFocusChange() {
        // Unlike validateSubmit, a failure here is always shown.
        boolean valid = mValidator.validateOnFocusChange(mEditText);
        if (valid) {
            resetError();
        } else {
            showError(mValidator.getErrorMessage());
        }
        // The deliver hears the result only after the error has been shown or cleared above.
        if (mEditText instanceof ValidatorDeliver) {
            ((ValidatorDeliver) mEditText).onFocusChange(valid);
        }
        return valid;
    }

    private void showError(String message) {
        if (mEditText instanceof ValidatorDeliver) {
            ((ValidatorDeliver) mEditText).showError(message);
        } else if (mErrorIcon != null) {
            // setError with an icon draws the drawable at its current bounds, so they are set to
            // its intrinsic size first.
            mErrorIcon.setBounds(0, 0, mErrorIcon.getIntrinsicWidth(), mErrorIcon.getIntrinsicHeight());
            mEditText.setError(message, mErrorIcon);
        } else {
            mEditText.setError(message);
        }
    }

    private void resetError() {
        // A ValidatorDeliver view clears its own error display; any other EditText has setError
        // cleared with null.
        if (mEditText instanceof ValidatorDeliver) {
            ((ValidatorDeliver) mEditText).resetError();
        } else {
            mEditText.setError(null);
        }
    }
}
