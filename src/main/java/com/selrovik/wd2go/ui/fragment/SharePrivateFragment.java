/*
 * Builds and sends a private or collaborative share of device files to recipients picked from
 * contacts or device users. The host creates the fragment with getInstance, and onActivityCreated
 * then picks the files, sets up the thumbnail grid and the recipient field, and creates the
 * Controller and its Manager. Every keystroke in the recipient or message field goes through
 * onTextChanged to Controller.validateInput and Manager.requestValidateInput with keepFormOpen
 * true, so it only reports validity to the listener. postShare takes the same validation path with
 * keepFormOpen false; when there are no errors, Manager.requestSendLink runs a
 * PrivateAndCollaborativeShareLoader, and its outcome comes back to Controller.onSendLinkResponse.
 * Input that arrives before onActivityCreated is ignored because the controller is still null.
 */
package com.selrovik.wd2go.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.ui.chips.BaseRecipientAdapter;
import com.selrovik.ui.chips.DropdownChipLayouter;
import com.selrovik.ui.chips.RecipientEditTextView;
import com.selrovik.ui.chips.recipientchip.DrawableRecipientChip;
import com.selrovik.ui.validationedittext.ValidationEditText;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.activity.share.SharePrivateActivity;
import com.selrovik.wd2go.ui.adapter.ShareGridAdapter;
import com.selrovik.wd2go.ui.helper.RateAppHelper;
import com.selrovik.wd2go.ui.loader.share.GetUsersLoader;
import com.selrovik.wd2go.ui.loader.share.PrivateAndCollaborativeShareLoader;
import com.selrovik.wd2go.ui.widget.CustomRecipientEditTextView;
import com.selrovik.wd2go.ui.widget.ProgressDialog;
import com.selrovik.wd2go.ui.widget.ValidationTextWatcher;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SharePrivateFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, BaseRecipientAdapter.NoContactsFoundCallBack, RecipientEditTextView.OnInputErrorListener,
        GetUsersLoader.GetUsersCallBack{

    private static final String TAG = Log.getTag(SharePrivateFragment.class);

    /**
     * Files being shared, set once in onActivityCreated. It holds either the single share photo
     * file or the file manager's current selection. It drives the grid, the title, the share-type
     * toggle and the send request.
     */
    private List<WdFile>                        mWdFiles;

    /**
     * Chip-based recipient field; its chips are turned into the email, name and username map sent
     * with the share.
     */
    private CustomRecipientEditTextView         mRecipientsEditText;

    private ValidationEditText                  mBodyEditText;
    private GridView                            mFileThumbGrid;
    private TextView                            mShareType;
    private ShareGridAdapter                    mShareGridAdapter;
    private WdFilesApplication                  mApplication;

    private WdFileManager                       mFileManager;

    private View                                mSwitchShareTypeToggle;

    private ImageView                           mViewAndEditMark;

    private ImageView                           mViewOnlyMark;

    /**
     * Device-class flags are read from the hosting AbstractActivity in onActivityCreated;
     * mIsPortraitPad is later overwritten by changeLayout from the current orientation.
     */
    private boolean                             mIsPhone;

    private boolean                             mIsLargePad;

    private boolean                             mIsPortraitPad;

    /**
     * Pixel spacing between grid cells. It is 20 only until onActivityCreated replaces it with a
     * dimension resource, and it feeds the column width in changeLayout and the row gaps in
     * resetGridViewHeight.
     */
    private int                                 IMAGE_SPACING = 20;

    private ShareGridAdapter.AdapterListener    mGridAdapterListener;

    /**
     * Controller and Manager stay null until onActivityCreated, which is why onTextChanged and
     * postShare check the controller first.
     */
    private Controller                          mInternalController;

    private Manager                             mInternalManager;

    /**
     * Users returned by GetUsersLoader; a non-null value makes populateContacts show the cached
     * contacts instead of loading again.
     */
    private List<LocalUser>                     mDeviceUsers;

    private ProgressDialog                      mProgressDialog;
    /**
     * Host callback set through setStateListener; every use is null-checked, so the fragment works
     * without one.
     */
    private SharePrivateFragmentListener        mStatListener;
    private BaseRecipientAdapter                mBaseRecipientAdapter;
    private View                                mContentView;

    /**
     * Share request data read back from the arguments bundle; only its photo-viewer and
     * current-folder flags are consulted here.
     */
    private SharePrivateActivity.ShareIntentData  mIntentData;

    public interface SharePrivateFragmentListener {

        void onSendShareClick();

        /**
         * Called with true as soon as a send has been started, before the loader reports its
         * outcome.
         */
        void onSendShareResult(boolean isSuccessful);

        /**
         * Called with the result of each live validation run, that is, every text change once the
         * controller exists.
         */
        void onValidateShareInputResult(boolean isSuccessful);

        void onRecipientsButtonClicked();
    }

    /**
     * Stores the data in the arguments bundle rather than a field, so it survives fragment
     * recreation; the key must match the one read in onActivityCreated.
     */
    public static SharePrivateFragment getInstance(SharePrivateActivity.ShareIntentData data) {

        SharePrivateFragment fragment = new SharePrivateFragment();

        Bundle args = new Bundle();
        args.putSerializable("com.selrovik.wd2go.ui.activity.extra.EXTRA_SHARE_INTENT_DATA", data);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only inflates the layout and wires listeners; anything that needs the activity or the file
     * manager is deferred to onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mContentView = inflater.inflate(R.layout.activity_share_private, container, false);

        View recipientsButton = mContentView.findViewById(R.id.recipients_button);
        recipientsButton.setOnClickListener(this);

        mRecipientsEditText = (CustomRecipientEditTextView) mContentView.findViewById(R.id.recipients_edit_text);
        mRecipientsEditText.setFocusChangeDismissDropDown(true);
        mRecipientsEditText.setOnFocusListShrinkRecipients(true);
        mRecipientsEditText.setDelayEnableView(recipientsButton);

        mRecipientsEditText.setOnInputErrorListener(this);
        mRecipientsEditText.addTextChangedListener(new ValidationTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Recipient edits are tagged RECIPIENTS, so the message-character check is skipped
                // for them in requestValidateInput.
                SharePrivateFragment.this.onTextChanged(InputElement.RECIPIENTS, s, start, before, count);
            }
        });

        mBodyEditText = (ValidationEditText) mContentView.findViewById(R.id.body_edit_text);
        mBodyEditText.addTextChangedListener(new ValidationTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The body field validates itself first, then both fields go through the shared
                // validation as a MESSAGE change, which enables the '<' and '>' check.
                mBodyEditText.validateSubmit();

                SharePrivateFragment.this.onTextChanged(InputElement.MESSAGE, s, start, before, count);
            }
        });

        mRecipientsEditText.setNextFocusView(mBodyEditText);
        mFileThumbGrid = (GridView) mContentView.findViewById(R.id.file_thumb_grid);
        mSwitchShareTypeToggle = mContentView.findViewById(R.id.choice_share_type);
        mShareType = (TextView) mContentView.findViewById(R.id.share_private_share_type);

        View viewAndEdit = mContentView.findViewById(R.id.view_and_edit);
        View viewOnly = mContentView.findViewById(R.id.view_only);

        mViewAndEditMark = (ImageView) viewAndEdit.findViewById(R.id.view_and_edit_im);
        mViewOnlyMark = (ImageView) viewOnly.findViewById(R.id.view_only_im);
        // View-and-edit starts selected, so a single folder defaults to a collaborative share
        // unless the user picks view-only.
        mViewAndEditMark.setSelected(true);

        // Both the rows and their mark icons are clickable; onClick treats each row id and icon id
        // alike.
        viewAndEdit.setOnClickListener(this);
        viewOnly.setOnClickListener(this);
        mViewAndEditMark.setOnClickListener(this);
        mViewOnlyMark.setOnClickListener(this);

        return mContentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Must use the same key as getInstance; if no arguments were set, getArguments returns
        // null and this line throws.
        mIntentData = (SharePrivateActivity.ShareIntentData) getArguments().getSerializable("com.selrovik.wd2go.ui.activity.extra.EXTRA_SHARE_INTENT_DATA");

        mApplication = (WdFilesApplication) getActivity().getApplication();
        mFileManager = mApplication.getWdFileManager();

        // Sharing from the photo viewer or the current folder sends exactly one file, the file
        // manager's share photo file, wrapped in a fixed-size list; otherwise the current
        // multi-selection is used.
        if (mIntentData != null && (mIntentData.mIsSharingFromPhotoViewer || mIntentData.mIsSharingCurrentFolder)) {
            mWdFiles = Arrays.asList(mFileManager.getSharePhotoFile());
        } else {
            mWdFiles = mFileManager.getSelectedWdFiles();
        }

        // Needs the activity for the dropdown layouter, so it cannot run in onCreateView's setup.
        initRecipientsEditText();

        mIsPhone = ((AbstractActivity) getActivity()).isPhone();
        mIsLargePad = ((AbstractActivity) getActivity()).isLargePad();
        mIsPortraitPad = ((AbstractActivity) getActivity()).isPortraitPad();
        mShareGridAdapter = new ShareGridAdapter(mWdFiles, mApplication.getMyDeviceActivity());
        // Re-evaluates toggle visibility whenever the adapter builds a cell, keeping it in step
        // with the files if the grid refreshes.
        mGridAdapterListener = new ShareGridAdapter.AdapterListener() {
            @Override
            public void onGetViewCalled() {

                boolean isSingleFolder = mWdFiles.size() == 1 && mWdFiles.get(0).isFolder;
                mSwitchShareTypeToggle.setVisibility(isSingleFolder ? View.VISIBLE : View.GONE);
            }
        };
        mShareGridAdapter.registerListener(mGridAdapterListener);
        mFileThumbGrid.setAdapter(mShareGridAdapter);
        // Thumbnails are display-only; clearing both listeners keeps taps on them from doing
        // anything.
        mFileThumbGrid.setOnItemClickListener(null);
        mFileThumbGrid.setOnItemLongClickListener(null);

        // Must be set before changeLayout, which uses the spacing to compute column width.
        IMAGE_SPACING = getResources().getDimensionPixelSize(R.dimen.sudoku_dialog_large_spacing);

        changeLayout(getResources().getConfiguration().orientation);

        // The share-type toggle appears only for exactly one file that is a folder, because only
        // then can getSelectedShareType return Collaborative.
        boolean isSingleFolder = mWdFiles.size() == 1 && mWdFiles.get(0).isFolder;
        mSwitchShareTypeToggle.setVisibility(isSingleFolder ? View.VISIBLE : View.GONE);

        // The title shows the single file's name without its extension, or, for several files, the
        // name of the first file's parent.
        if (mWdFiles != null && mWdFiles.size() > 0) {
            WdFile wdFile = mWdFiles.get(0);

            if (mWdFiles.size() == 1 ) {
                mShareType.setText(FileUtils.getNameWithoutExtension(wdFile.name));
            }else {
                mShareType.setText(wdFile.getParent().name);
            }
        }

        // The Manager reports to the Controller, so the Controller must be created first.
        mInternalController = new Controller();
        mInternalManager = new Manager(mInternalController);
        int padding = getResources().getDimensionPixelOffset(R.dimen.sudoku_dialog_large_spacing);

        mRecipientsEditText.setPadding(padding, 0, padding, padding);
        mBodyEditText.setPadding(padding, 0, padding, padding);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistering stops the adapter from calling back into views that no longer exist.
        if (mShareGridAdapter != null) {
            mShareGridAdapter.unregisterListener();
        }

        // Dismissing a visible dialog here keeps it from outliving the fragment's view.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Focuses the recipient field each time the fragment returns to the foreground.
        mRecipientsEditText.requestFocus();
    }

    @Override
    public void noContactsFound() {
        // The adapter may call this while it still holds entries, so the toast is shown only when
        // it really has none.
        if (mBaseRecipientAdapter.getCount() < 1 ) {
            Toast.makeText(getActivity(), R.string.no_contact_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onInputError(RecipientEditTextView.InputErrorType inputErrorType) {
        // Only duplicate and badly formatted recipients get a message; any other error type is
        // ignored.
        if (inputErrorType.equals(RecipientEditTextView.InputErrorType.ALREADY_EXSIT)) {
            mRecipientsEditText.setError(getString(R.string.recipient_exist));
        } else if (inputErrorType.equals(RecipientEditTextView.InputErrorType.FORMAT_NOT_MATCH)) {
            mRecipientsEditText.setError(getString(R.string.invalid_recipient));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_and_edit:
            case R.id.view_and_edit_im:
                // Keeps the two marks acting like a radio pair, with exactly one selected;
                // getSelectedShareType reads only the view-and-edit mark.
                if (!mViewAndEditMark.isSelected()) {
                    mViewOnlyMark.setSelected(false);
                    mViewAndEditMark.setSelected(true);
                }
                break;
            case R.id.view_only:
            case R.id.view_only_im:
                if (!mViewOnlyMark.isSelected()) {
                    mViewOnlyMark.setSelected(true);
                    mViewAndEditMark.setSelected(false);
                }
                break;
            case R.id.recipients_button:
                if (null != mStatListener) {
                    mStatListener.onRecipientsButtonClicked();
                }
                break;
            default:
                break;
        }
    }

    /**
     * On the first call it loads device users in the background behind a progress dialog, and
     * onGetUsers then opens the contact list. Later calls open the cached list straight away. Any
     * exception is only logged.
     */
    public void populateContacts() {

        try {

            if (null != mRecipientsEditText) {
                // The keyboard is hidden first so it does not cover the dialog or the contact
                // dropdown.
                hiddenInputMethod();
                if (null == mDeviceUsers) {
                    GetUsersLoader getUsersLoader = new GetUsersLoader(getActivity());
                    getUsersLoader.setCallBack(this);
                    getUsersLoader.execute();
                    if (mProgressDialog == null && getActivity() != null) {
                        mProgressDialog = new ProgressDialog(getActivity());
                    }
                    mProgressDialog.show();
                } else {
                    mRecipientsEditText.requestFocus();
                    mRecipientsEditText.showAllContacts();
                }
            }
        } catch (Exception e) {
            Log.e("", e.getMessage(), e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Phones keep their two-column layout in any orientation; only tablets rebuild the grid
        // when rotated.
        if (mIsPhone) {
            return;
        }

        changeLayout(newConfig.orientation);
    }

    @Override
    public void onPause() {

        // Hides the soft keyboard for whichever view has focus, so it does not stay open over the
        // next screen.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        super.onPause();
    }

    @Override
    public void onGetUsers(List<LocalUser> result) {

        // Cached even when empty, so a later populateContacts call skips the loader.
        mDeviceUsers = result;
        if (mProgressDialog != null) {
            // hide rather than dismiss, so populateContacts can show the same dialog again.
            mProgressDialog.hide();
        }

        if (result != null && result.size() > 0) {
            Map<String, String> displayNameToEmailMap = new HashMap<>();

            for (LocalUser user : result) {
                displayNameToEmailMap.put(user.fullname, user.username);
            }
        }
        mRecipientsEditText.requestFocus();
        mRecipientsEditText.showAllContacts();
    }


    /**
     * A missing focused view or a detached activity makes the call throw; the exception is caught
     * and only logged.
     */
    public void hiddenInputMethod() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            Log.e(TAG, "hiddenInputMethod", e);
        }
    }

    public void postShare() {
        // The chip field's own verifyBeforeSend check must pass before form validation starts; the
        // send itself happens only after validation succeeds in onValidateInputResponse.
        if (mRecipientsEditText.verifyBeforeSend() && mInternalController != null) {
            mInternalController.startSendLink();
        }
    }

    public void refreshGridView() {
        if (mShareGridAdapter != null) {
            mShareGridAdapter.notifyDataSetChanged();
            // The grid height is recomputed because the item count may have changed, and the
            // placeholder depends on that count.
            resetGridViewHeight();
            setPlaceHolderVisible();
        }
    }

    public void setStateListener(SharePrivateFragmentListener listener) {
        mStatListener = listener;
    }

    private void initRecipientsEditText() {
        // Recipients are comma-separated chips, with the dropdown anchored below the R.id.line
        // view.
        mRecipientsEditText.dismissDropDownOnItemSelected(true);
        mRecipientsEditText.setTokenizer(new RecipientEditTextView.CommaTokenizer());
        mRecipientsEditText.setDropDownAnchor(R.id.line);
        mRecipientsEditText.setDropDownBackgroundResource(R.color.white);
        mRecipientsEditText.setAlterBackground(getResources().getDrawable(R.drawable.background));
        mRecipientsEditText.setDropdownChipLayouter(getLayouter(getActivity()));
        mRecipientsEditText.dismissDropDownOnItemSelected(true);
        // Its callback runs noContactsFound when a lookup returns nothing; it is kept in a field
        // so that method can check the count.
        mBaseRecipientAdapter = new CustomRecipientEditTextView.EmailRecipientAdapter(
                0, getActivity());
        mBaseRecipientAdapter.setNoContactsFoundCallBack(this);
        mBaseRecipientAdapter.setShowMobileOnly(true);
        mRecipientsEditText.setAdapter(mBaseRecipientAdapter);

    }

    /**
     * Ordinals serve as SparseArray keys, and requestValidateInput compares them against MESSAGE,
     * so reordering the constants changes both the keys and which checks run.
     */
    private enum InputElement {

        RECIPIENTS, SHARE_NAME, SUBJECT, MESSAGE
    }

    /**
     * Contract through which Manager hands validation and send results back to the Controller that
     * created it.
     */
    private interface ManagerStateListener {

        enum OperationResult {
            SUCCESS, FAILURE, CANCELED
        }

        void onValidateInputResponse(SparseArray<String> errors, boolean keepFormOpen);

        void onSendLinkResponse(OperationResult result);
    }

    /**
     * Whichever field changed, the trimmed text of both fields is collected; the element only
     * decides which checks apply.
     */
    private void onTextChanged(InputElement element, CharSequence s, int start, int before, int count) {

        if (null == mInternalController) {
            return;
        }

        if (null != mRecipientsEditText) {
            SparseArray<String> input = new SparseArray<>();
            CharSequence emailText = mRecipientsEditText.getText();
            if (null != emailText) {
                input.put(InputElement.RECIPIENTS.ordinal(), emailText.toString().trim());
            }
            CharSequence smsText = mBodyEditText.getText();
            if (null != smsText) {
                input.put(InputElement.MESSAGE.ordinal(), smsText.toString().trim());
            }

            mInternalController.validateInput(input, element);
        }
    }

    /**
     * Two columns on phones and portrait non-large tablets, otherwise four. Cell width is the
     * screen width minus the spacing around the columns, divided by the column count, then scaled
     * down on tablets. For example, a 1920 px landscape tablet with 20 px spacing gives (1920 -
     * 100) / 4 = 455, then 455 / 3 * 2 = 302. A 1200 px portrait tablet gives (1200 - 60) / 2 =
     * 570, then 570 / 5 * 3 = 342.
     */
    private void changeLayout(int orientation) {

        if (getActivity() == null) {
            return;
        }

        // Recomputed from the orientation argument, so a rotation updates the flag that was first
        // read from the activity.
        mIsPortraitPad = (orientation == Configuration.ORIENTATION_PORTRAIT);
        boolean isTwoColumns = (mIsPhone || (mIsPortraitPad && !mIsLargePad));

        int gridColumn = isTwoColumns ? 2 : 4;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int displayWidth = displayMetrics.widthPixels;

        int imageWidth = (displayWidth - IMAGE_SPACING * (gridColumn + 1)) / gridColumn;

        if (!mIsPhone) {
            if (mIsPortraitPad) {
                imageWidth = (imageWidth / 5) * 3;
            } else {
                imageWidth = (imageWidth / 3) * 2;
            }
        }

        mFileThumbGrid.setVerticalSpacing(IMAGE_SPACING);
        mFileThumbGrid.setHorizontalSpacing(IMAGE_SPACING);
        mFileThumbGrid.setNumColumns(gridColumn);

        // The adapter gets 10 px less than the computed cell width.
        mShareGridAdapter.setWidth(imageWidth - 10);

        resetGridViewHeight();

    }

    /**
     * Searches only this fragment's inflated content view, not the activity's hierarchy.
     */
    private View findViewById(int id) {
        return mContentView.findViewById(id);
    }

    private DropdownChipLayouter getLayouter(Context context) {
        // Casts the context to Activity to get its inflater, so callers must pass an Activity.
        return new DropdownChipLayouter(((Activity) context).getLayoutInflater(), context) {
            @Override
            protected int getDefaultPhotoResId() {
                return R.drawable.mob_icn_contact;
            }

            @Override
            protected int getItemLayoutResId() {
                return R.layout.private_chips_recipient_dropdown_item;
            }

            @Override
            protected int getDisablePhotoResId() {
                return R.drawable.mob_icn_contact_up;
            }
        };
    }

    /**
     * Maps each chip's email to {display name, username}. A display name that matches an email
     * pattern is reduced with getEmailWithoutDomain, then cleaned of characters outside the
     * allowed set. A missing username is derived from a well-formed email and stripped of '[', ']'
     * and '/'. A chip is kept only when all three values are non-empty, and a repeated email keeps
     * the last chip's values. An empty field yields an empty map.
     */
    private Map<String, String[]> getEmailAddressesOfRecipients() {

        if (mRecipientsEditText != null && mRecipientsEditText.length() > 0) {

            Editable text = mRecipientsEditText.getText();

            if (text != null && text.toString() != null) {

                // Fires a Done editor action on the field before reading the chips, so whatever
                // the field does on Done runs first.
                mRecipientsEditText.onEditorAction(null, EditorInfo.IME_ACTION_DONE, null);
                DrawableRecipientChip[] drawableRecipientChips = mRecipientsEditText.getRecipients();

                Map<String, String[]> recipientMap = new HashMap<>(drawableRecipientChips.length);
                for (DrawableRecipientChip chip : drawableRecipientChips) {
                    CharSequence value = chip.getValue();

                    String email = null;
                    ShareLinkingAgent.ShareUser shareUser = new ShareLinkingAgent.ShareUser();

                    if (value != null) {
                        email = value.toString();
                        if (!TextUtils.isEmpty(email)) {
                            shareUser.setEmail(email);
                        }
                    }

                    CharSequence nameValue = chip.getEntry().getDisplayName();
                    String name = null;
                    if (nameValue != null) {
                        name = nameValue.toString();

                        if (!StringUtils.isEmpty(name)) {
                            Pattern pattern = Patterns.EMAIL_ADDRESS;
                            if (pattern.matcher(name).matches()) {
                                name = StringUtils.getEmailWithoutDomain(name);
                            }
                        }

                        if (!StringUtils.isEmpty(name)) {
                            // Keeps letters, digits, '-', '_', '.', apostrophe, ';', space and
                            // '$'; for example "Ann (Work)" becomes "Ann Work".
                            name = name.replaceAll("[^\\p{L}0-9\\-_.\\'; $]", "");
                        }
                    }

                    String username = chip.getEntry().getContactUsername();
                    if (StringUtils.isEmpty(username) && !StringUtils.isEmpty(email)) {
                        Pattern pattern = Patterns.EMAIL_ADDRESS;
                        // If the email does not match the pattern, username stays empty and the
                        // chip is dropped by the check below.
                        if (pattern.matcher(email).matches()) {
                            username = StringUtils.getEmailWithoutDomain(email);
                        }

                        if (!StringUtils.isEmpty(username)) {
                            username = username.replaceAll("[\\[\\]/]", "");
                        }
                    }
                    if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(name) && !StringUtils.isEmpty(username)) {
                        recipientMap.put(email, new String[]{name, username});
                    }

                }
                return recipientMap;
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Each getter returns the trimmed text of its view, or null when the view has no text.
     */
    private String getRecipients() {

        String recipients = null;
        CharSequence recipientsString = mRecipientsEditText.getText();
        if (null != recipientsString) {
            recipients = recipientsString.toString().trim();
        }
        return recipients;
    }

    private String getShareName() {

        String shareName = null;
        CharSequence shareNameText = mShareType.getText();
        if (shareNameText != null) {
            shareName = shareNameText.toString().trim();
        }
        return shareName;
    }

    private String getEmailMessage() {

        String emailMessage = null;
        CharSequence emailMessageText = mBodyEditText.getText();
        if (emailMessageText != null) {
            emailMessage = emailMessageText.toString().trim();
        }
        return emailMessage;
    }

    /**
     * Removes all whitespace, strips the extension through FileUtils, then joins the runs of text
     * between any '[', ']' or '/' characters, so "x[y]/z" becomes "xyz". A null input gives an
     * empty string.
     */
    private String cutOutShareName(String text) {

        if (null != text) {
            text = text.replaceAll("\\s", "");
            text = FileUtils.getNameWithoutExtension(text);
        } else {
            return "";
        }

        if (null != text) {
            Pattern pt = Pattern.compile("[^\\[\\]/]+");
            Matcher m = pt.matcher(text);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                sb.append(m.group());
            }

            return sb.toString();
        }
        return "";
    }

    private void setRecipientsValidationError(String error) {

        setError(mRecipientsEditText, error);
    }

    /**
     * The error is shown only while the view has focus; an unfocused field gets no error text.
     */
    private void setError(TextView view, String error) {
        if (view != null && view.hasFocus()) {
            view.setError(error);
        }
    }

    /**
     * Turns user actions into validation and send requests on the Manager, and turns the Manager's
     * results into UI updates and listener calls.
     */
    private class Controller implements ManagerStateListener {

        /**
         * A full submit: it collects all three values and validates with keepFormOpen false and no
         * element, so every check runs and a clean result triggers the send. Exceptions are logged
         * rather than thrown.
         */
        public void startSendLink() {

            try {
                hiddenInputMethod();

                SparseArray<String> input = new SparseArray<>();
                input.put(InputElement.SHARE_NAME.ordinal(), getShareName());
                input.put(InputElement.RECIPIENTS.ordinal(), getRecipients());
                input.put(InputElement.MESSAGE.ordinal(), getEmailMessage());

                mBodyEditText.validateSubmit();

                mInternalManager.requestValidateInput(input, false, null);
            } catch (Exception e) {
                Log.e("SharePrivateActivity", e.getMessage(), e);
            }
        }

        /**
         * keepFormOpen true makes the check report-only; this path never sends.
         */
        public void validateInput(@NonNull SparseArray<String> input, InputElement inputElement) {

            mInternalManager.requestValidateInput(input, true, inputElement);
        }

        @Override
        public void onSendLinkResponse(OperationResult result) {

            // CANCELED and FAILURE both produce the failure toast.
            boolean isSuccess = result.equals(OperationResult.SUCCESS);
            // The toasts use the application context so they still work if the fragment has been
            // detached by the time the loader finishes.
            Context appContext = WdFilesApplication.getAppContext();
            String message = appContext.getString(isSuccess ? R.string.share_email_sent : R.string.failure);
            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
            if (isSuccess && mApplication != null && mApplication.getMyDeviceActivity() != null) {
                RateAppHelper.showRateDialogIfNeeded(RateAppHelper.SHOW_DIALOG_DELAY_MS, mApplication.getMyDeviceActivity());
            }
        }

        @Override
        public void onValidateInputResponse(SparseArray<String> errors, boolean keepFormOpen) {

            // Valid means no errors at all; a null map is also treated as valid.
            boolean isValid = errors == null || errors.size() == 0;


            // Live validation tells the listener whether the form is valid and clears a recipient
            // error that no longer matches the current one.
            if (keepFormOpen) {
                if (mStatListener != null) {
                    mStatListener.onValidateShareInputResult(isValid);
                }

                resetValidationErrors(errors);
            }

            if (isValid) {
                // Only a full submit sends. The listener hears success right after the request
                // starts, while the loader's real outcome arrives later in onSendLinkResponse.
                if (!keepFormOpen) {

                    mInternalManager.requestSendLink(getEmailAddressesOfRecipients(), getShareName(), getEmailMessage());
                    hiddenInputMethod();
                    if (mStatListener != null) {
                        mStatListener.onSendShareResult(true);
                    }
                }
            } else {
                // Only the recipient error is shown to the user. A message containing '<' or '>'
                // blocks sending without any message of its own.
                String recipientsMessage = errors.get(InputElement.RECIPIENTS.ordinal());
                if (!TextUtils.isEmpty(recipientsMessage)) {
                    setRecipientsValidationError(recipientsMessage);
                }
            }
        }
    }

    /**
     * Runs validation synchronously and starts the background share loader, reporting both results
     * to its ManagerStateListener.
     */
    private class Manager {

        private ManagerStateListener.OperationResult        mOperationResult;
        private ManagerStateListener                        mListener;
        private PrivateAndCollaborativeShareLoader          mPrivateAndCollaborativeShareLoader;

        private Manager(ManagerStateListener controller) {

            mListener = controller;

        }

        /**
         * The third argument receives the message body text, which the loader takes as its
         * subject. A loader is created only when there are files; without one, the recipient list
         * is built but nothing is sent.
         */
        public void requestSendLink(Map<String, String[]> recipients, String shareName, String subject) {

            try {

                List<WdFile> wdFiles = mWdFiles;

                if (wdFiles != null && !wdFiles.isEmpty()) {

                    // Collaborative only when a single folder is shared with view-and-edit
                    // selected.
                    boolean isCollaborative = SharePrivateActivity.ShareType.Collaborative.equals(getSelectedShareType());


                    mPrivateAndCollaborativeShareLoader = new PrivateAndCollaborativeShareLoader(mApplication.getMyDeviceActivity(),
                            wdFiles, shareName, isCollaborative, subject) {
                        @Override
                        protected void onCancelled() {

                            try {

                                super.onCancelled();

                                Manager.this.mOperationResult = ManagerStateListener.OperationResult.CANCELED;
                                Manager.this.mListener.onSendLinkResponse(Manager.this.mOperationResult);
                            } catch (Exception e) {
                                Log.e("SharePrivateActivity", e.getMessage(), e);
                            }
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {

                            try {

                                super.onPostExecute(result);

                                // A false result only shows a failure toast, so the listener is
                                // not told; a true result is reported as SUCCESS.
                                if (!result) {

                                    Toast.makeText(WdFilesApplication.getAppContext(), R.string.failure, Toast.LENGTH_LONG).show();
                                } else {
                                    Manager.this.mOperationResult = ManagerStateListener.OperationResult.SUCCESS;
                                    Manager.this.mListener.onSendLinkResponse(Manager.this.mOperationResult);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }

                    };
                }

                List<ShareLinkingAgent.CreateUser> recipientUserList = new ArrayList<>(recipients.size());
                for (Map.Entry<String, String[]> entry : recipients.entrySet()) {
                    ShareLinkingAgent.CreateUser createUser = new ShareLinkingAgent.CreateUser();
                    createUser.setEmails(Collections.singletonList(entry.getKey()));
                    String [] userNames = entry.getValue();

                    // Index 1 holds the username and index 0 the full name, matching the array
                    // built in getEmailAddressesOfRecipients.
                    String userName = userNames[1];
                    if (!StringUtils.isEmpty(userName)) {
                        // Usernames are lowercased and any character outside A-Z, a-z, 0-9, '_'
                        // and '-' becomes '_'. A leading digit gets a '_' prefix. For example,
                        // "John.Doe" becomes "john_doe", and "9lives" becomes "_9lives".
                        userName = userName.toLowerCase().replaceAll("[^A-Za-z0-9_-]", "_");
                        if (!StringUtils.isEmpty(userName) && Character.isDigit(userName.charAt(0))) {
                            userName = "_" + userName;
                        }

                        createUser.setUserName(userName);
                    }

                    String fullName = userNames[0];
                    if (!StringUtils.isEmpty(fullName)) {
                        // Same character filter as the display-name cleanup, applied again before
                        // sending.
                        fullName = fullName.replaceAll("[^\\p{L}0-9\\-_.\\'; $]", "");
                        createUser.setFullName(fullName);
                    }

                    recipientUserList.add(createUser);
                }

                if (null == mPrivateAndCollaborativeShareLoader) {
                    return;
                }

                mPrivateAndCollaborativeShareLoader.execute(recipientUserList);

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        /**
         * Checks run synchronously, and the result goes straight to the listener. An empty
         * recipient string is always an error. The '<' and '>' check on the message applies only
         * to a full submit (null element) or to elements at or after MESSAGE, so typing in the
         * recipient field never flags the message.
         */
        public void requestValidateInput(SparseArray<String> input, boolean keepFormOpen, InputElement inputElement) {

            SparseArray<String> errors = new SparseArray<>();

            String recipients = input.get(InputElement.RECIPIENTS.ordinal());
            if (recipients == null || recipients.isEmpty()) {
                errors.put(InputElement.RECIPIENTS.ordinal(), getString(R.string.error_share_recipient_empty));
            }

            String message = input.get(InputElement.MESSAGE.ordinal());
            if ((inputElement == null || inputElement.ordinal() >= InputElement.MESSAGE.ordinal()) && !StringUtils.isEmpty(message) && (message.contains("<") || message.contains(">"))) {
                errors.put(InputElement.MESSAGE.ordinal(), getString(R.string.error_share_message_invalid_char));
            }

            mListener.onValidateInputResponse(errors, keepFormOpen);
        }

    }

    /**
     * Only clears a recipient error that differs from the new one; it never sets a new error
     * itself.
     */
    private void resetValidationErrors(SparseArray<String> errors) {

        String recipientsError = errors.get(InputElement.RECIPIENTS.ordinal());
        CharSequence error = mRecipientsEditText.getError();
        String currentError = error != null ? error.toString() : null;
        boolean equals = StringUtils.isEquals(recipientsError, currentError);
        if (!equals) {
            mRecipientsEditText.setError(null);
        }
    }

    /**
     * Private unless the toggle is visible, which requires a single folder, and view-and-edit is
     * selected.
     */
    private SharePrivateActivity.ShareType getSelectedShareType() {
        if (mSwitchShareTypeToggle != null) {
            boolean isEnabled = mViewAndEditMark.isSelected();
            if (isEnabled && mSwitchShareTypeToggle.getVisibility() == View.VISIBLE) {
                return SharePrivateActivity.ShareType.Collaborative;
            }
        }

        return SharePrivateActivity.ShareType.Private;
    }
    private void setPlaceHolderVisible(){
        // A negative column count means the grid has no fixed column number, so the placeholder is
        // left as it is.
        if (mFileThumbGrid.getNumColumns() < 0) {
            return;
        }

        View placeHolder =  mContentView.findViewById(R.id.place_holder);

        // The placeholder is hidden on portrait tablets and whenever the share-type toggle is
        // shown. Otherwise it is visible only while all files fit in one row; with two columns,
        // two files show it and three hide it.
        if ((!mIsPhone && mIsPortraitPad) || (mSwitchShareTypeToggle.getVisibility() == View.VISIBLE)) {
            placeHolder.setVisibility(View.GONE);

        } else {
            placeHolder.setVisibility((mShareGridAdapter.getCount() <= mFileThumbGrid.getNumColumns()) ? View.VISIBLE : View.GONE);
        }
    }

    private void resetGridViewHeight(){
        // Uses the same column rule as changeLayout, so both must change together.
        int gridColumn = mIsPhone || (mIsPortraitPad && !mIsLargePad) ? 2 : 4;

        // One item per row is measured unconstrained, taking items 0 to rowCount - 1 as the row
        // heights. Their heights are summed, and the gaps between rows are added. For example,
        // five files in two columns give three rows, and the height is h0 + h1 + h2 + 2 ×
        // IMAGE_SPACING.
        int rowCount = (int) Math.ceil(1D * mShareGridAdapter.getCount() / gridColumn);
        int totalHeight = 0;
        for (int i = 0; i < rowCount; i++) {
            int measureSpec = View.MeasureSpec.UNSPECIFIED;
            View listItem = mShareGridAdapter.getView(i, null, mFileThumbGrid);
            listItem.measure(measureSpec, measureSpec);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = mFileThumbGrid.getLayoutParams();
        totalHeight = totalHeight + IMAGE_SPACING * (rowCount - 1);

        // The grid may have no layout params yet, so new ones are created before the height is
        // set.
        if (null == params) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totalHeight);
        }

        params.height = totalHeight;
        mFileThumbGrid.setLayoutParams(params);
        setPlaceHolderVisible();
    }

    /**
     * Returning false leaves every editor action to the view's default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }
}
