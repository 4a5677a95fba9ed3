/*
 * Shows the open-source license text on a settings page. onCreate loads the license preference
 * screen and sets the title; onCreateView styles the list, reads licenses/licenses.html from the
 * app assets line by line, and sets the rendered HTML as the license preference's summary. A
 * toolbar back button hands navigation back to the activity.
 */
package com.selrovik.wd2go.ui.fragment.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ui.activity.SettingPreferenceActivity;
import com.selrovik.wd2go.ui.widget.WdTextViewPreference;
import com.selrovik.wd2go.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LicensePreferenceFragment extends PreferenceFragment {
    /**
     * Extra 25 pixels added to each side of the padding passed in.
     */
    private final int ADDITIONAL_MARGIN_PX=25;
    private final String LICENCES_FILE_PATH = "licenses/licenses.html";
    private final String TAG = Log.getTag(LicensePreferenceFragment.class);

    /**
     * onCreateView reads four entries from this array as left, top, right and bottom, so
     * newInstance must receive an array holding at least four values.
     */
    private int[] mListViewPadding;

    public static LicensePreferenceFragment newInstance(int[] paddings) {
        LicensePreferenceFragment licensePreferenceFragment = new LicensePreferenceFragment();
        licensePreferenceFragment.mListViewPadding = paddings;
        return licensePreferenceFragment;
    }

    /**
     * Used by the framework to re-create the fragment; mListViewPadding is then unset.
     */
    public LicensePreferenceFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_screen_license);
        getActivity().setTitle(" " + getString(R.string.license_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  super.onCreateView(inflater, container, savedInstanceState);

        WdTextViewPreference licenses = (WdTextViewPreference) findPreference(getString(R.string.pref_license_edit_text_key));
        if(v != null) {
            ListView listView = (ListView) v.findViewById(android.R.id.list);
            final ImageView divider = new ImageView(getActivity());
            divider.setBackgroundResource(R.color.listview_divider_color);
            listView.addHeaderView(divider);
            listView.setBackgroundResource(R.color.listview_background);
            listView.setSelector(android.R.color.transparent);
            listView.setDivider(null);
            // Each side gets the extra margin, so a padding of {16, 8, 16, 8} becomes {41, 33, 41,
            // 33}.
            listView.setPadding(mListViewPadding[0]+ADDITIONAL_MARGIN_PX,mListViewPadding[1]+ADDITIONAL_MARGIN_PX,
                    mListViewPadding[2]+ADDITIONAL_MARGIN_PX,mListViewPadding[3]+ADDITIONAL_MARGIN_PX);

            // Line breaks are appended after each line read. On an IOException whatever was read
            // so far is still shown, which is nothing if the asset could not be opened.
            StringBuilder buf=new StringBuilder();
            try {
                BufferedReader in =
                        new BufferedReader(new InputStreamReader(getActivity().getAssets().open(LICENCES_FILE_PATH)));
                String str;
                while ((str=in.readLine()) != null) {
                    buf.append(str);
                    buf.append('\n');
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // Html.fromHtml turns the markup into styled text, so the newlines added above count
            // only as whitespace.
            licenses.setSummary(Html.fromHtml(buf.toString()));

            // Setup the toolbar with back button to go back to setttings fragment
            SettingPreferenceActivity.setupToolbar(getActivity(), v.findViewById(android.R.id.list), 1,
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });

        }
        return v;
    }
}
