/*
 * Lists contacts as share_people_chooser_item rows with name, email and icon, caching child views
 * in an Item tag so recycled rows skip findViewById. The orientation given at construction decides
 * whether the email line is shown: Horizontal hides it and any other value shows it. A contact
 * without a bitmap shows a default person icon.
 */
package com.selrovik.wd2go.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.Contacts;

import java.util.List;

public class ContactsListAdapter extends BaseAdapter {

    /**
     * Orientation values passed to the constructor; getView checks only Horizontal.
     */
    public static final int Horizontal = 1;
    public static final int vertical = 2;

    private List<Contacts> contacts;
    private Context context;

    private int orientation;

    class Item {
        ImageView icon;
        TextView name;
        TextView eMail;
    }

    public ContactsListAdapter(List<Contacts> contacts, Context context, int orientation) {
        this.contacts = contacts;
        this.context = context;
        this.orientation = orientation;
    }

    @Override
    public int getCount() {
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Contacts getItem(int position) {
        return contacts == null ? null : contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = View.inflate(context, R.layout.share_people_chooser_item, null);
        }
        Contacts contact = getItem(position);

        // The holder is created once per inflated view and found through the tag on later rebinds.
        Item item = (Item) view.getTag();
        if (item == null) {
            item = new Item();
            item.name = (TextView) view.findViewById(R.id.contacts_name);
            item.eMail = (TextView) view.findViewById(R.id.email_text);
            item.icon = (ImageView) view.findViewById(R.id.people_icon);
            view.setTag(item);
        }

        item.name.setText(contact.getName());
        item.eMail.setText(contact.getEmail());
        if (contact.getIcon() != null) {
            item.icon.setImageBitmap(contact.getIcon());
        } else {
            item.icon.setImageResource(R.drawable.ic_network_person);
        }
        if (orientation == ContactsListAdapter.Horizontal) {
            item.eMail.setVisibility(View.GONE);
        } else {
            item.eMail.setVisibility(View.VISIBLE);
        }
        return view;
    }

}
