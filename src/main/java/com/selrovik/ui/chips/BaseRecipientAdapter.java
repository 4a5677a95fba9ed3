/*
 * Backs the suggestion list of the recipient field. Its Filter runs searchContacts on the filter's
 * worker thread; publishResults then swaps the result into mEntries on the UI thread and notifies
 * the list; getView draws each entry through a DropdownChipLayouter, making one on first use if
 * none was set. The invited-people map from setRemoveExistChips both trims the search results and
 * answers isExistChip for the edit view. A search that publishes no entries runs the no-contacts
 * callback.
 */
package com.selrovik.ui.chips;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.selrovik.wd2go.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Suggests recipients from the email addresses in the phone's contacts whose name or address
 * matches the typed text (all of them for an empty text), leaving out the ones already invited.
 */
public class BaseRecipientAdapter extends BaseAdapter implements Filterable {
    private static final String TAG = Log.getTag(BaseRecipientAdapter.class);

    /**
     * searchContacts reads these columns by index, so their order matters: 0 name, 1 address, 2
     * contact id, 3 data row id, 4 photo thumbnail URI.
     */
    private static final String[] PROJECTION = {Email.DISPLAY_NAME_PRIMARY, Email.ADDRESS,
            Email.CONTACT_ID, Email._ID, Email.PHOTO_THUMBNAIL_URI};

    public interface NoContactsFoundCallBack {
        void noContactsFound();
    }

    private final Context mContext;
    private final int mLayoutId;
    /**
     * Replaced as a whole by publishResults and never changed in place; getCount and getItem read
     * whatever list was published last.
     */
    private List<RecipientEntry> mEntries = new ArrayList<RecipientEntry>();
    private Map<String, String> mRemoveExistChips = new HashMap<String, String>();
    private NoContactsFoundCallBack mNoContactsFoundCallBack;
    private DropdownChipLayouter mDropdownChipLayouter;
    private boolean mShowMobileOnly;

    /**
     * @param layoutId the row layout, or 0 for the layouter's own
     */
    public BaseRecipientAdapter(int layoutId, Context context) {
        mLayoutId = layoutId;
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setDropdownChipLayouter(DropdownChipLayouter layouter) {
        mDropdownChipLayouter = layouter;
    }

    public void setNoContactsFoundCallBack(NoContactsFoundCallBack callBack) {
        mNoContactsFoundCallBack = callBack;
    }

    /**
     * True keeps the search to the contacts stored on this phone, leaving out remote directories.
     */
    public void setShowMobileOnly(boolean showMobileOnly) {
        mShowMobileOnly = showMobileOnly;
    }

    /**
     * The people already invited, user name to display name; they are not suggested again.
     */
    public void setRemoveExistChips(Map<String, String> existChips) {
        // A null map becomes an empty one, so isExistChip can use the map without a null check.
        mRemoveExistChips = existChips == null ? new HashMap<String, String>() : existChips;
    }

    /**
     * Whether the address belongs to someone already invited (by address or by its user name).
     */
    public boolean isExistChip(String address) {
        if (address == null) {
            return false;
        }
        // For "user@host" the map is checked for the whole address, then for "user". at > 0 skips
        // the user-name check when there is no '@' or it is the first character.
        int at = address.indexOf('@');
        return mRemoveExistChips.containsKey(address)
                || (at > 0 && mRemoveExistChips.containsKey(address.substring(0, at)));
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public RecipientEntry getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Made on first use, so a layouter set later through setDropdownChipLayouter replaces this
        // one.
        if (mDropdownChipLayouter == null) {
            mDropdownChipLayouter = new DropdownChipLayouter(android.view.LayoutInflater.from(mContext), mContext);
        }
        return mDropdownChipLayouter.bindView(convertView, parent, getItem(position), position, mLayoutId);
    }

    List<RecipientEntry> searchContacts(CharSequence constraint) {
        // Uri.encode keeps characters such as '/' in the typed text inside one path segment of the
        // filter URI.
        Uri uri = TextUtils.isEmpty(constraint) ? Email.CONTENT_URI
                : Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(constraint.toString()));
        if (mShowMobileOnly) {
            // Directory.DEFAULT is the local contacts directory, so rows from other directories
            // are left out.
            uri = uri.buildUpon().appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY,
                    String.valueOf(ContactsContract.Directory.DEFAULT)).build();
        }
        // One entry an address, in the order of the display names.
        Map<String, RecipientEntry> entries = new LinkedHashMap<String, RecipientEntry>();
        Cursor cursor = null;
        try {
            ContentResolver resolver = mContext.getContentResolver();
            // Sorting by display name gives the suggestions in name order, and the LinkedHashMap
            // keeps that order.
            cursor = resolver.query(uri, PROJECTION, null, null, Email.DISPLAY_NAME_PRIMARY);
            while (cursor != null && cursor.moveToNext()) {
                String address = cursor.getString(1);
                // Skips empty addresses, later rows whose address is already taken (the first row
                // in name order wins), and anyone already invited.
                if (TextUtils.isEmpty(address) || entries.containsKey(address) || isExistChip(address)) {
                    continue;
                }
                String photo = cursor.getString(4);
                entries.put(address, RecipientEntry.constructTopLevelEntry(cursor.getString(0), address, null,
                        cursor.getLong(2), cursor.getLong(3), photo == null ? null : Uri.parse(photo)));
            }
        } catch (Exception e) {
            // A failed query, such as one refused for lack of the contacts permission, is logged
            // and the entries gathered so far are still returned.
            Log.w(TAG, "Could not read the contacts", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<RecipientEntry>(entries.values());
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs off the UI thread, so the contacts query does not block typing.
                List<RecipientEntry> found = searchContacts(constraint);
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Null values become an empty list, so getCount and the empty check below stay
                // valid.
                mEntries = results.values == null ? Collections.<RecipientEntry>emptyList()
                        : (List<RecipientEntry>) results.values;
                notifyDataSetChanged();
                // Runs after every publish that ends empty, including a search with no typed text.
                if (mEntries.isEmpty() && mNoContactsFoundCallBack != null) {
                    mNoContactsFoundCallBack.noContactsFound();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // A chosen row stands for its address, not its display name.
                return ((RecipientEntry) resultValue).getDestination();
            }
        };
    }
}
