/*
 * Shows a dialog in which the user picks contacts as recipient chips and hands the chosen chips
 * back through SharingListChangeListener. init inflates the layout, builds the recipient field and
 * its adapter in initViews, then attaches listeners in setListeners. After show, device users are
 * loaded with a 100 ms delay. When they arrive, the adapter is given the invitees already on the
 * share, which setAlreadyExistChips collected earlier. The single show_all button acts as an add
 * button while there are no chips and as a save button once chips exist.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.ui.chips.BaseRecipientAdapter;
import com.selrovik.ui.chips.DropdownChipLayouter;
import com.selrovik.ui.chips.RecipientEditTextView;
import com.selrovik.ui.chips.recipientchip.DrawableRecipientChip;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.ui.fragment.ShareInfoFragment;
import com.selrovik.wd2go.ui.loader.share.GetUsersLoader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsChooser extends DialogManager implements View.OnClickListener,
        BaseRecipientAdapter.NoContactsFoundCallBack, RecipientEditTextView.OnInputErrorListener,
        GetUsersLoader.GetUsersCallBack {

    private View mRootView;
    private CustomRecipientEditTextView mPhoneRetv;
    private String mTitle;
    private ImageView mAddBtn;
    private BaseRecipientAdapter mAdapter;
    private ProgressDialog mProgressDialog;
    /**
     * Keyed by username with the display name as value; a duplicate username keeps the last
     * display name, and entries accumulate across calls.
     */
    private Map<String, String> alreadyExistChips = new HashMap<String, String>();

    private SharingListChangeListener listChangeListener;

    public ContactsChooser(Context context, String mTitle) {
        super(context);
        this.mTitle = mTitle;
    }

    @Override
    protected View init() {
        mRootView = View.inflate(context, R.layout.chips_chooser, null);
        // Passes an x of 0 and a y of minus one fifth of the screen height, for example -384 on a
        // 1920-pixel-tall screen.
        setShowLoction(0, -(getScreenHeight(context) / 5));
        // Order matters: setListeners uses mAdapter and mPhoneRetv, which initViews creates.
        initViews(mRootView);
        setListeners(mRootView);
        return mRootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.show_all:
            mPhoneRetv.clearFocus();
            DrawableRecipientChip chips[] = mPhoneRetv.getRecipients();
            // With chips present the button confirms: the dialog closes and the chips are
            // delivered only if verifyBeforeSend passes and a listener is set; otherwise the
            // dialog stays open. With no chips it lists every contact instead.
            if (chips.length > 0) {
                mPhoneRetv.dismissDropDown();
                if (mPhoneRetv.verifyBeforeSend() && listChangeListener != null) {
                    dismiss();
                    listChangeListener.sharingListChanged(Arrays.asList(chips));
                }
            } else {
                mPhoneRetv.showAllContacts();
            }
            break;
        }
    }

    @Override
    public void onGetUsers(List<LocalUser> users) {
        // A null or empty user list leaves the adapter untouched; otherwise the adapter receives
        // the map of invitees already present.
        if (users != null && users.size() > 0) {
            Map<String, String> localContacts = new HashMap<String, String>();
            for (LocalUser user : users) {
                localContacts.put(user.fullname, user.username);
            }
            mAdapter.setRemoveExistChips(alreadyExistChips);
        }
    }

    @Override
    public void noContactsFound() {
        // The toast appears only when the adapter also holds no items.
        if (mAdapter.getCount() <= 0) {
            Toast.makeText(context, R.string.no_contact_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onInputError(RecipientEditTextView.InputErrorType errorType) {
        // Only these two error types set a message; any other type is ignored.
        if (errorType.equals(RecipientEditTextView.InputErrorType.ALREADY_EXSIT)) {
            mPhoneRetv.setError(getString(R.string.recipient_exist));
        } else if (errorType.equals(RecipientEditTextView.InputErrorType.FORMAT_NOT_MATCH)) {
            mPhoneRetv.setError(getString(R.string.invalid_recipient));
        }
    }

    @Override
    public void show() {
        super.show();
        // The Handler binds to the calling thread, so the user load starts there about 100 ms
        // after the dialog is shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getDeviceUsers();
            }
        }, 100);
    }

    public void setListChangeListener(final SharingListChangeListener listChangeListener) {
        this.listChangeListener = listChangeListener;
    }

    public void setAlreadyExistChips(List<ShareInfoFragment.InviteeEntity> chips) {
        // Null or empty input adds nothing. The map reaches the adapter in onGetUsers, so entries
        // added before the loader answers are included.
        if (chips != null && chips.size() > 0) {
            for (ShareInfoFragment.InviteeEntity entity : chips) {
                alreadyExistChips.put(entity.username, entity.displayName);
            }
        }
    }

    private void getDeviceUsers() {
        // context must be an Activity here, or the cast throws.
        GetUsersLoader loader = new GetUsersLoader((Activity) context);
        loader.setCallBack(ContactsChooser.this);
        loader.execute();
        // Created once and then reused; this method does not show it.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(context);
        }
    }

    private void setListeners(View root) {
        mAddBtn = (ImageView) root.findViewById(R.id.show_all);
        mAddBtn.setImageResource(R.drawable.mob_button_add_contacts);
        mAddBtn.setOnClickListener(this);
        mAdapter.setNoContactsFoundCallBack(this);
        mPhoneRetv.setOnInputErrorListener(this);
        // Swaps the button icon on every text change: the save icon when any chip exists, the add
        // icon otherwise.
        mPhoneRetv.addTextChangedListener(new ValidationTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                DrawableRecipientChip chips[] = mPhoneRetv.getSortedRecipients();
                if (chips.length > 0) {
                    mAddBtn.setImageResource(R.drawable.mob_button_add_contacts_save);
                } else {
                    mAddBtn.setImageResource(R.drawable.mob_button_add_contacts);
                }
            }
        });
    }

    private void initViews(View rootView) {
        mPhoneRetv = (CustomRecipientEditTextView) rootView.findViewById(R.id.recipient_edit_text);
        mPhoneRetv.setTokenizer(new RecipientEditTextView.CommaTokenizer());
        mPhoneRetv.setDropDownBackgroundResource(R.color.white);
        mPhoneRetv.setDropDownAnchor(R.id.line);
        mPhoneRetv.setAlterPopAnchorView(rootView.findViewById(R.id.line));
        // The dropdown takes half the screen height and is anchored under the line view.
        mPhoneRetv.setDropDownHeight(getScreenHeight(context)/2);
        mPhoneRetv.setDropdownChipLayouter(new CustomLayouter(LayoutInflater.from(context), context));
        mPhoneRetv.setOnFocusListShrinkRecipients(true);
        mPhoneRetv.dismissDropDownOnItemSelected(true);
        mPhoneRetv.setAlterBackground(context.getResources().getDrawable(R.drawable.background));
        mAdapter = new CustomRecipientEditTextView.EmailRecipientAdapter(0, context);
        mAdapter.setShowMobileOnly(true);
        mPhoneRetv.setAdapter(mAdapter);

        // Without a title, the layout's own title text stays.
        if (!TextUtils.isEmpty(mTitle)) {
            ((TextView) rootView.findViewById(R.id.title)).setText(mTitle);
        }
    }

    /**
     * Supplies the dropdown's item layout and the contact placeholder images for normal and
     * disabled entries.
     */
    class CustomLayouter extends DropdownChipLayouter {

        public CustomLayouter(LayoutInflater inflater, Context context) {
            super(inflater, context);
        }

        @Override
        protected int getDefaultPhotoResId() {
            return R.drawable.mob_icn_contact;
        }

        @Override
        protected int getDisablePhotoResId() {
            return R.drawable.mob_icn_contact_up;
        }

        @Override
        protected int getItemLayoutResId() {
            return R.layout.custom_chips_recipient_dropdown_item;
        }
    }

    /**
     * Called once per confirmed selection with the field's chips, wrapped by Arrays.asList as a
     * fixed-size list.
     */
    public interface SharingListChangeListener {
        public void sharingListChanged(final List<DrawableRecipientChip> list);
    }
}
