/*
 * Remote-control screen for a video being cast, built on the shared CastManager singleton.
 * onCreateView inflates the controls and wires the play, pause and rotate buttons and both seek
 * bars to this fragment, and it registers the fragment for position updates. onActivityCreated
 * relies on those views to fill in the title, cover and volume from the host's cast video entry.
 * Position callbacks move the progress bar and the time text. Dragging the progress bar previews
 * the time locally, and the chosen value is sent to the manager on release. onDestroy unregisters
 * the listeners.
 */
package com.selrovik.wd2go.media.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovik.musicplayer.Player;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.chromecast.CastManager;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.activity.AbstractActivity;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.math.BigDecimal;

public class CastVideoFragment extends Fragment implements View.OnClickListener,SeekBar.OnSeekBarChangeListener, CastManager.OnPositionChangeListener {
    public static final String TAG = Log.getTag(CastVideoFragment.class);
    private Button play;
    private Button pause;
    private SeekBar playSeek;
    private SeekBar volumeSeek;
    private TextView alludioTime;
    private TextView mAudioTime;
    private TextView artist;
    private TextView videoName;
    private TextView album;
    private ImageView videoCover;
    private WdActivity wdActivity;
    /**
     * Taken once from the singleton, so every instance of this fragment controls the same cast
     * session.
     */
    private CastManager mCastManager = CastManager.getInstance();
    /**
     * Stays 0 until the first position callback, and while it is 0, progress drags do not update
     * the time text.
     */
    private int videoDuration;
    private int relativeProgress = 0;
    /**
     * Loading indicator, hidden as soon as the first position update arrives.
     */
    View progressing;

    /**
     * Returns a new fragment on every call rather than a cached one.
     */
    public static CastVideoFragment getInstance() {
        return new CastVideoFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // If inflation or any view lookup fails, the error is logged and the base Fragment's view
        // is returned instead.
        try {
            View rootView = inflater.inflate(R.layout.cast_video_fragment, container, false);
            // 初始化各个按钮
            setOnClickListener(rootView, R.id.left_rotate_btn, R.id.right_rotate_btn, R.id.pause, R.id.play);
            playSeek = (SeekBar) rootView.findViewById(R.id.skbProgress);
            volumeSeek = (SeekBar) rootView.findViewById(R.id.seekbar_volume);
            alludioTime = (TextView) rootView.findViewById(R.id.music_time_all);
            mAudioTime = (TextView) rootView.findViewById(R.id.music_time_played);
            artist = (TextView) rootView.findViewById(R.id.music_artist);
            videoName = (TextView) rootView.findViewById(R.id.music_song);
            album = (TextView) rootView.findViewById(R.id.music_album);
            pause = (Button) rootView.findViewById(R.id.pause);
            play = (Button) rootView.findViewById(R.id.play);
            progressing = rootView.findViewById(R.id.layout_progressbar);
            videoCover = (ImageView)rootView. findViewById(R.id.music_cover);
            playSeek.setOnSeekBarChangeListener(this);
            volumeSeek.setOnSeekBarChangeListener(this);
            mCastManager.setOnPositionChangeListener(this);
            return rootView;
        }catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return  super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {

            // The host must be an AbstractActivity; otherwise the cast exception is caught and
            // logged, and the labels and cover stay unset.
            wdActivity = ((AbstractActivity) getActivity()).getWdFileManager().getCastVideoActivity();
            // Both bars run from 0 to 100, and the manager's volume is placed directly on that
            // scale.
            playSeek.setMax(100);//总共播放100份
            playSeek.setProgress(0);//默认0份
            volumeSeek.setMax(100);
            volumeSeek.setProgress(mCastManager.getVolume());

            // The artist line is hidden, and the video name fills both the song and the album
            // lines.
            artist.setVisibility(View.GONE);
            videoName.setText(wdActivity.getName());
            album.setText(wdActivity.getName());
            setVideoCover(wdActivity);
        }catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        // When the manager is not ready, every button only shows a disconnected toast.
        if(mCastManager.isReady()) {
            switch (v.getId()) {
                case R.id.play:
                    mCastManager.play();
                    showPlay(false);//显示播放
                    break;
                case R.id.pause:
                    mCastManager.pause();
                    showPlay(true);//显示暂停
                    break;
                case R.id.left_rotate_btn:
                    mCastManager.rotateLeft();//向左旋转
                    break;
                case R.id.right_rotate_btn:
                    mCastManager.rotateRight();//向右旋转
                    break;
                default:
                    break;
            }
        }else {
            Toast.makeText(getActivity(), R.string.cast_has_disconnect, Toast.LENGTH_SHORT).show();
        }
    }

    public void setOnPlayCompleteListener(CastManager.OnPlayCompleteListener l) {
        mCastManager.setCompleteListener(l);
    }

    /**
     * true shows play and hides pause, false does the reverse, so exactly one of the two is
     * visible.
     */
    public void showPlay(boolean show) {
        play.setVisibility(show?View.VISIBLE:View.GONE);
        pause.setVisibility(show?View.GONE:View.VISIBLE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(seekBar.getId() == R.id.skbProgress ) {
            // Only user drags with a known duration update the time text. For example, progress 25
            // with duration 200000 and max 100 gives 25 * 200000 / 100 = 50000.
            if(videoDuration > 0 && fromUser) {
                relativeProgress = (progress * videoDuration / seekBar.getMax());
                //当前进度显示
                setVideoTime(Player.buildTime(videoDuration, relativeProgress));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // When the cast is not ready, the bar is shown as unpressed and a toast is raised.
        if(!mCastManager.isReady()) {
            Toast.makeText(getActivity(), R.string.cast_has_disconnect, Toast.LENGTH_SHORT).show();
            seekBar.setPressed(false);
        }else {
            seekBar.setPressed(true);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(mCastManager.isReady()) {
            if (seekBar.getId() == R.id.seekbar_volume) {
                int volume = seekBar.getProgress();
                BigDecimal progressBD = new BigDecimal(volume);
                BigDecimal maxBD = new BigDecimal(seekBar.getMax());
                // Converts the 0–100 bar into a fraction, for example 37 / 100 = 0.37. The
                // division always terminates exactly because the divisor is 100.
                BigDecimal result = progressBD.divide(maxBD);

                mCastManager.setVolume(result.doubleValue());
            } else if (seekBar.getId() == R.id.skbProgress) {
                //play progress
                mCastManager.changePlayPosition(seekBar.getProgress());
            }
        }else {
            // A release while the cast is not ready changes nothing on the manager.
            Log.i(TAG, "cast has not ready...");
        }
    }

    @Override
    public void OnPositionChange(int precent, long current, long duration) {
        // Once updates arrive, the loading indicator is hidden and the pause control is shown, so
        // the screen reflects active playback.
        progressing.setVisibility(View.GONE);
        if(play.getVisibility()==View.VISIBLE) {
            showPlay(false);
        }
        // The duration is narrowed to int here and reused when previewing drags.
        videoDuration = (int)duration;
        setVideoTime(Player.buildTime(videoDuration, (int)current));
        // The percent goes straight onto the 0–100 bar. Because this change is not from the user,
        // onProgressChanged does not redo the time text.
        playSeek.setProgress(precent);
    }




    /**
     * Every id must exist under v, because each lookup result is used directly.
     */
    private void setOnClickListener(View v, int ...ids) {
        if(v != null && ids != null && ids.length > 0) {
            for (int id:ids) {
                v.findViewById(id).setOnClickListener(this);
            }
        }
    }


    private void setVideoCover(WdActivity wdActivity) {
        // The default icon is set first, so it remains whenever the bitmap lookup returns null or
        // throws.
        videoCover.setImageResource(R.drawable.ic_tile_video_up);
        try {
            Bitmap t = ((WdFilesApplication) getActivity().getApplication())
                    .getMyDeviceActivity().getMediaFragmentManager()
                    .getVideoItemBitmap(wdActivity);
            if (t != null) {
                videoCover.setImageBitmap(t);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits a time string separated by "of" into the played and total time views.
     */
    private void setVideoTime(String time) {
        if (mAudioTime != null) {
            // An empty string resets both labels to the start time text.
            if (time.equals("")) {
                mAudioTime.setText(R.string.start_time);
                alludioTime.setText(R.string.start_time);
            } else {
                // Both parts are trimmed, element 1 is shown as the played time and element 0 as
                // the total, so the string must split into at least two parts.
                String[] times = StringUtils.split(time, "of");
                for (int i = 0; i < times.length; i++) {
                    times[i] = times[i].trim();
                }
                mAudioTime.setText(times[1]);
                alludioTime.setText(times[0]);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the completion and position listeners so the shared manager stops holding this
        // fragment's listeners.
        mCastManager.setCompleteListener(null);
        mCastManager.setOnPositionChangeListener(null);
    }




}
