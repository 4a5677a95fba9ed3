/*
 * Shows and edits three slideshow settings (how long each slide stays, the animation mode and a
 * lock-screen flag) kept in a private SharedPreferences file whose name is public so other code
 * can open it. onCreate loads each value into a field, attaches listeners to the entries from
 * preferences_slide_show and fills their summaries through initLabel. Every change goes through a
 * setter that compares with the cached field and calls save only when the value differs, so the
 * fields must stay in step with the file. The duration is chosen in a managed dialog:
 * onCreateDialog builds the picker, onPrepareDialog moves it to the stored value before each
 * showing, and OK stores the chosen entry of DURATION_TIEM_VALUES.
 */
package com.selrovik.wd2go.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.widget.NumberPicker;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.Log;

public class SlideshowSettingActivity extends AbstractPreferenceActivity {

    private static final String TAG = Log.getTag(SlideshowSettingActivity.class);

    /**
     * Selectable slideshow durations in seconds
     */
    private static final String[] DURATION_TIEM_VALUES = {"3", "5", "10"};

    /**
     *
     * Sharedpreference file for slide show setting
     */
    public static final String SLIDE_SHOW_PREFERENCES_FILE = "com.selrovik.wd2go.ui.widget.photoslideshow" +
            ".slide_show_setting";
    /**
     * {@value} <p>
     * Dialog ID
     */
    private final static int SECOND_PICKER_DIALOG = 0;
    /**
     * Picker for the slideshow duration
     */
    private NumberPicker secondPicker;
    /**
     *
     * SlideshowDuration
     */
    public static final String SlideshowDuration = "slideshowDuration";
    /**
     * {@value} <p>
     * AnimationMode
     */
    public static final String AnimationMode = "animationMode";
    /**
     *
     * isLockscreen
     */
    public static final String IsLockScreen = "isLockScreen";
    /**
     *
     * isLockscreen
     */
    private boolean isLockScreen;

    /**
     * SharedPreferences
     */
    private SharedPreferences sharedPreferences;
    /**
     * SlideshowDuration
     */
    private int slideshowDuration;
    /*
     * animationMode
     */
    private String animationMode;
    /**
     * Preference slideshowDurationPreference.
     */
    private Preference slideshowDurationPreference;
    /**
     * AnimModeListPreference
     */
    private ListPreference animModePre;
    /**
     * AnimModeTitle
     */
    private String[] animModeTitleArray;

    /**
     * AnimModeValue
     */
    private String[] animModeArray;

    /**
     * Found by the IsLockScreen key and cast to CheckBoxPreference in onCreate, so the XML entry
     * with that key must be a checkbox.
     */
    private Preference isLockScreenPreference;

    /**
     * Order matters here: sharedPreferences must be set before the getters read it, and both mode
     * arrays must be loaded before initLabel looks the current mode up in them. Any exception,
     * such as a key missing from the XML so that findPreference returns null, is logged and the
     * activity finishes.
     */
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_slide_show);
            initListViewStyle();

            sharedPreferences = getSharedPreferences(SLIDE_SHOW_PREFERENCES_FILE,
                    Context.MODE_PRIVATE);
            // Each value is cached in a field, and the setters later compare against that field to
            // decide whether anything needs writing.
            slideshowDuration = getSlideshowDuration();
            animationMode = getAnimationMode();
            isLockScreen= getIsLockScreen();
            slideshowDurationPreference = findPreference(SlideshowDuration);
            animModePre = (ListPreference) findPreference(AnimationMode);
            isLockScreenPreference = findPreference(IsLockScreen);
            animModePre
                    .setOnPreferenceChangeListener(animModePreferenceChangeListener);
            isLockScreenPreference.setOnPreferenceChangeListener(onIsLockScreenPreferenceChangeListener);

            animModeTitleArray = getResources().getStringArray(
                    R.array.anim_list_preference);
            animModeArray = getResources().getStringArray(
                    R.array.animvalues_list_preference);
            // Selects the stored mode (default pageCurl) in the list before its summary is built.
            animModePre.setValue(animationMode);
            setListPreference(animModePre);

            ((CheckBoxPreference) isLockScreenPreference).setChecked(isLockScreen);
            // Puts the index of the stored duration in DURATION_TIEM_VALUES, not the seconds, into
            // the preference editor; a stored 10 gives 2, and a value not in the array gives 0.
            slideshowDurationPreference.getEditor().putInt(SlideshowDuration,
                    getDurationTimeIndexByValue(slideshowDuration));

            initLabel(animModePre.getValue());

            setActionBarTitle();

        } catch (Exception e) {
            Log.w(TAG, "onCreate()", e);
            finish();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SettingPreferenceActivity.setupToolbar(this, findViewById(android.R.id.list),
                3, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
    }
    /**
     * The title is set only when no fragment is on the back stack; the title color is set in every
     * case.
     */
    private void setActionBarTitle() {

        if (getFragmentManager().getBackStackEntryCount() == 0) {
                setTitle(" " + getString(R.string.SlideShowSettings));
        }

        setTitleColor(getResources().getColor(R.color.font1_color));

    }

    /**
     * Scans animModeArray backwards for the given value and shows the title at the same index of
     * animModeTitleArray, so the two arrays must be parallel and the value must be one of the
     * entries. A null argument, as from the duration dialog, skips the mode label. The duration
     * summary is always rebuilt from the file, not the field: a stored 5 shows "5 " followed by
     * the Seconds text. The duration click listener is set again on each call.
     */
    private void initLabel(String animModeLabelIndex) {
        if (animModeLabelIndex != null) {
            int i = animModeArray.length - 1;
            for (; i >= 0; i--) {
                if (animModeLabelIndex.equals(animModeArray[i]))
                    break;
            }
            String animModeLabel = animModeTitleArray[i];
            animModePre.setSummary(animModeLabel);
        }

        String strSecond = getString(R.string.Seconds);
        int durationSecond = getSlideshowDuration();
        slideshowDurationPreference.setSummary(durationSecond + " " + strSecond);
        slideshowDurationPreference
                .setOnPreferenceClickListener(slideshowDurationOnClickListener);

    }

    /**
     * Opens the managed picker dialog; if showDialog throws, returning false reports the click as
     * not handled.
     */
    private Preference.OnPreferenceClickListener slideshowDurationOnClickListener =
            new Preference.OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference preference) {
            try {
                showDialog(SECOND_PICKER_DIALOG);
            } catch (Exception e) {
                Log.w(TAG, "slideshowDurationOnClick", e);
                return false;
            }

            return true;
        }
    };

    /**
     * Stores the new mode and refreshes its summary, then returns true so the ListPreference
     * accepts the change; a null value or any exception returns false and the list keeps its old
     * value.
     */
    private Preference.OnPreferenceChangeListener animModePreferenceChangeListener =
            new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue == null)
                return false;
            try {

                setAnimationMode(newValue.toString());
                initLabel(newValue.toString());

                } catch (Exception e) {
                Log.w(TAG, "animModePreferenceChange", e);
                return false;
            }

            return true;
        }
    };

    /**
     * The new state is turned into text and parsed back, so anything but "true" (case ignored)
     * stores false. A null value or an exception returns false, which leaves the checkbox as it
     * was.
     */
    private Preference.OnPreferenceChangeListener onIsLockScreenPreferenceChangeListener =
            new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue == null)
                        return false;
                    try {

                        setIsLockScreen(Boolean.valueOf(newValue.toString()));

                    } catch (Exception e) {
                        Log.w(TAG, "animModePreferenceChange", e);
                        return false;
                    }

                    return true;
                }
            };

    /**
     * Returns null for an unknown ID or when building fails, in which case no dialog is shown. The
     * picker is kept in the secondPicker field so that onPrepareDialog and the OK listener can
     * reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case SECOND_PICKER_DIALOG: {

                try {
                    LayoutInflater factory = LayoutInflater.from(this);
                    View secondPickerView = factory.inflate(
                            R.layout.slideshow_second_picker, null);

                    secondPicker = (NumberPicker) secondPickerView
                            .findViewById(R.id.slideshow_setting_second_picker);
                    secondPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
                    secondPicker.setSpeed(10);
                    // init second value
                    secondPicker.setRange(0, DURATION_TIEM_VALUES.length - 1,
                            DURATION_TIEM_VALUES);
                    secondPicker.requestFocus();

                    TextView second = (TextView) secondPickerView
                            .findViewById(R.id.slideshow_setting_label);
                    second.setText(R.string.Seconds);

                    String title = getResources().getString(
                            R.string.SettingDuration);

                    String positiveButton = getResources().getString(
                            R.string.ok);
                    String negativeButton = getResources().getString(
                            R.string.cancel);

                    DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int whichButton) {

                            // Index 1, for example, maps to "5" and is stored as 5 seconds; the
                            // setter writes only when this differs from the cached value, and
                            // initLabel(null) then refreshes just the duration summary.
                            int index = secondPicker.getCurrent();
                            setSlideshowDuration(Integer
                                    .parseInt(DURATION_TIEM_VALUES[index]));

                            initLabel(null);

                        }

                    };

                    // Cancel leaves the stored duration untouched.
                    DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int whichButton) {

                        }
                    };

                    // create dialog
                    dialog = DialogUtils.getBuilder(this).setTitle(title)
                            .setView(secondPickerView)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(positiveButton,
                                    positiveButtonListener)
                            .setNegativeButton(negativeButton,
                                    negativeButtonListener).create();

                } catch (Exception e) {
                    Log.w(TAG, "onCreateDialog()", e);
                }

                break;
            }

        }
        return dialog;
    }

    /**
     * Runs before every showing of the reused dialog and resets the picker to the stored
     * duration's index, so a value scrolled to and then cancelled does not stay selected.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case SECOND_PICKER_DIALOG:

                try {
                    secondPicker
                            .setCurrent(getDurationTimeIndexByValue(slideshowDuration));

                } catch (Exception e) {
                    Log.w(TAG, "onPrepareDialog", e);
                }

                break;

        }
    }

    /**
     * Reloads the cached duration from the file before pausing.
     */
    @Override
    protected void onPause() {
        try {
            // slideshow duration

            slideshowDuration = getSlideshowDuration();

            super.onPause();
        } catch (Exception e) {
            Log.w(TAG, "onPause", e);
        }

    }


    /**
     * Returns seconds, defaulting to the first entry (3) when the key is absent; if the read
     * throws, for instance because the key holds a non-int value, it also returns 3.
     */
    private int getSlideshowDuration() {
        try {
            return sharedPreferences.getInt(SlideshowDuration,
                    Integer.parseInt(DURATION_TIEM_VALUES[0]));

        } catch (Exception e) {
            return Integer.parseInt(DURATION_TIEM_VALUES[0]);
        }
    }

    /**
     * An unchanged value causes no write; the field is updated after save whatever the commit's
     * result.
     */
    private void setSlideshowDuration(int value) {
        if (slideshowDuration != value) {
            save(SlideshowDuration, value);
            slideshowDuration = value;
        }
    }

    /**
     * False when the key has never been written.
     */
    public boolean getIsLockScreen() {
        return sharedPreferences.getBoolean(IsLockScreen,false);
    }

    private void setIsLockScreen(boolean gotoLockScreen) {
        if (isLockScreen != gotoLockScreen) {
            save(IsLockScreen, gotoLockScreen);
            isLockScreen = gotoLockScreen;

        }
    }

    /**
     * The default "pageCurl" must also be one of the values in animvalues_list_preference for
     * initLabel to find a title for it.
     */
    public String getAnimationMode() {
        return sharedPreferences.getString(AnimationMode, "pageCurl");
    }

    /**
     * animationMode must already be set, as onCreate does, because equals is called on it.
     */
    private void setAnimationMode(String value) {
        if (!animationMode.equals(value)) {
            save(AnimationMode, value);
            animationMode = value;
        }
    }

    /**
     * Chooses the typed put from the runtime class of value: null removes the key and unknown
     * types are stored as their toString text. commit writes synchronously and returns false on
     * failure, which is only logged, as is any exception, so callers never learn of a failed save.
     */
    private void save(String key, Object value) {
        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (value == null) {
                editor.remove(key);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else {
                editor.putString(key, value.toString());
            }

            if (!editor.commit()) {
                Log.e(TAG, "save failed! key[" + key + "]" + "=" + value);
            } else {
                Log.d(TAG, "== save key=" + key + ", value=" + value);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Linear search that parses each entry; an unmatched duration returns 0, so 7 maps to the same
     * index as 3.
     */
    private int getDurationTimeIndexByValue(int durationTime) {
        int index = 0;
        for (int i = 0; i < DURATION_TIEM_VALUES.length; i++) {
            if (Integer.parseInt(DURATION_TIEM_VALUES[i]) == durationTime) {
                index = i;
                break;
            }
        }
        return index;
    }

}
