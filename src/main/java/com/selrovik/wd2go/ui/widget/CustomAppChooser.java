/*
 * Picks which external app opens a remote file and launches it with an ACTION_VIEW intent.
 * showChooseAppList first looks up a remembered choice for the file's MIME type in private shared
 * preferences and launches it directly if that activity still resolves. Otherwise queryApp fills
 * resolvedAppInfos: no match hands the path to the host's openWithMarketApp, one match launches at
 * once, and several build a dialog whose list is backed by CustomAdapter. Tapping a row launches
 * the shared sendIntent, which queryApp prepared, and can save the choice as the default. The data
 * URI is the stream URL while the file is not downloaded, and otherwise a FileProvider URI for the
 * local copy.
 */
package com.selrovik.wd2go.ui.widget;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.chromecast.CastManager;
import com.selrovik.wd2go.media.fragment.MusicPlayerFragment;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.ui.activity.MyDeviceActivity;
import com.selrovik.wd2go.ui.helper.RateAppHelper;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each showChooseAppList call overwrites needOpenWdActivity, isStreaming, the checkbox state and
 * dialog, so the getters report only the latest request for this host activity.
 */
public class CustomAppChooser{
    
    private AbstractActivity context;
    private PackageManager pm;
    private List<ResolveInfo> resolvedAppInfos;
    /**
     * True when the current file is not downloaded; it makes the intents carry the stream URL
     * instead of a FileProvider URI.
     */
    private boolean isStreaming;
    /**
     * Mirrors the dialog checkbox and is read only when a list row is tapped, to decide whether
     * that choice is persisted.
     */
    private boolean isSetDefaultCheceked = false;
    private WdActivity needOpenWdActivity;
    /**
     * Reused across requests: the constructor sets action and category, queryApp sets data, type
     * and the read grant, and the row click sets the target component just before launch.
     */
    private Intent sendIntent;
    private AlertDialog dialog;
    private static final String TAG = Log.getTag(CustomAppChooser.class);
    /**
     * Private preferences file holding one entry per MIME type, with a "package&activity" value.
     */
    private static final String DEFAULT_OPEN_PREFERENCE = "default_open_preference";

    /**
     * Only records the new state; nothing is written to preferences until a row is tapped.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                isSetDefaultCheceked = isChecked;
                if (Log.DEBUG.get()) {
                    Log.d(TAG, "checked " + isChecked);
                }
            } catch (Exception e) {
            }
        }
    };
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                ResolveInfo appInfo = (ResolveInfo) parent.getItemAtPosition(position);
                if (appInfo != null) {
                    String packageName = appInfo.activityInfo.packageName;
                    String activityName = appInfo.activityInfo.name;
                    // A row lacking either name launches nothing, and the finally block still
                    // closes the dialog.
                    if (StringUtils.isEmpty(packageName) || StringUtils.isEmpty(activityName)) {
                        return;
                    }
                    // The default is saved before launching, so it is kept even if
                    // startActivityForResult then throws.
                    if (isSetDefaultCheceked) {
                        saveAsDefault(packageName, activityName);
                    }
                    
                    // Setting the class name makes the intent explicit, so the chosen activity
                    // opens without a system chooser; data and type already come from queryApp.
                    sendIntent.setClassName(packageName, activityName);
                    context.startActivityForResult(sendIntent, GlobalConstant.MDActivity.REQUEST_OPENING);
                    stopMusicPlayer();
                    RateAppHelper.showRateDialogIfNeeded(RateAppHelper.SHOW_DIALOG_DELAY_MS, context);
                }
            } catch (Exception e) {
                Log.e(TAG, "use specified app open file exception ", e);
            } finally{
                // Runs after the early return and after any caught exception as well, so the
                // dialog closes on every tap.
                dialog.dismiss();
            }
        }
    };
    
    public CustomAppChooser(AbstractActivity context) {
        this.context = context;
        this.pm = context.getPackageManager();
        resolvedAppInfos = new ArrayList<ResolveInfo>();
        // Data, type and flags are added later by queryApp, so this intent is only ready to launch
        // once queryApp has run for the current file.
        sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
    }
    
    /**
     * The flag seeds both the field and the checkbox, so a caller can reopen the dialog in its
     * earlier state. Checks run in order: stored default, no match, single match, then the dialog.
     */
    public void showChooseAppList(WdActivity wDActivity, boolean isSetDefaultChecked){
        this.needOpenWdActivity = wDActivity;
        this.isSetDefaultCheceked = isSetDefaultChecked;
        isStreaming = false;
        try {
        	// isStreaming must be set here, before queryApp and openWithSpecifiedApp read it to
        	// pick the URI.
        	if(!wDActivity.isFileDownloaded()){
        		isStreaming = true;
        	}
            // A remembered app skips the dialog entirely, so the user sees no checkbox for that
            // type until the defaults are cleared.
            String[] defaultAppInfo = queryDefaultApp(needOpenWdActivity);
            if(defaultAppInfo != null){
                openWithSpecifiedApp(wDActivity, defaultAppInfo);
                return;
            }
            
            // The list is cleared before it is refilled, so apps found for an earlier file do not
            // carry over.
            resolvedAppInfos.clear();
            queryApp(wDActivity);
            // queryApp catches its own errors, so a failed query also lands in this empty-list
            // branch.
            if(resolvedAppInfos.isEmpty()){
                context.openWithMarketApp(this.needOpenWdActivity.fullPath);
                return;
            }else if(resolvedAppInfos.size() == 1){
                ResolveInfo appInfo = resolvedAppInfos.get(0);
                openWithSpecifiedApp(wDActivity, new String[]{appInfo.activityInfo.packageName, appInfo.activityInfo.name});
                return;
            }

            LayoutInflater inflater = LayoutInflater.from(context);
            LinearLayout appChooserLayout = (LinearLayout)inflater.inflate(R.layout.app_chooser_layout, null);
            CheckBox setDefaultBut = (CheckBox)appChooserLayout.findViewById(R.id.set_default_but);
            setDefaultBut.setChecked(isSetDefaultChecked);
            setDefaultBut.setOnCheckedChangeListener(checkedChangeListener);
            
        	String mimeType = MimeTypeUtils.getMimeType(wDActivity.fullPath);
        	// The cast row appears only for MP4 files while the cast manager is ready; its click
        	// casts through MyDeviceActivity, so this path expects the host activity to be one.
        	if(MimeTypeUtils.isMP4(mimeType) && CastManager.getInstance().isReady()){
        	    LinearLayout castLayout = (LinearLayout)appChooserLayout.findViewById(R.id.video_cast_layout);
        	    castLayout.setVisibility(View.VISIBLE);
        	    ImageView iconIv = (ImageView)castLayout.findViewById(R.id.choose_app_icon);
        	    iconIv.setImageResource(R.drawable.ic_cast_off_light);
        	    TextView castLabel = (TextView)castLayout.findViewById(R.id.choose_app_label);
        	    castLabel.setText(com.selrovik.wd2go.R.string.chromecast);
        	    castLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					    ((MyDeviceActivity)context).castVideo(wDActivity);
						dialog.dismiss();
					}
				});
        	}
        	
            ListView appList = (ListView) appChooserLayout.findViewById(R.id.choose_app_list);
            appList.setAdapter(new CustomAdapter());
            appList.setOnItemClickListener(itemClickListener);
            
            // The themed wrapper applies the dialog style without changing the host activity's
            // theme.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.move_file_dialog));
            builder.setView(appChooserLayout);
            
            dialog = builder.create();
            // initDialog needs the created dialog's window and the list's layout params, so it
            // runs between create() and show().
            initDialog(appList);
            dialog.show();
            
        } catch (Exception e) {
            Log.e(TAG, "open choose app dialog exception ", e);
            // Fallback when anything above throws: a plain implicit ACTION_VIEW lets the system
            // pick the app, with the URI chosen by isStreaming as elsewhere.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String mimeType = MimeTypeUtils.getMimeType(wDActivity.fullPath);
                intent.setDataAndType(isStreaming ? Uri.parse(wDActivity.streamUrl) : FileProvider.getUriForFile(context, "com.selrovik.wd2go.provider",wDActivity.getDownloadedFile()), mimeType);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivityForResult(intent, GlobalConstant.MDActivity.REQUEST_OPENING);
            } catch (Exception e2) {
                Log.e(TAG, "start activity use normal intent exception ", e2);
            }
        }
    }
    
    /**
     * Caps the list height. Preferred height is one item height per app; the cap is 3/5 of screen
     * height on phones, else 3/5 of maxWidth, half the larger screen side. Example: a 1080x1920
     * phone with 8 apps of 96 px wants 768 against a cap of 1152, so nothing changes; a 2560x1600
     * tablet gives maxWidth 1280 and cap 768, so 10 apps (960) are held to 768.
     */
    private void initDialog(ListView listView){
        int height = context.getWdApplication().getHeight();
        int width = context.getWdApplication().getWidth();
        int itemHeight = (int) context.getResources().getDimension(R.dimen.file_item_height);
        int preferHeight = itemHeight * resolvedAppInfos.size();
        int maxHeight = height*3/5;
        int maxWidth = width / 2;
        if (height > width) {
            maxWidth = height / 2;
        }
        if (!context.isPhone()) {
            maxHeight = maxWidth * 3 / 5;
        }
        int realHeight = preferHeight > maxHeight ? maxHeight : preferHeight;
        if (context.isPhone()) {
            dialog.getWindow().setGravity(Gravity.CENTER);
        } else {
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
        // Only the capped case sets an explicit height; otherwise the list keeps the height from
        // its layout.
        if (realHeight == maxHeight) {
            listView.getLayoutParams().height = maxHeight;
        }
    }
    
    /**
     * Called after another app is launched: for audio or video files the in-app player is stopped
     * if playing, while other types leave it running.
     */
    private void stopMusicPlayer(){
        if ((MimeTypeUtils.isAudio(MimeTypeUtils.getMimeType(needOpenWdActivity.fullPath))
				|| MimeTypeUtils.isVideo(MimeTypeUtils.getMimeType(needOpenWdActivity.fullPath)))
				&& MusicPlayerFragment.player != null
				&& MusicPlayerFragment.player.isPlaying()) {
			MusicPlayerFragment.player.stopPlayer();
		}
    }
    
    /**
     * For Google app types the MIME type is taken from the downloaded file's path instead of the
     * remote path.
     */
    private void queryApp(WdActivity wdActivity){
        try {
            String mimeType = MimeTypeUtils.getMimeType(wdActivity.fullPath);
            File downloadedFile = null;
            if (MimeTypeUtils.isGoogleAppType(mimeType)) {
                downloadedFile = wdActivity.getDownloadedFile();
                mimeType = MimeTypeUtils.getMimeType(downloadedFile.getPath());
            }
            
            // Uses the stream URL only when streaming and that URL is non-null; otherwise the
            // local copy's FileProvider URI.
            Uri downloadedUri = null;
            if (isStreaming && wdActivity.streamUrl != null) {
                downloadedUri = Uri.parse(wdActivity.streamUrl);
            } else {
                downloadedUri = FileProvider.getUriForFile(context, "com.selrovik.wd2go.provider",wdActivity.getDownloadedFile());
            }
			// The read grant lets the receiving app open the FileProvider URI when the row click
			// later launches sendIntent.
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.setDataAndType(downloadedUri, mimeType);
            
            Intent queryIntent = new Intent(Intent.ACTION_VIEW);
            queryIntent.setDataAndType(downloadedUri, mimeType);
            queryIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The first query uses the chosen URI; if nothing matches, it retries without the
            // category, using the local file's FileProvider URI and MATCH_DEFAULT_ONLY.
            List<ResolveInfo> appList = pm.queryIntentActivities(queryIntent, PackageManager.GET_ACTIVITIES);
            if(appList == null || appList.isEmpty()){
                queryIntent = new Intent(Intent.ACTION_VIEW);
                queryIntent.setDataAndType(FileProvider.getUriForFile(context, "com.selrovik.wd2go.provider",wdActivity.getDownloadedFile()), mimeType);
                appList = pm.queryIntentActivities(queryIntent, PackageManager.MATCH_DEFAULT_ONLY);
            }
            
            if(!appList.isEmpty()){
                for(ResolveInfo resolveInfo : appList){
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    // Activities whose package or class name contains this app's own package
                    // segment are dropped, so the app never lists itself.
                    if(!activityInfo.packageName.contains("wd2go") && !activityInfo.name.contains("wd2go")){
                        resolvedAppInfos.add(resolveInfo);
                    }
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "query suitable app exception ", e);
        }
    }
    
    /**
     * Checks that a stored component still exists: getActivityInfo throws NameNotFoundException
     * for an uninstalled one, which is caught and logged, leaving the result false.
     */
    private boolean isAppInstall(String[] appInfo){
        boolean isInstall = false;
        try {
            ComponentName componentName = new ComponentName(appInfo[0], appInfo[1]);
            ActivityInfo activityInfo = pm.getActivityInfo(componentName, PackageManager.GET_INTENT_FILTERS);
            if (activityInfo != null) {
                String packageName = activityInfo.packageName;
                String appName = activityInfo.name;
                if (StringUtils.isEmpty(packageName) || StringUtils.isEmpty(appName)) {
                    isInstall = false;
                } else if (StringUtils.isEquals(packageName, appInfo[0]) && StringUtils.isEquals(appName, appInfo[1])) {
                    isInstall = true;
                    if (Log.DEBUG.get()) {
                        Log.d(TAG, "default app exist");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "query default appinfo exception " + appInfo, e);
        }
        return isInstall;
    }
    
    /**
     * One entry per MIME type, keyed by the type of the file's full path, with the value
     * "package&activity". A later choice for the same type overwrites it.
     */
    private void saveAsDefault(String packageName, String appName){
        // commit() writes synchronously, so queryDefaultApp sees the choice on the very next
        // request.
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(DEFAULT_OPEN_PREFERENCE, Context.MODE_PRIVATE).edit();
            String mimeType = MimeTypeUtils.getMimeType(needOpenWdActivity.fullPath);
            editor.putString(mimeType, packageName + "&" + appName);
            editor.commit();
            if (Log.DEBUG.get()) {
                Log.d(TAG, "save " + mimeType + " default open app " + packageName + "&" + appName);
            }
        } catch (Exception e) {
            Log.e(TAG, "save as default exception ", e);
        }
    }
    
    /**
     * Returns {package, activity} only if the stored value splits on & into two non-empty parts
     * and that component is still installed, else null. Example: "pkg&pkg.Viewer" gives two parts;
     * a value with a second & gives three and is ignored.
     */
    private String[] queryDefaultApp(WdActivity wdActivity){
        String[] appinfo = null;
        String mimeType = MimeTypeUtils.getMimeType(wdActivity.fullPath);
        try {
            Object pre = context.getSharedPreferences(DEFAULT_OPEN_PREFERENCE, Context.MODE_PRIVATE);
            SharedPreferences sharedPreferences = (SharedPreferences)pre;
            if(sharedPreferences != null){
                String packageAndClass = sharedPreferences.getString(mimeType, null);
                if(StringUtils.isEmpty(packageAndClass)){
                    return null;
                }
                String[] infos = packageAndClass.split("&");
                if(infos != null && infos.length == 2 && !StringUtils.isEmpty(infos[0]) && !StringUtils.isEmpty(infos[1]) && isAppInstall(infos)){
                    appinfo = infos;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "query default app open "+mimeType+" type file exception ", e);
        }
        return appinfo;
    }
    
    /**
     * Builds an explicit intent for the given component, with the URI picked by isStreaming and a
     * read grant; failures are only logged, so nothing opens.
     */
    private void openWithSpecifiedApp(WdActivity wDActivity, String[] appInfo){
        try {
            String mimeType = MimeTypeUtils.getMimeType(wDActivity.fullPath);
            Uri downloadedUri = null;
            if (isStreaming) {
                downloadedUri = Uri.parse(wDActivity.streamUrl);
            } else {
                downloadedUri = FileProvider.getUriForFile(context, "com.selrovik.wd2go.provider",wDActivity.getDownloadedFile());
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(downloadedUri, mimeType);
            intent.setClassName(appInfo[0], appInfo[1]);
            context.startActivityForResult(intent, GlobalConstant.MDActivity.REQUEST_OPENING);
            stopMusicPlayer();
        } catch (Exception e) {
            Log.e(TAG, "open file with defualt app exception ", e);
        }
    }
    
    public WdActivity getNeedOpenedWdActivity(){
        return needOpenWdActivity;
    }
    
    public boolean isChecked(){
        return isSetDefaultCheceked;
    }
    
    /**
     * False until a dialog has been built; direct launches never create one.
     */
    public boolean isShowing(){
        return dialog == null ? false : dialog.isShowing();
    }
    
    public void dismiss(){
        try {
            if (dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, "close choose app exception ", e);
        }
    }
    
    /**
     * True when the preferences file holds at least one entry of any MIME type.
     */
    public static boolean haveDefaultSettingStored(Context context){
        boolean have = false;
        try {
            Object pre = context.getSharedPreferences(DEFAULT_OPEN_PREFERENCE, Context.MODE_PRIVATE);
            SharedPreferences sharedPreferences = (SharedPreferences)pre;
            if(sharedPreferences != null && sharedPreferences.getAll() != null && sharedPreferences.getAll().size() > 0){
                have = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "query have default setting exception ", e);
        }
        return have;
    }
    
    /**
     * Clearing every entry sends each type back through the chooser on its next open.
     */
    public static void cleanAllDefaultApp(Context context){
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(DEFAULT_OPEN_PREFERENCE, Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.commit();
            if (Log.DEBUG.get()) {
                Log.d(TAG, "clean all default app finished");
            }
        } catch (Exception e) {
            Log.e(TAG, "clean all default app exception ", e);
        }
    }
    
    /**
     * Reads resolvedAppInfos directly, so it shows whatever queryApp last put there.
     */
    private class CustomAdapter extends BaseAdapter{
        
        @Override
        public int getCount() {
            return resolvedAppInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return resolvedAppInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                final ResolveInfo appInfo = resolvedAppInfos.get(position);
                
                // A recycled row is reused, but icon and label are loaded from the PackageManager
                // on every bind because it may have shown another app.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    convertView = inflater.inflate(R.layout.app_chooser_item, null);
                }
                ImageView appIcon = (ImageView)convertView.findViewById(R.id.choose_app_icon);
                TextView applabel = (TextView)convertView.findViewById(R.id.choose_app_label);
                
                appIcon.setImageDrawable(appInfo.loadIcon(pm));
                applabel.setText(appInfo.loadLabel(pm));
            } catch (Exception e) {
                Log.e(TAG, "build app exception ", e);
            }
            
            return convertView;
        }
        
    }

}
