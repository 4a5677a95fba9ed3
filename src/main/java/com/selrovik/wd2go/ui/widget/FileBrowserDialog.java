/*
 * An AlertDialog that browses the external storage directory, listing folders before files, with a
 * ".." row for going up. FileAdapter fills the list and updates mDir, the path label and the
 * hidden name field. Tapping a folder or ".." calls update again, while tapping a file copies its
 * name into the field. confirm validates that name and passes the outcome to dismissDialog, which
 * writes it into the dialog's private mShowing field by reflection.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileBrowserDialog extends AlertDialog {

    private static final String tag = Log.getTag(FileBrowserDialog.class);

    /**
     * Created in onCreate and kept hidden; null until then.
     */
    private EditText mName;
    private String mFileName;

    private TextView mPathLabel;
    private ListView mBrowser;
    private FileAdapter mFileAdapter = new FileAdapter();

    private AdapterView.OnItemClickListener mItemClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        File fileDir = (File) mFileAdapter.getItem(position);
                        // The adapter stores null as the ".." row, so a null item means moving up
                        // to the parent directory.
                        if (fileDir == null) {
                            mFileAdapter.update(mDir.getParentFile());
                        } else if (fileDir.isDirectory()) {
                            mFileAdapter.update(fileDir);
                        } else {
                            // Tapping a file only takes its name; the directory stays the same.
                            mFileName = fileDir.getName();
                            setPath(mFileName);
                        }
                    } catch (Exception e) {
                        Log.w(tag, e.getMessage(), e);
                    }
                }
            };

    /**
     * The ".." row is never added at this root, so the list cannot navigate above it.
     */
    protected File mExtDirRoot = Environment.getExternalStorageDirectory();

    /**
     * Only FileAdapter.update changes the listed directory after construction.
     */
    protected File mDir = mExtDirRoot;

    public FileBrowserDialog(Context context, int theme, String dftName) {
        super(context, theme);
        mFileName = dftName;
    }

    public FileBrowserDialog(Context context, String dftName) {
        super(context);
        mFileName = dftName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // If any step throws, the exception is logged and super.onCreate at the end is skipped.
        try {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View mView = layoutInflater.inflate(
                    R.layout.dialog_file_browser, null);

            setView(mView);

            mName = (EditText) mView.findViewById(R.id.dlg_file_browser_editor);
            mName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            mName.setVisibility(View.GONE);

            setPath(mFileName);

            mPathLabel = (TextView) mView.findViewById(R.id.dlg_file_browser_path_title);
            mBrowser = (ListView) mView.findViewById(R.id.dlg_file_browser_list);

            // mName and mPathLabel must already be found here, because update writes the path
            // label and reads and rewrites the name field.
            mFileAdapter.update(mExtDirRoot);
            mBrowser.setAdapter(mFileAdapter);
            mBrowser.setOnItemClickListener(mItemClickListener);

            mPathLabel.setText(mDir.getAbsolutePath());

            super.onCreate(savedInstanceState);

        } catch (Exception e) {
            Log.w(tag, e.getMessage(), e);
        }
    }

    public String getPath() {
        // Needs onCreate to have run, since mName is assigned there.
        return FileUtils.concat(new String[]{mDir.getAbsolutePath(), mName.getText().toString()});
    }

    public String getCurrentPath() {
        return mDir.getAbsolutePath();
    }

    private class FileAdapter extends BaseAdapter {

        /**
         * Index 0 holds null as the ".." row whenever mDir is not the root.
         */
        private List<File> mChildren = new ArrayList<File>();
        
        private FilenameFilter filenameFilter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return !filename.startsWith(".");
            }
        };

        private Comparator<File> fileNameComparator = new Comparator<File>() {

            @Override
            public int compare(File lhs, File rhs) {
                // Folders come before files, and items of the same kind sort by name ignoring
                // case: folders Music and docs with files b.txt and A.jpg give docs, Music, A.jpg,
                // b.txt.
                if (lhs.isDirectory() == rhs.isDirectory()) { // both are file or dir
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                } else {
                    if (lhs.isDirectory()) {
                        return -1;
                    } else {
                        return 1;
                    }

                }
            }
        };

        public void update(File dir) {

            try {
                mChildren.clear();

                // listFiles returns null when dir is not a readable directory, leaving at most the
                // ".." row.
                File[] files = dir.listFiles(filenameFilter);

                if (files != null && files.length > 0) {
                    for (int index = 0; index < files.length; index++) {
                        mChildren.add(files[index]);
                    }

                    Collections.sort(mChildren, fileNameComparator);
                }

                // File.equals compares paths, so the ".." row is omitted only at the root itself.
                if (!mExtDirRoot.equals(dir)) {
                    mChildren.add(0, null);
                }

                mDir = dir;

                // Whatever is in the name field survives navigation: it is read back and written
                // in again by setPath.
                String newFileName = getNewFileName();
                if (!StringUtils.isEquals(mFileName, newFileName)) {
                    mFileName = newFileName;
                }

                setPath(mFileName);

                mPathLabel.setText(mDir.getAbsolutePath());

                if (files != null) {
                    Log.d(tag, "files count is " + files.length + "; mChildren count is "
                            + mChildren.size());
                }

                this.notifyDataSetChanged();

            } catch (Exception e) {
                Log.w(tag, e.getMessage(), e);
            }

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView textView = null;

            try {
                Resources res = getContext().getResources();

                File file = (File) getItem(position);
                String label;
                Drawable drawable;

                // The null entry is the parent row, labelled ".." with the outbox icon; folders
                // and files get different icons.
                if (file == null) {
                    drawable = res.getDrawable(R.drawable.ic_list_outbox);
                    label = "..";

                } else {
                    drawable =
                            res.getDrawable(file.isDirectory() ? R.drawable.ic_list_folder
                                    : R.drawable.ic_list_drafts);

                    label = file.getName();
                }

                // setCompoundDrawables draws using the drawable's own bounds, so these are set to
                // its intrinsic size first.
                drawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable
                        .getIntrinsicHeight()));

                // Recycled rows are reused as they are; only new TextViews get the ellipsize,
                // colour and gravity settings.
                if (convertView == null) {
                    textView = new TextView(getContext());
                    textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    textView.setTextColor(Color.WHITE);
                    textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                } else {
                    textView = (TextView) convertView;
                }

                textView.setCompoundDrawables(drawable, null, null, null);
                textView.setText(label);
            } catch (Exception e) {
                Log.i(tag, e.getMessage(), e);
            }

            return textView;
        }

        @Override
        public Object getItem(int position) {
            return mChildren.get(position);
        }

        @Override
        public int getCount() {
            return mChildren.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    private void setPath(String fileName) {
        if (fileName == null || fileName.length() < 0) {
            return;
        }
        mName.setText(fileName);
        mName.setSingleLine(true);
        // The cursor goes just before the last dot, so the extension stays after it: in
        // "report.pdf" the dot is at 6, which puts the cursor before ".pdf". With no dot, or a
        // leading dot as in ".hidden", the cursor goes to the end.
        int end = fileName.lastIndexOf(".");
        if (end > 0) {
            mName.setSelection(end);
        } else {
            mName.setSelection(mName.length());
        }
    }

    private String getNewFileName() {
        // Before onCreate there is no field, so an empty name is reported.
        if (mName != null) {
            return mName.getEditableText().toString();
        }
        return "";
    }

    public boolean confirm() {
        if (mName == null || mName.getText() == null) {
            this.dismissDialog(false);
            return false;
        }

        String folderName = this.mName.getText().toString();
        int errorResourceID = -1;
        // Checks run in order and the first match chooses the message: blank, flagged by
        // StringUtils.containsInvalidCharacters, over 255 characters, then a leading dot. For
        // example, "   " is reported as required.
        if (folderName == null || folderName.trim().length() == 0) {
            errorResourceID = R.string.folder_name_required;
        } else if (StringUtils.containsInvalidCharacters(folderName)) {
            errorResourceID = R.string.contains_invaild_characters;
        } else if (folderName.length() > 255) {
            errorResourceID = R.string.folder_name_too_large;
        } else if (folderName.startsWith(".")) {
            errorResourceID = R.string.folder_name_invaild;
        }

        if (errorResourceID != -1) {
            Toast.makeText(this.getContext(), errorResourceID, Toast.LENGTH_SHORT).show();
            this.dismissDialog(false);
            return false;
        }

        this.dismissDialog(true);
        return true;
    }

    public void dismissDialog(boolean isConfirm) {
        try {
            // Looks two classes up from the runtime class, which reaches Dialog only when the
            // instance is exactly FileBrowserDialog, and sets the private mShowing field there to
            // isConfirm. Any reflection failure is only logged.
            Field field = this.getClass().getSuperclass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(this, isConfirm);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }
}
