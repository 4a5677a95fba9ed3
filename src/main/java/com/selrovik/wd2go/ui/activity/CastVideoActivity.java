/*
 * Hosts the cast playback screen for the video held by the shared file manager. onCreate builds a
 * full-screen FrameLayout and places CastVideoFragment in it, or finishes shortly afterwards if no
 * cast video is set. onResume registers this activity as the play-complete listener two seconds
 * later. Completion shows a toast and finishes after 200 ms, and onDestroy clears the manager's
 * reference to the cast video.
 */
package com.selrovik.wd2go.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.chromecast.CastManager;
import com.selrovik.wd2go.media.fragment.CastVideoFragment;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.util.Log;

public class CastVideoActivity extends AbstractActivity implements CastManager.OnPlayCompleteListener {
    private static final String TAG = Log.getTag(CastVideoActivity.class);
    private Handler mHandler;
    private WdActivity castVideo;
    private CastVideoFragment mCastVideoFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        castVideo = getWdFileManager().getCastVideoActivity();
        mHandler = new Handler();
        if(castVideo != null){
            FrameLayout fl = new FrameLayout(this);
            // Id 20 is the container id that replaceFragment uses below, so the two values must
            // match.
            fl.setId(20);
            FrameLayout.LayoutParams frlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            fl.setLayoutParams(frlp);
            mCastVideoFragment = CastVideoFragment.getInstance();
            replaceFragment(20, mCastVideoFragment);
            setContentView(fl);
        } else {
            Log.e(TAG, "cast video can't be null");
            // Even with nothing to play, the activity closes through the 200 ms delay rather than
            // at once.
            finishDelayed();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached 2000 ms after each resume, and only if the fragment is still
        // added at that point.
        mHandler.postDelayed(new Runnable(){
            @Override
            public void run(){
                if(mCastVideoFragment != null && mCastVideoFragment.isAdded()){
                    mCastVideoFragment.setOnPlayCompleteListener(CastVideoActivity.this);
                }
            }
        }, 2000);
    }
    
    @Override
    public void onMenuClick() {
    }

    @Override
    public void onBackClick() {
        finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, and the activity closes after the same 200 ms delay used
        // elsewhere.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finishDelayed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing this means the next launch does not see this activity's video.
        getWdFileManager().setCastVideoActivity(null);
    }

    @Override
    public void OnPlayComplete() {
        Toast.makeText(this, R.string.cast_video_complete, Toast.LENGTH_SHORT).show();
        finishDelayed();
    }
    
    private void finishDelayed(){
        // Every close path goes through this 200 ms delay on the main-thread handler.
        mHandler.postDelayed(new Runnable(){
            @Override
            public void run(){
                finish();
            }
        }, 200);
    }
}
