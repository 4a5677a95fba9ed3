/*
 * Shows the shared NewPlayer singleton's current track with play, pause, previous and next
 * buttons, a seek bar and an audio visualizer. The player reports back through playListener, whose
 * view-changing callbacks post messages to mHandler so the changes run on the main thread; a play
 * request starts a PlayLoader, which calls playUrl on a background thread and records activity
 * entries. onCreate binds the views and registers the listener. onResume links the visualizer
 * except on landscape tablets, onPause and onDestroy release it, and onDestroy and onBackPressed
 * detach the listener. A helper also copies content from a URI into a per-URI folder under
 * external storage.
 */
package com.selrovik.musicplayer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.model.MediaData;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.widget.visualizer.VisualizerView;
import com.selrovik.wd2go.ui.widget.visualizer.renderer.BarGraphRenderer;
import com.selrovik.wd2go.ui.widget.visualizer.renderer.CircleBarRenderer;
import com.selrovik.wd2go.ui.widget.visualizer.renderer.CircleRenderer;
import com.selrovik.wd2go.ui.widget.visualizer.renderer.LineRenderer;
import com.selrovik.wd2go.util.DialogUtils;
import com.selrovik.wd2go.util.DisplayUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;

public class NewMusicPlayerActivity extends Activity {

	private static final String tag = Log.getTag(NewMusicPlayerActivity.class);
	
	private Context mContext;
	private ListView playListView;
	
	/**
	 * Message for update name or playAudio
	 */
	private static final int HANDLE_WHAT_SHOW_TOAST = 0;
	/**
	 * Codes read by the switch in mHandler; each listener callback that touches a view posts one
	 * of these instead of changing the view itself.
	 */
	private static final int HANDLE_WHAT_SHOW_NAME = 1;
	private static final int HANDLE_WHAT_PLAY = 2;
	/**
	 * Code 3 is skipped in this run because HANDLE_WHAT_SHOW_DAILOG below uses it, so every code
	 * stays distinct.
	 */
	private static final int HANDLE_WHAT_UPDATE_PROGRESS = 4;
	private static final int HANDLE_WHAT_UPDATE_SECOND_PROGRESS = 5;
	private static final int HANDLE_WHAT_INIT_SEEKBAR = 6;
	private static final int HANDLE_WHAT_INIT_PLAYBUTTON = 7;
	
	private static final int HANDLE_WHAT_SHOW_DAILOG = 3;
	
	/**
	 * Player
	 */
	public static NewPlayer player = null;
	
	private WdFilesApplication mWdFilesApplication;
	
	/**
	 * MD5 of this class's fully qualified name, so the value stays the same while the class name
	 * is unchanged.
	 */
	public static final String UID = StringUtils.md5(NewMusicPlayerActivity.class.getName());
	
	public static final String INTENT_EXTRA_KEY_UID = "MusicPlayerActivity.uid"; 
	
	private TextView audioName;
	
	private ImageView coverImageThumbNail;
	
	private ImageView coverImage;
	
	private Button playMusic;
	
	private Button showPlayListBut;
	
	private Button pauseMusic;
	
	// the next button
	private Button playNextMusic;
	
	private Button playPrevMusic;
	
	private Button shuffle;
	
	private Button order;
	
	private MusicAdapter adapter;
	
	private SeekBar skbProgress;
	
	private boolean isResume = false;
	
	VisualizerView mVisualizerView;
	
	private Button mVolumeMuteButton;
	
	/**
	 * Aliases of the Configuration constants, used both to lock phones to portrait and to test the
	 * current orientation in isLandscapePad.
	 */
	private static final int ORIENTATION_PORTRAIT = Configuration.ORIENTATION_PORTRAIT;
	
	private static final int ORIENTATION_LANDSCAPE = Configuration.ORIENTATION_LANDSCAPE;
	
	/**
	 * Receives callbacks from the singleton player. Callbacks that change views send a message to
	 * mHandler, so the update runs on the handler's thread whichever thread the player calls from.
	 */
	private NewPlayer.MusicPlayerListener playListener = new NewPlayer.MusicPlayerListener(){

		@Override
		public int getLocalMusicIndex(File[] files) {
			return 0;
		}
		
		@Override
		public void setDisplayName(String displayName,boolean isNeedNotifyActivity) {
			// isNeedNotifyActivity is ignored; the name travels as msg.obj and is set on audioName
			// by the HANDLE_WHAT_SHOW_NAME case.
			Message msg = mHandler.obtainMessage(HANDLE_WHAT_SHOW_NAME, displayName);
			mHandler.sendMessage(msg);
		}

		@Override
		public void showDialog(String str, Runnable ok) {
		}

		@Override
		public void showDialog(int id,Runnable ok) {
			showDialog(getString(id),ok);
		}

		@Override
		public void showDialogMessage(int id) {
			// The string resource is formatted with the title currently shown in audioName, and
			// dismissing the error finishes the activity.
			DialogUtils.error(NewMusicPlayerActivity.this, null, String.format(getString(id), audioName.getText()), 
					new Runnable(){
						@Override
						public void run() {
							finish();
						}
					});
		}

		@Override
		public void playMusic(String file,boolean isNeedNotifyActivity) {
			// The path is not played here: the handler starts a PlayLoader, so playUrl runs off
			// the main thread.
			Message msg = mHandler.obtainMessage(HANDLE_WHAT_PLAY, file);
			mHandler.sendMessage(msg);
		}

		@Override
		public int getMaxValue() {
			// This and getCurrentProgress read the seek bar directly rather than through the
			// handler.
			return skbProgress.getMax();
		}

		@Override
		public int getCurrentProgress() {
			return skbProgress.getProgress();
		}

		@Override
		public void updateProgress(int progress) {
			Message msg = mHandler.obtainMessage(HANDLE_WHAT_UPDATE_PROGRESS);
			// The int progress rides in arg1, so no object is needed for the message.
			msg.arg1 = progress;
			mHandler.sendMessage(msg);
		}

		@Override
		public void updateBufferProgress(int progress) {
			Message msg = mHandler.obtainMessage(HANDLE_WHAT_UPDATE_SECOND_PROGRESS);
			msg.arg1 = progress;
			mHandler.sendMessage(msg);
		}

		@Override
		public boolean isSeekBarPressed() {
			return false;
		}
		
		@Override
		public void initSeekBar(){
			mHandler.sendEmptyMessage(HANDLE_WHAT_INIT_SEEKBAR);
		}

		@Override
		public void showToastMessage(int resid) {
			NewMusicPlayerActivity.this.showToastMessage(String.format(getString(resid), audioName.getText()));
		}

		@Override
		public void showPausOrPlayIcon() {
		}
	};
		
	/**
	 * Created while the activity is constructed, so it runs messages on the main thread. Any
	 * exception in a case, such as a non-String obj, is caught, so one bad message does not stop
	 * the activity.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
				switch(msg.what){
				case HANDLE_WHAT_SHOW_TOAST:{
					String msgStr = (String)msg.obj;
					Toast.makeText(NewMusicPlayerActivity.this, msgStr, Toast.LENGTH_LONG).show();
				}
				break;
				case HANDLE_WHAT_SHOW_NAME:{
					String name = (String)msg.obj;
					audioName.setText(name);
				}
				break;
				case HANDLE_WHAT_PLAY:{
					String musicUrl = (String)msg.obj;
					// A new task for each message, because an AsyncTask instance can be executed
					// only once.
					PlayLoader playLoader = new PlayLoader();
					playLoader.execute(musicUrl);
				}
				break;
				case HANDLE_WHAT_UPDATE_PROGRESS:{
					int progress = msg.arg1;
					skbProgress.setProgress(progress);
				}
				break;
				case HANDLE_WHAT_UPDATE_SECOND_PROGRESS:{
					int secondProgress = msg.arg1;
					skbProgress.setSecondaryProgress(secondProgress);
				}
				break;
				case HANDLE_WHAT_INIT_SEEKBAR:{
					skbProgress.setProgress(0);
					skbProgress.setSecondaryProgress(0);
				}
				break;
				case HANDLE_WHAT_INIT_PLAYBUTTON:{
					// Picks the pause or play button from the player's live playing state.
					showPausButton(player.isPlaying());
				}
				break;
				case HANDLE_WHAT_SHOW_DAILOG:{
				}
				
				break;
				default:
				break;
				}
			}catch (Exception e) {}
		}
	};
	
	@Override
	public void onCreate(Bundle icicle){
		try{
			super.onCreate(icicle);
			// Must precede setContentView, because window features can't be requested once content
			// is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			mWdFilesApplication = (WdFilesApplication)getApplication();
			// Phones are locked to portrait, so only tablets can reach the landscape pad layout
			// chosen below.
			final boolean isPhone = DisplayUtils.isPhone(mWdFilesApplication);
			if(isPhone){
				setRequestedOrientation(ORIENTATION_PORTRAIT);
			}
			if(isLandscapePad()){
				setContentView(R.layout.act_new_player_layout_pad);
			}else{
				setContentView(R.layout.act_new_player_layout);
			}
			audioName = (TextView)findViewById(R.id.music_title);
		
			coverImageThumbNail = (ImageView)findViewById(R.id.song_cover_thumbNail);
			
			playMusic = (Button)findViewById(R.id.play);
			playMusic.setOnClickListener(onClickListener);
			
			pauseMusic = (Button)findViewById(R.id.pause);
			pauseMusic.setOnClickListener(onClickListener);
			
			playPrevMusic = (Button)findViewById(R.id.prev_music);
			playPrevMusic.setOnClickListener(onClickListener);
			
			playNextMusic = (Button)findViewById(R.id.next_music);
			playNextMusic.setOnClickListener(onClickListener);
			
			showPlayListBut = (Button)findViewById(R.id.playlist_button);
			skbProgress = (SeekBar) this.findViewById(R.id.skbProgress);
			coverImage = (ImageView)findViewById(R.id.song_cover);
			
			skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
			
			// Base context used by MusicAdapter to get its LayoutInflater.
			mContext = getBaseContext();
			
			// The player is a process-wide singleton, so registering the listener here redirects
			// its callbacks to this activity instance; onDestroy and onBackPressed clear it again.
			player = NewPlayer.getInstance();
			player.setMusicPlayerListener(playListener);
			initUI();
		}catch(Exception e){
			// Any failure while binding views finishes the activity instead of leaving a
			// half-built screen.
			Log.e(tag, "play music exception ",e);
			finish();
		}
	}
	
	@Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        try {
            Log.e(tag,"on RestoreInstance");
        } catch (final Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	@Override
	public void onResume() {
		try{
			// Landscape tablets skip the visualizer. Elsewhere it is relinked on every resume
			// because onPause releases it.
			if(!isLandscapePad()){
				initVisualizerView();
			}
		}catch(Exception e){
			Log.e(tag, "onResume exception ", e);
		}
		Log.e(tag,"onResume");
		super.onResume();
	}
	
	@Override
    protected void onSaveInstanceState(final Bundle outState) {
		Log.e(tag,"onsaveInstance");
        super.onSaveInstanceState(outState);
    }

	@Override
	protected void onPause() {
		// Releases the visualizer on every pause; onResume links it again.
		cleanUp();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		cleanUp();
		if(player != null) {
			player.setMusicPlayerListener(null);
		}
		// Drops pending messages so handleMessage does not touch views of a destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		Log.e(tag,"onDestory");
		super.onDestroy();

	}

	
	/**
	 * Copies a mail attachment into the local cache directory
	 * and returns the copied file.
	 * @param uri
	 * @return
	 */
	public File getMailAttachedFile(Uri uri){
		// Finds a file name, falls back to a resource name, then returns an existing copy or makes
		// a new one in a folder keyed by the URI.
		Cursor cursor = null;
		try {
			String name = getBaseContext().getString(R.string.mail_attached_name);
			String uriStr = null;
			uriStr = uri.toString();

			// Only URIs outside the email attachment provider are queried for a display name; for
			// that provider the resource default name is kept.
			if(uriStr != null && !uriStr.contains("content://com.android.email.attachmentprovider")){

				cursor= getContentResolver().query(
						uri, 
						null, 
						null, 
						null, 
						null);
				cursor.moveToFirst();
				int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (nameIndex >= 0) {
					name = cursor.getString(nameIndex);
				}
			}

			if(name != null) {
				// Keeps only the last path segment, so a provider name like "a/b/song.mp3" becomes
				// "song.mp3"; an empty name, "." or ".." then falls back to the default.
				name = new File(name).getName();
			}
			if(name == null || name.length()==0 || name.equals(".") || name.equals("..")) {
				name = getBaseContext().getString(R.string.mail_attached_name);
			}
			File outFile = Environment.getExternalStorageDirectory();
			// With no external storage directory, outFile is null, so null is returned.
			if(outFile == null){
				Log.w(tag,"ExternalStorageDirectory is NOT exists!!!");
				return outFile;
			}else{
				// The copy lands in <external>/Android/data/<package>/files/Local/<md5 of
				// uri>/<name>, so two URIs with the same file name get separate folders.
				File tempDir = new File(outFile,"Android/data/"+getBaseContext().getPackageName()+"/files/Local");
				if(!tempDir.exists()){
					// mkdirs also creates any missing parent directories.
					tempDir.mkdirs();
				}
				tempDir = new File(tempDir,StringUtils.getMD5HashCode(uriStr));
				if(!tempDir.exists()){
					tempDir.mkdir();
				}
				outFile = new File(tempDir.getAbsolutePath(),name);
				// An existing file is returned without copying, so later calls reuse the cached
				// copy.
				if(outFile.exists()){
					return outFile;
				}else{
					// The bytes are read from the activity intent's data URI.
					InputStream in = getContentResolver().openInputStream(getIntent().getData());
					FileOutputStream ostream = null;
					boolean copied = false;
					try{
						ostream = new FileOutputStream(outFile,true);
						byte[] content = new byte[1024];
						int length;
						// Copies in 1024-byte chunks until read returns -1 at end of stream.
						while((length = in.read(content)) != -1) {
							ostream.write(content, 0, length);
						}
						ostream.close();
						ostream = null;
						copied = true;
					}finally{
						if(ostream != null){
							try{ ostream.close(); }catch(Exception closeEx){}
						}
						if(in != null){
							try{ in.close(); }catch(Exception closeEx){}
						}
						// If the copy fails partway, the partial file is deleted so the exists
						// check in a later call cannot return a truncated copy.
						if(!copied){
							outFile.delete();
						}
					}
					if(outFile.exists()){
						return outFile;
					}else{
						return null;
					}
				}
			}
		}catch(Exception e){
			// Any exception, including a failed query, gives null; the finally block still closes
			// the cursor.
			Log.i(tag,e.getMessage(),e);
			return null;
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns the files in the given file's folder that pass both MimeTypeUtils.isAudio and isMP3.
	 * A missing file shows an alert, finishes the activity and returns null.
	 */
	private File[] getAudioFileList(File file){
		File[] fileList = null;
		if(file != null && file.exists()) {
				FileFilter fileFilter = new FileFilter(){
					@Override
					public boolean accept(File pathname) {
						return (MimeTypeUtils.isAudio(pathname) && MimeTypeUtils.isMP3(pathname.getAbsolutePath()));
					}
				};
				// File.listFiles returns null if the parent is not a readable directory.
				fileList = file.getParentFile().listFiles(fileFilter);
		}else{
			DialogUtils.alert(this, getString(R.string.error), getString(R.string.OpenImageFail), null);
			finish();
		}
		return fileList;
	}
	
	private void initUI(){
		try{
			if(player != null){
				if(player.isShuffle()){
				}
				if(player.isCyclePaly()){
				}
				// set the music name
				setMusicName(player.getCurrentMusicName());
			}
		}catch(Exception e){
			Log.e(tag, "init UI exception",e);
		}
	}
	
	private void setMusicName(String musicName){
		audioName.setText(musicName);
	}
	
	/**
	 * Turns each bar position into a position in the player's duration units but seeks only when
	 * the touch ends, so dragging does not seek on every step.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int relativeProgress = 0;
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			try{
				if(player != null) {
					// The long cast keeps the product from overflowing: with duration 240000,
					// progress 500 and max 1000 the result is 120000, but a duration of 3000000
					// times progress 1000 exceeds the int range. A max of 0 throws, and the catch
					// logs it.
					relativeProgress = (int) ((long) player.getDuration() * progress / seekBar.getMax());
				}
			}catch(Exception e){
				Log.i(tag,e.getMessage(),e);
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if(player != null) {
				// onProgressChanged runs for programmatic updates as well as drags, so
				// relativeProgress holds whichever change came last.
				player.seekTo(relativeProgress);
			}
		}
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The item is whatever MusicAdapter.getItem returns, a File or a MediaData, passed
			// through unchanged.
			Object object = parent.getItemAtPosition(position);
			player.playSelectAudio(object);
		}		
	};
	
	private View.OnClickListener onClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Buttons are told apart by view id; prev and next pass true for both player flags.
			switch(id){
				case R.id.prev_music:
			       player.playPrevAudio(true, true);
				   break;
				
				case R.id.pause:
				  pause();
				  break;
				  
				case R.id.play:
				  play();
				  break;
				  
				case R.id.next_music:
				   player.playNextAudio(true, true);
				   break;
		     default:
		    	 
					break;
			}
		}
	};
	
	private void play(){
		player.start();
		// The button swaps at once instead of waiting for a player callback.
		showPausButton(true);
	}
	
	private void pause(){
		player.pause();
		showPausButton(false);
	}
	
	/**
	 * true means playing: pause is shown and play hidden, so exactly one of the two is visible.
	 */
	private void showPausButton(boolean flag){
		 if(flag){
			 pauseMusic.setVisibility(View.VISIBLE);
		     playMusic.setVisibility(View.GONE);
		 }else{
			 playMusic.setVisibility(View.VISIBLE); 
		     pauseMusic.setVisibility(View.GONE);
		 }
	}
	
	private void showToastMessage(String msg) {
	}
	

	
	@Override
	public void onBackPressed() {
		try{
			if(player != null) {
				// Detaches before leaving so player callbacks no longer reach this activity.
				player.setMusicPlayerListener(null);
			}
			super.onBackPressed();
		}catch(Exception e){
			Log.e(tag, "onBackPressed",e);
		}
	}

	/**
	 * Runs playUrl on a background thread, then records an activity entry for the played path.
	 */
	private class PlayLoader extends AsyncTask<String,Integer,Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			String path = null;
			try{
				// A null argument leaves path null, and new File(null) then throws, so the task
				// returns false.
				if(params[0] != null){
					path = params[0];
				}
				// Resets the player's retry counter before each new play.
				player.retryTimes = 0;
				player.playUrl(path, player.getMusicIndex(),false);
				// The default "View" entry is replaced by the media list's entry when a list
				// exists; with no list an extra "Download" entry is added first, and either way
				// wdActivity is then added.
				WdActivity wdActivity = new WdActivity(path, new File(path), "View", 0);
				if(player.getMediaList() != null){
					wdActivity = player.getMediaList().getCurrentWdActivity(player.getMusicIndex());
				}else{
					mWdFilesApplication.getWdFileManager().getWdFileSystem(null).addToWdActivity(new WdActivity(path, new File(path), "Download", -6));
				}
				mWdFilesApplication.getWdFileManager().getWdFileSystem(null).addToWdActivity(wdActivity);
			}catch(Exception e){
				Log.e(tag, "PlayLoader --> doInBackground",e);
				return false;
			}
			return true;
		}
		
		@Override
		protected void onCancelled() {
			try {
				super.onCancelled();
			} catch (Exception e) {
				Log.i(tag,e.getMessage(),e);
			}
		}

		@Override
		protected void onPreExecute() {
			try{
				super.onPreExecute();
			}catch(Exception e){
				Log.i(tag,e.getMessage(),e);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try{
				super.onPostExecute(result);
			}catch(Exception e){
				Log.i(tag,e.getMessage(),e);
			}
		}
	}
	
	// check is pad and landscape
	private boolean isLandscapePad(){
		// Reads the current configuration on each call; true only for a non-phone device in
		// landscape.
		final int mOrientation = getResources().getConfiguration().orientation;
		return (!DisplayUtils.isPhone(mWdFilesApplication) && mOrientation == ORIENTATION_LANDSCAPE);
	}
	
	/**
	 * Count and items are read from the player on every call, so the list follows the player's
	 * media data and is empty when there is no player.
	 */
	class MusicAdapter extends BaseAdapter {

		LayoutInflater inflater = null;
		MusicAdapter(){
			inflater = LayoutInflater.from(mContext);
		}
		
		@Override
		public int getCount() {
			return player != null ? player.getMediaDataSize() : 0;
		}

		@Override
		public Object getItem(int position) {
			return player != null ? player.getMediaData(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View music_item = convertView;
	    	// Reuses a recycled row when the ListView supplies one and inflates only otherwise.
	    	if(music_item == null){
	    		music_item = inflater.inflate(R.layout.music_item_layout, null);
	    	}
	    	TextView musicName = (TextView) music_item.findViewById(R.id.music_name);
	    	Object data = getItem(position);
	    	if(data != null){
	    		// Rows are either a File, shown by file name, or a MediaData, shown by its
	    		// WdActivity name; any other type throws ClassCastException.
	    		if(data instanceof File){
	    			File downloadFile = (File)data;
	    			musicName.setText(downloadFile.getName());
	    		}else{
	    			MediaData mediaData = (MediaData)data;
	    			WdActivity wdActivity = mediaData.getWdActivity();
	    			musicName.setText(wdActivity.getName());
	    		}
	    	}else{
	    		music_item = null;
	    	}
			return music_item;
		}		
	}
	
	private void initVisualizerView(){
		// Links the visualizer to the player's MediaPlayer, then clearPressed resets it to a
		// single circle renderer.
		MediaPlayer myplayer = player.getMediaPlayer();
		mVisualizerView = (VisualizerView)findViewById(R.id.visualizerView);
		if(mVisualizerView != null){
		mVisualizerView.link(myplayer);
		}
		clearPressed(mVisualizerView);
	}
	
	private void cleanUp() {
		// Releases only when both the player and the visualizer view exist.
		if(player!=null&&mVisualizerView!=null){
			mVisualizerView.release();
			}
	}
	
	/**
	 * Adds two bar graph renderers, each with its own paint, stroke width, color and flag.
	 */
	private void addBarGraphRenderers() {
		Paint paint = new Paint();
		paint.setStrokeWidth(50f);
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(200, 56, 138, 252));
		BarGraphRenderer barGraphRendererBottom = new BarGraphRenderer(16, paint, false);
		if(mVisualizerView != null){
		mVisualizerView.addRenderer(barGraphRendererBottom);
		}
		
		Paint paint2 = new Paint();
		paint2.setStrokeWidth(12f);
		paint2.setAntiAlias(true);
		paint2.setColor(Color.argb(200, 181, 111, 233));
		BarGraphRenderer barGraphRendererTop = new BarGraphRenderer(4, paint2, true);
		if(mVisualizerView != null){
		mVisualizerView.addRenderer(barGraphRendererTop);
		}
	}
	
	private void addCircleBarRenderer() {
		Paint paint = new Paint();
		paint.setStrokeWidth(8f);
		paint.setAntiAlias(true);
		// LIGHTEN keeps the lighter of the drawn pixel and the pixel already there for each
		// channel, so overlapping bars brighten instead of covering.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
		paint.setColor(Color.argb(255, 222, 92, 143));
	
		CircleBarRenderer circleBarRenderer = new CircleBarRenderer(paint, 32, true);
		if(mVisualizerView != null){
		mVisualizerView.addRenderer(circleBarRenderer);
		}
	}
	
	private void addCircleRenderer() {
		Paint paint = new Paint();
		paint.setStrokeWidth(3f);
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(255, 222, 92, 143));
	
		CircleRenderer circleRenderer = new CircleRenderer(paint, true);
		if(mVisualizerView != null){
		mVisualizerView.addRenderer(circleRenderer);
		}
	}
	
	private void addLineRenderer() {
		Paint linePaint = new Paint();
		linePaint.setStrokeWidth(1f);
		linePaint.setAntiAlias(true);
		// Each renderer call builds fresh Paint objects, so renderers never share paint state.
		linePaint.setColor(Color.argb(88, 0, 128, 255));
	
		Paint lineFlashPaint = new Paint();
		lineFlashPaint.setStrokeWidth(5f);
		lineFlashPaint.setAntiAlias(true);
		lineFlashPaint.setColor(Color.argb(188, 255, 255, 255));
		LineRenderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint, true);
		
		if(mVisualizerView != null){
		mVisualizerView.addRenderer(lineRenderer);
		}
	}
	
	/**
	 * These public methods take a View, the signature android:onClick handlers need, and each adds
	 * one kind of renderer.
	 */
	public void barPressed(View v) {
		addBarGraphRenderers();
	}
	
	public void circlePressed(View v) {
		addCircleRenderer();
	}
	
	public void circleBarPressed(View v) {
		addCircleBarRenderer();
	}
	
	public void linePressed(View v) {
		   addLineRenderer(); 
	}
	
	/**
	 * Clears every renderer, then adds one circle renderer; the View argument is not read, which
	 * lets initVisualizerView call this directly.
	 */
	public void clearPressed(View v) {
		if(mVisualizerView!=null){
		mVisualizerView.clearRenderers();
		}
		addCircleRenderer();
	}
}
