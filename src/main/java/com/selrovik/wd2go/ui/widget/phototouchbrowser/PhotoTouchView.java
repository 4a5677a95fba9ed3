/*
 * Shows one photo at a time with its previous and next neighbours laid out beside it, and turns
 * drags, flings, pinches and taps into moves between photos held by the hosting activity. Touch
 * events go to a GestureDetector and a ScaleGestureDetector; their callbacks rebuild the three
 * on-screen rectangles through refreshDrawable and request redraws. A fling, a finished drag or
 * zoom, or a button message calls continueMove, which starts an animation. Each onDraw then calls
 * doStep to slide the rectangles by a capped step until both axes reach their targets.
 * automoveFinish then changes the activity's index, and preloading swaps in the new bitmaps.
 * autoMoveLock is shared by all of these and blocks touch while a move runs; imageWidthOrg and
 * imageHeighOrg of -1 mean the current image is fitted to the screen.
 */
package com.selrovik.wd2go.ui.widget.phototouchbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StopWatch;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The context must be an AbstractPhotoBrowserActivity: each constructor casts it, and a failed
 * cast is only logged, leaving activity null and the gesture detectors unbuilt.
 */
public class PhotoTouchView extends View implements ScaleGestureDetector.OnScaleGestureListener{
	
	private static final String tag="PhotoTouchView";
	
	/**
	 * Values carried in Message.arg1 to nextPreviousNavigationHandler; the message's what must
	 * equal activity.currentIndex or the handler ignores it.
	 */
	public static final int HANDLE_START_PROGRESS=6;
	
	public static final int HANDLE_END_PROGRESS_TO_PREVIOUS=7;
	public static final int HANDLE_END_PROGRESS_TO_NEXT=8;
	
	public static final int HANDLE_CONTINUE_NEXT_FROM_BUTTON=9;
	public static final int HANDLE_CONTINUE_PREVIOUS_FROM_BUTTON=10;
	
	/**
	 * Base per-frame step in pixels on screens at least 600 wide; getMoveSpeed scales it.
	 */
	public static final int TOUCH_AUTO_MOVE_SPEED=120;
	
	/**
	 * A fling counts as a page turn only if |velocityX| reaches this fraction of the screen width,
	 * e.g. 1080 * 0.03 = 32.4 on a 1080-pixel-wide screen.
	 */
	public static final float TOUCH_SLIDE_SENSITIVITY=0.03f;//手势灵敏度
	/**
	 * onScale rejects a size only when width and height are both below 0.5 screens, or both above
	 * 5.5 screens.
	 */
	private static final double MAX_ZOOM_SCALE=5.5;
	private static final double MIN_ZOOM_SCALE=0.5;
    
	/**
	 * Auto is true only for AnimatedScrolling, the one mode in which onDrawInScrolling keeps
	 * posting invalidates to drive the next frame.
	 */
	enum Mode {
    	NoScrolling(false),FinishScrolling(false),	AnimatedScrolling(true);
    	final boolean Auto;
    	Mode(boolean auto){
    		this.Auto = auto;
    	}
	}
	
	/**
	 * Holds one TOUCH_* value for the last gesture; onTouchEvent uses it to decide whether
	 * ACTION_UP snaps, and preloading uses it to decide whether to redraw.
	 */
	private int mode;
	
	private AbstractPhotoBrowserActivity activity;
	/**
	 * Set by continueMove and cleared by automoveFinish or refresh; while set, onTouchEvent drops
	 * events and onScroll does nothing, so a running animation cannot be restarted.
	 */
	public final AtomicBoolean autoMoveLock=new AtomicBoolean(false);
	/**
	 * Guards the single-tap handler against re-entry; the end-of-progress messages and
	 * automoveFinish also clear it.
	 */
	public final AtomicBoolean clickMoveLock=new AtomicBoolean(false);
	/**
	 * While true, onScroll ignores drags; this class only ever sets it to false.
	 */
	public final AtomicBoolean downloadingProgress=new AtomicBoolean(false);
	
	private static final int TOUCH_NONE = 0;  
    private static final int TOUCH_ZOOM = 1;  
    private static final int TOUCH_DRAG = 2;
    private static final int TOUCH_SINGLE_TAP = 3;
    private static final int TOUCH_FLING = 4; 
	
	
	
	/**
	 * The previous image sits left of the current one and the next image sits right of it, each
	 * separated by SINGLE_IMAGE_MOVE_GAP_PADDING; each bitmap has a drawable and a bounds rect.
	 */
	private BitmapDrawable previousDrawable =null;
	private BitmapDrawable currentDrawable=null;
	private BitmapDrawable nextDrawable=null;
	private Rect previousRect=null;
	private Rect currentRect=null;
	private Rect nextRect=null;
	private Bitmap previousBitmap;
	private Bitmap currentBitmap;
	private Bitmap nextBitmap;
	
	public int screenWidth;
	public int screenHeight;
	/**
	 * Displayed size of the current image; -1 tells refreshDrawable to compute the screen-fitted
	 * size again.
	 */
	private int imageWidthOrg=-1;
	private int imageHeighOrg=-1;
	/**
	 * Status bar height captured by continueMove when the button group shows, else 0; doStep uses
	 * it for the vertical bounds.
	 */
	private int offsetY;
	/**
	 * Last size accepted during a pinch; onScaleEnd copies it into imageWidthOrg/imageHeighOrg.
	 */
	private int widthZoomSave=-1;
	private int heightZoomSave=-1;
	/**
	 * Half the horizontal and vertical margins around the current rect when it fits the screen,
	 * else 0; continueMove computes them once per animation.
	 */
	private int currentRectWidthOffset;
	private int currentRectHeightOffset;
	/**
	 * Top-left of the current image in screen coordinates, before the rect is shifted up by the
	 * status bar offset.
	 */
	private int imageLeft;
	private int imageTop;
	private DisplayMetrics metrics;
	private WindowManager manager;
	private StopWatch stopWatchImageUI = null;
	
	// 只处理当前显示图片的消息
	private Handler nextPreviousNavigationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
				// A message stamped with an index other than the one now shown is dropped, so a
				// download that finishes after the user moves on does not change the displayed
				// image.
				if(msg.what==activity.currentIndex){
					switch(msg.arg1){
						case HANDLE_START_PROGRESS:
							activity.showProgressBar();
							break;
						case HANDLE_END_PROGRESS_TO_PREVIOUS:
						case HANDLE_END_PROGRESS_TO_NEXT:
							// resetCurrentDrawable re-fits the arrived bitmap, and clickMoveLock
							// is released so taps work again.
							imageWidthOrg=-1;
							imageHeighOrg=-1;
							activity.hideProgressBar();
							resetCurrentDrawable();
							clickMoveLock.set(false);
							break;
						case HANDLE_CONTINUE_NEXT_FROM_BUTTON:
							continueMove(MOVE_NEXT);
							break;
						case HANDLE_CONTINUE_PREVIOUS_FROM_BUTTON:
							continueMove(MOVE_PREVIOUS);
							break;
						default:
							break;
					}
				}
			}catch(Exception ex){
				Log.e(tag, "onSizeChanged", ex);
			}
		}
	};
	
	/*gesture*/
	private Mode myMode = Mode.NoScrolling;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	
	public static final float AUTO_MOVE_BOUNDARY_OF_SCREEN=0.3f;//自动左移的边界点的位置系数，比如：0.10f指距离屏幕左边界1/10处，
	public static final int MOVE_NEXT=0;//向下张移动
	public static final int MOVE_PREVIOUS=1;//向上张移动
	public static final int MOVE_CONTINUE=2;//继续当前显示
	
	private int motionDirection;
	private int xOrgZoom;
	private int yOrgZoom;
	
	
	public PhotoTouchView(Context context) {
		super(context);
		try{
			this.activity=(AbstractPhotoBrowserActivity)context;
			this.init();
		}catch(Exception ex){
			Log.e(tag, "PhotoTouchView", ex);
		}
	}
	
	public PhotoTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		try{
			this.activity=(AbstractPhotoBrowserActivity)context;
			this.init();
		}catch(Exception ex){
			Log.e(tag, "PhotoTouchView", ex);
		}
	}
	
	public PhotoTouchView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs,defStyle);
		try{
			this.activity=(AbstractPhotoBrowserActivity)context;
			this.init();
		}catch(Exception ex){
			Log.e(tag, "PhotoTouchView", ex);
		}
	}
	
	/**
	 * Runs one animation frame. It works out a horizontal and a vertical move toward a target,
	 * each capped by getMoveValue, and applies the horizontal move to all three rects. Once both
	 * axes reach their targets it sets FinishScrolling.
	 */
	private void doStep() {
		try{
			boolean isFinishX=false;
			boolean isFinishY=false;
			
			int moveX=0;
			int startPosX=0;
			int discX=0;
			int count=1;
			// With no current bitmap the incoming neighbour is centred: the next image's left edge
			// goes to its centring margin, and the previous image's right edge goes to screenWidth
			// minus that margin.
			if(currentBitmap==null){
				if(motionDirection==MOVE_NEXT){
					if(nextBitmap==null) {
						isFinishX=true;
					}else{
						startPosX=nextRect.left;
						// For example, on a 1080-pixel screen an 800-pixel-wide next image gets a
						// margin of (1080-800)>>1 = 140, so its left edge moves toward 140.
						int nextRectWidthOffset=(this.screenWidth-(this.nextRect.right - this.nextRect.left))>>1;
						int targetPosX=nextRectWidthOffset;
	    				discX= targetPosX - startPosX;
	        			moveX =getMoveValue(discX,count);
	        			if(moveX == discX) {
	        				isFinishX=true;
	        			}
					}
				}else if(motionDirection==MOVE_PREVIOUS){
					if(previousBitmap==null) {
						isFinishX=true;
					}else{
						startPosX=previousRect.right;
	                    int lastRectWidthOffset=(this.screenWidth-(this.previousRect.right - this.previousRect.left))>>1;
		                int targetPosX= this.screenWidth-lastRectWidthOffset;
	    				discX= targetPosX - startPosX;
	        			moveX =getMoveValue(discX,count);
	        			if(moveX == discX) {
	        				isFinishX=true;
	        			}
					}
				}else{
					isFinishX=true;
				}
			}else{
				// A current image wider than the screen on both sides is left where it is
				// horizontally.
				if (currentRect.right > this.screenWidth && currentRect.left < 0){
	    			isFinishX=true;
	    			//目前显示图超过一屏，停止x方向滑动
	    		}
		    	else {
		    		// startPosX is where the next image's slot begins: current right edge plus its
		    		// margin plus the gap.
		    		startPosX=currentRect.right + currentRectWidthOffset+SINGLE_IMAGE_MOVE_GAP_PADDING;
		    		int targetPosX;
		    		// Slides toward the next image when one exists and either the move is already
		    		// MOVE_NEXT or the current image's right side has crossed left of 70% of the
		    		// screen (756 on a 1080 screen). A target of 0 pushes the current image fully
		    		// off the left edge, which leaves the next image centred.
		    		if(activity.getCurrentIndex()+1<= (activity.size()-1) && 
		    				(motionDirection==MOVE_NEXT || 
		    						(currentBitmap!=null && currentRect.right + currentRectWidthOffset<(this.screenWidth * (1-AUTO_MOVE_BOUNDARY_OF_SCREEN)))
		    								)){
		    			//动画继续向下一张靠拢（向左移动）
		    			targetPosX=0 ;
		    			motionDirection=MOVE_NEXT;
		    		}
		    		else if(activity.getCurrentIndex()-1>=0 && 
		    					(motionDirection==MOVE_PREVIOUS || 
		    							(currentBitmap!=null && currentRect.left - currentRectWidthOffset>(this.screenWidth * AUTO_MOVE_BOUNDARY_OF_SCREEN)) 		
		    									)
		    						){
		    			//动画继续向上一张靠拢（向右移动）
	        			
		    			targetPosX = this.screenWidth+SINGLE_IMAGE_MOVE_GAP_PADDING + currentRectWidthOffset + imageWidthOrg + currentRectWidthOffset+SINGLE_IMAGE_MOVE_GAP_PADDING;
		    			motionDirection=MOVE_PREVIOUS;
		    		}
		    		else if(currentRect.left - currentRectWidthOffset>=0){
		    			//复原
		    			targetPosX = currentRectWidthOffset + imageWidthOrg+ currentRectWidthOffset+SINGLE_IMAGE_MOVE_GAP_PADDING;
		    		} else{
		    			//复原无移动
		    			targetPosX = this.screenWidth+SINGLE_IMAGE_MOVE_GAP_PADDING;
		    		}
		    		discX= targetPosX - startPosX;
		    		moveX =getMoveValue(discX,count);
		    		Log.i(tag,"move distance :"+moveX+", discX:"+discX);
		    		if(moveX == discX) {
	    				isFinishX=true;
	    			}
		    	}
			}
			
			int moveY=0;
			int startPosY=0;
			int targetPosY = 0;
			if(currentBitmap==null){
				isFinishY=true;
			}else{
				// No vertical move when the rect covers the whole visible band or lies fully
				// inside it; only a partly overhanging rect is snapped.
				if(currentRect.bottom >= this.screenHeight - offsetY &&currentRect.top <= - offsetY) {
					isFinishY=true;
				}
				else if (currentRect.bottom < this.screenHeight - offsetY &&currentRect.top > - offsetY) {
					isFinishY=true;
				}
				else {
					startPosY=currentRect.bottom + currentRectHeightOffset;
					// If the top sits inside the band, the image is moved to its vertically
					// centred spot; otherwise its bottom is aligned to screenHeight.
					if(currentRect.top - currentRectHeightOffset>=- offsetY) {
						targetPosY = currentRectHeightOffset+ imageHeighOrg + currentRectHeightOffset - offsetY;        				
	        		}else {
	        			targetPosY= this.screenHeight;
	        		}
					int discY= targetPosY - startPosY;
	        		moveY =getMoveValue(discY,count);
	        		if(moveY == discY){
	        			isFinishY=true;
	        		}
				}
			}
			if(currentBitmap!=null && this.currentRect!=null && this.currentRect!=null){
				currentRect.offset(moveX, moveY);
				currentDrawable.setBounds(currentRect);
			}
			if(nextBitmap!=null && this.nextRect!=null && this.nextDrawable!=null){
				// The neighbours move only horizontally, so they stay level beside the current
				// image.
				nextRect.offset(moveX, 0);
				nextDrawable.setBounds(nextRect);
			}
			if(previousBitmap!=null && this.previousRect!=null && this.previousDrawable!=null){
				previousRect.offset(moveX, 0);
	            previousDrawable.setBounds(previousRect);
			}
			
			// Both axes must be done; the postInvalidate makes the next draw take the finish
			// branch of onDrawInScrolling.
			if(isFinishX && isFinishY){
				myMode=Mode.FinishScrolling;
				this.postInvalidate();
			}
			
		}catch(Exception ex){
			Log.e(tag, "PhotoTouchView", ex);
		}
    }
	
	/**
	 * Runs once after an animation. It stores the final position, and on a real page change it
	 * cancels pending downloads and moves the activity index. It then reloads bitmaps and releases
	 * the locks.
	 */
	private void automoveFinish(){
		try{
			if(this.currentBitmap!=null && this.currentRect!=null && this.currentRect!=null){
				imageLeft=currentRect.left;
				// offsetY is added back because the rect was drawn shifted up by the status bar
				// height.
				imageTop=currentRect.top+offsetY;
			}
			if((motionDirection==MOVE_NEXT || motionDirection==MOVE_PREVIOUS)){
				activity.cancelDownloadImageRequests();
				activity.hideMessageView();
				activity.resetStartTime(System.currentTimeMillis());
				if(motionDirection==MOVE_NEXT){
					activity.incrementAndGetCurrentIndex(true);
				}else if(motionDirection==MOVE_PREVIOUS){
				    activity.decrementAndGetCurrentIndex(true);
				}
				activity.updateTitleBtnStatus();
			}
			this.preloading();
			
			// The locks are released last, after preloading has replaced the bitmaps, and the mode
			// returns to NoScrolling.
			autoMoveLock.set(false);
			clickMoveLock.set(false);
			myMode = Mode.NoScrolling;
			
		}catch(Exception ex){
			Log.e(tag, "PhotoTouchView", ex);
		}
	}
	
	/**
	 * Clamps distance to ±getMoveSpeed(count). For example, with speed 180, -500 gives -180 and 90
	 * gives 90; a result equal to distance tells the caller that the axis reached its target. A
	 * distance of 0 returns 0.
	 */
	private int getMoveValue(int distance,int count){
		int moveX = 0;
		
		int upLimit= this.getMoveSpeed(count);
		
		if (Math.abs(distance)<=upLimit) moveX = distance;
		else{
			if(distance>0) moveX = upLimit;
			else if(distance<0) moveX = -upLimit;
		}
		
		return moveX;
	}
	
	/**
	 * doStep always passes count 1, so the step is 60 * 1.5 = 90 pixels on screens under 600 wide
	 * and 120 * 1.5 = 180 otherwise.
	 */
	private int getMoveSpeed(int count){
		int baseSpeed=60;
		if(this.screenWidth>=600) baseSpeed=PhotoTouchView.TOUCH_AUTO_MOVE_SPEED;
		
		int speed = (int)(baseSpeed*Math.pow(1.5,count)); 
		return speed;
	}
	
	/**
	 * Horizontal gap in pixels between adjacent images.
	 */
	static final int SINGLE_IMAGE_MOVE_GAP_PADDING=20;
	
	/*
	 * 切换到上一张/下一张后：预下载，重新加载当前图及前后图
	 * */
	private void preloading(){
		
		boolean isResetBitmap=false;
		
		// Only a real page change pre-downloads and reloads bitmaps; MOVE_CONTINUE keeps the
		// current ones.
		if(motionDirection==MOVE_NEXT){
			
			doPreDonwloading(true);
			isResetBitmap=true;
		}
		else if(motionDirection==MOVE_PREVIOUS){
			doPreDonwloading(false);
			isResetBitmap=true;
		}
		if(isResetBitmap){
			imageWidthOrg=-1;
			imageHeighOrg=-1;
			currentBitmap=activity.getCurrentBitmap();
			// No bitmap yet: in the cloud case, if the device is offline and the image is uncached
			// it shows the placeholder and a network message; otherwise it shows progress and
			// queues a download, leaving currentBitmap null until a handler message arrives. Other
			// sources always use the placeholder.
			if(currentBitmap==null){
				if(activity.isWDMyCloud()){
					if(!activity.hasConnectivity() && !activity.isCached(activity.currentIndex)){
						currentBitmap=activity.getDefaultBitmap();
						activity.showMessage(new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS).getDescription());
					}else{
						activity.showProgressBar();
						activity.addImgDownloadTask(activity.currentIndex);
					}
				}else{
					currentBitmap=activity.getDefaultBitmap();
				}
			}else{
				activity.hideProgressBar();
			}
			this.initPreviousNextBitmap(motionDirection);
		}
		// After a zoom the mode is simply cleared, with no redraw here.
		if (mode==TOUCH_ZOOM)   { //scale switch to the status of no scrolling. goon scaling.
			mode=TOUCH_NONE;
		} else {
			 // At the first or last image, unless dragging, the button group is shown and the
			 // current image is re-fitted, since imageWidthOrg is -1 when the bitmaps were reset.
			 if ((activity.getCurrentIndex()<=0 || activity.getCurrentIndex()>=activity.size()-1) && mode!=TOUCH_DRAG)
			 {
				activity.showButtonGroup();
				this.refreshDrawable(0, 0, imageWidthOrg, imageHeighOrg, false, false);
			 }
			 this.postInvalidate(0, 0, this.screenWidth, this.screenHeight);
		}
	}
	
	/**
	 * Called from every constructor after activity is set, because the GestureDetector is built
	 * with the activity as its context.
	 */
	private void init(){
		this.setClickable(true);
		this.setLongClickable(true);
		this.setFocusableInTouchMode(true);
		
		
				
		downloadingProgress.set(false);
		autoMoveLock.set(false);
		clickMoveLock.set(false);
		
		this.mGestureDetector = new GestureDetector(activity, new MyGestureListener(), null, true);
        this.mScaleGestureDetector = new ScaleGestureDetector(getContext(), this);
	}
	
	/**
	 * Uses the display size, not the view size; screenHeight excludes the bottom bar height
	 * reported by the activity. The DisplayMetrics and WindowManager are created once and reused.
	 */
	private void initScreen(){
		try{
			if(metrics==null){
				metrics=new DisplayMetrics();
				manager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
			}
			manager.getDefaultDisplay().getMetrics(metrics);
			this.screenWidth=metrics.widthPixels;
			this.screenHeight=metrics.heightPixels-activity.getBottomSatusBarHeight();
		}catch(Exception ex){
			Log.e(tag, "initScreen", ex);
		}
	}
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    try{
	    	super.onSizeChanged(w, h, oldw, oldh);
	    	this.initScreen();
	    }catch(Exception ex){
	    	Log.e(tag, "onSizeChanged", ex);
	    }
    }
	
	/**
	 * True in both AnimatedScrolling and FinishScrolling.
	 */
	private boolean inProgress(){
    	return (myMode!=Mode.NoScrolling);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	try{
    		super.onDraw(canvas);
        	if(this.inProgress()){
        		this.onDrawInScrolling(canvas);
        	}else{
        		this.onDrawDrawable(canvas);
        	}
    	}catch(Exception ex){
    		Log.e(tag, "onDraw", ex);
    	}
    }
    
    /*
     * 滚动动画中逐帧移动，动画结束后切换图片
     * */
    private void onDrawInScrolling(Canvas canvas){
    	// While animating, each draw steps and then reposts an invalidate. Once doStep sets
    	// FinishScrolling, the next draw paints the final positions and runs automoveFinish, which
    	// returns the mode to NoScrolling.
    	if(this.inProgress() && myMode!=Mode.FinishScrolling){
			doStep();
		
			this.onDrawDrawable(canvas);
			
			if (myMode.Auto) {
				this.postInvalidate();
			}
    	}else{
    		this.onDrawDrawable(canvas);
    		
    		this.automoveFinish();
    	}
    }
    
    private void onDrawDrawable(Canvas canvas){
    	// Clips to the computed screen area on a black background; each of the three images is
    	// skipped when its bitmap is null or recycled.
    	canvas.clipRect(0, 0, this.screenWidth, this.screenHeight);
    	canvas.drawColor(Color.BLACK);
    	
    	if(currentBitmap!=null && this.currentDrawable!=null 
    			&& this.currentDrawable.getBitmap()!=null && !this.currentDrawable.getBitmap().isRecycled()){
    		currentDrawable.draw(canvas);
    	}
    	
    	if(previousBitmap!=null && this.previousDrawable!=null 
    			&& this.previousDrawable.getBitmap()!=null && !this.previousDrawable.getBitmap().isRecycled()){
    		previousDrawable.draw(canvas);
    	}
    	
    	if(nextBitmap!=null && this.nextDrawable!=null 
    			&& this.nextDrawable.getBitmap()!=null && !this.nextDrawable.getBitmap().isRecycled()){
    		nextDrawable.draw(canvas);
    	}
    }
    
    /**
     * Centres on the raw bitmap size; refreshDrawable overwrites imageLeft/imageTop when it fits
     * the image.
     */
    private void setDefaultPosition(){
		if(this.currentBitmap!=null && !this.currentBitmap.isRecycled()){
			this.imageLeft=(this.screenWidth-currentBitmap.getWidth())>>1;
			this.imageTop=(this.screenHeight-currentBitmap.getHeight())>>1;
		}
	}
    
    /**
     * Pre-downloads only in the cloud case; forward picks the direction from the current index.
     */
    public void doPreDonwloading(boolean forward){
		if(activity.isWDMyCloud()){
			activity.preDownloadingFile(activity.getCurrentIndex(),forward);
		}
	}
    
    /**
     * Starts an animation unless one is running: compareAndSet turns further calls into no-ops
     * until automoveFinish or refresh clears autoMoveLock. It records the status bar offset and
     * the current rect's centring margins, e.g. (1080-800)>>1 = 140, for doStep's targets.
     */
    public synchronized void continueMove(int mode){
    	if (autoMoveLock.compareAndSet(false, true)) { 
    		this.motionDirection=mode;    		
	    	myMode = Mode.AnimatedScrolling;
	    	if(activity.isShowButtonGroup.get())
	    		this.offsetY = activity.getStatusBarHeight();
	    	else 
	    		this.offsetY=0;
	    	if(this.currentRect!=null && (this.currentRect.right-this.currentRect.left)<=this.screenWidth)
	    		this.currentRectWidthOffset = (this.screenWidth-(this.currentRect.right-this.currentRect.left))>>1;
	    	else 
	    		this.currentRectWidthOffset=0;
	    	if(this.currentRect!=null&&(this.currentRect.bottom-this.currentRect.top)<= this.screenHeight+offsetY)
	    		this.currentRectHeightOffset = (this.screenHeight+offsetY-(this.currentRect.bottom-this.currentRect.top))>>1;
	    	else 
	    		this.currentRectHeightOffset=0;
	    	
	    	if((motionDirection!=MOVE_NEXT || (activity.getCurrentIndex() <= (activity.size()-1))) &&
	    			(motionDirection!=MOVE_PREVIOUS || (activity.getCurrentIndex()>= 0)))
	    	{
	    			// With isMove and zero deltas the current image keeps its left position (it is
	    			// re-centred vertically if it fits), and the neighbours are re-laid beside it
	    			// before the first frame.
	    			refreshDrawable(0, 0, imageWidthOrg, imageHeighOrg, true, false);
	    			this.postInvalidate();
	    	}
    	}
	}
	
	/**
	 * Neighbours come from the activity by index and are null past either end. The activity then
	 * records the visit and updates its menus before the drawables are rebuilt.
	 */
	public boolean initPreviousNextBitmap(int direction) {
		int currentPos = activity.getCurrentIndex();
		
		if (currentPos - 1 >= 0){
			this.previousBitmap = activity.getBitmap(currentPos - 1);
		}
		else {
			this.previousBitmap = null;
		}
		if (currentPos + 1 <= activity.size() -1 ) {
			this.nextBitmap = activity.getBitmap(currentPos + 1);	
		}
		else  {
			this.nextBitmap = null;
		}
		
		activity.addRecentInfo(activity.currentIndex);
		activity.addToActivityTab();
		activity.setHDMenuStatus();
		activity.hideHDProgress();
		return resetCurrentDrawable();
	}
	
	 /**
	  * Builds new drawables only for bitmaps that are present and not recycled, then re-fits the
	  * current image by passing -1. Returns refreshDrawable's result, which is true.
	  */
	 public boolean resetCurrentDrawable(){
		 imageWidthOrg=-1;
		 imageHeighOrg=-1;
		this.setDefaultPosition();
	    if(this.currentBitmap!=null && !this.currentBitmap.isRecycled()){
	    	this.currentDrawable=new BitmapDrawable(currentBitmap);
	    }
	    if(this.previousBitmap!=null && !this.previousBitmap.isRecycled()){
	    	this.previousDrawable=new BitmapDrawable(previousBitmap);
	    }	    
	    if(this.nextBitmap!=null && !this.nextBitmap.isRecycled()){
	    	this.nextDrawable=new BitmapDrawable(nextBitmap);
	    }
	    return refreshDrawable(0, 0, imageWidthOrg, imageHeighOrg, false, false);
		
	}
	
	/**
     * 初始化或者每次屏幕拖动,双击,缩放时刷新三张图的大小和位置。动画也使用此方法
     * @param moveX 拖动时x方向的偏移量
     * @param moveY 拖动时y方向的偏移量
     * @param width  当前图的宽。 -1 使用图片默认适配宽高
     * @param height 当前图的高。 -1 使用图片默认适配宽高
     * @param isMove 是否是拖动/移动
     * @param isZoom 是否是缩放
     * @return 总是true
     */
    public boolean refreshDrawable(int moveX,int moveY,int width, int height,boolean isMove, boolean isZoom){
    	// The size is fitted again when width is -1, or when it is not a zoom and the size is
    	// below the screen in both dimensions. A bitmap larger in either dimension, or smaller in
    	// both, is scaled by the smaller screen ratio. For example, 4000x3000 on a 1080x1800
    	// screen gives rate 0.27, size 1080x810, left 0 and top 495.
    	int curWidthOffset=0; //value of left of current drawable at the left of screen.
    	int curRectLeft = 0; //leftmost point of current drawable
    	int curRectRight = this.screenWidth; //rightmost point of curent drawable
    	// A local value that hides the field: while the button group shows, all rects sit one
    	// status bar height higher.
    	int offsetY=0;
    	if(activity.isShowButtonGroup.get()) offsetY=activity.getStatusBarHeight();

    	if(this.currentBitmap!=null && !this.currentBitmap.isRecycled()){
    		if(width==-1 || (!isZoom && width<this.screenWidth && height<this.screenHeight)){
    			int w= this.currentBitmap.getWidth();
        		int h= this.currentBitmap.getHeight();
        		if( w>this.screenWidth || h>this.screenHeight ||//超出模拟器
    				w<this.screenWidth && h<this.screenHeight//过小
    			){
    				float xrate=(this.screenWidth+0.0f)/w;
    				float yrate=(this.screenHeight+0.0f)/h;
    				float rate=Math.min(xrate, yrate);
    				w= Math.round(w*rate);
    				h= Math.round(h*rate);
    			}
    			imageWidthOrg = w;
    			imageHeighOrg = h;
    			imageLeft = ((this.screenWidth - w)/2);
    			imageTop = ((this.screenHeight - h) / 2);
    			currentRect=new Rect(imageLeft, imageTop-offsetY,
    					imageLeft + w, imageTop + h -offsetY);
    			curWidthOffset = ((this.screenWidth - w)/2);
        		
    		}else{
    			// Drag distances are old minus new position, so a finger moving left gives a
    			// positive moveX and the image moves left. Vertical drag applies only when the
    			// image is taller than the screen; otherwise it is re-centred.
    			if(isMove){
		    		imageLeft -= moveX;
    			}else if(!isZoom){	
    				imageLeft = ((this.screenWidth - width)>>1);
    			}
	    			if(isMove){
			    		if(height<=this.screenHeight){
			    			imageTop = ((this.screenHeight - height)>>1);
			    		}else{
			    		    imageTop -= moveY;
			    		}
	    			}
	    			else if(!isZoom) { imageTop = ((this.screenHeight - height)>>1);}
    			currentRect=new Rect(imageLeft, imageTop-offsetY,
	    					imageLeft + width, imageTop + height -offsetY);
    			curWidthOffset = ((this.screenWidth - width)/2);
    		}
    		
    		this.currentDrawable.setBounds(currentRect);
		    curRectLeft = currentRect.left;
		    curRectRight = currentRect.right;
    	}
    	
    	if(this.previousBitmap!=null && !this.previousBitmap.isRecycled()){
    		
    		int w= this.previousBitmap.getWidth();
    		int h= this.previousBitmap.getHeight();
    		if( w>this.screenWidth || h>this.screenHeight ||//超出模拟器
				w<this.screenWidth && h<this.screenHeight//过小
			){
				float xrate=(this.screenWidth+0.0f)/w;
				float yrate=(this.screenHeight+0.0f)/h;
				float rate=Math.min(xrate, yrate);
				w= Math.round(w*rate);
				h= Math.round(h*rate);
			}
    		
    		// The previous image's slot ends the gap to the left of the current image's margin. In
    		// a zoom that margin is the current left edge, clamped at 0. Example: a 1080-wide
    		// current image at left 0 with an 800-wide previous image gives 0 - 0 - 20 - 1080 +
    		// 140 = -960.
    		if (isZoom) curWidthOffset = curRectLeft; //leftmost border of current drawable
    		if (curWidthOffset < 0)  curWidthOffset = 0;
    		int startX_last = curRectLeft - curWidthOffset - SINGLE_IMAGE_MOVE_GAP_PADDING - this.screenWidth + (this.screenWidth - w)/2;
    		int startY_last = (this.screenHeight - h)/ 2;
    		this.previousRect=new Rect(startX_last, startY_last-offsetY,
    				startX_last + w, startY_last + h - offsetY);
    		
    		if(this.previousDrawable!=null)
    			this.previousDrawable.setBounds(previousRect);
    	}
    	
    	
    	if(this.nextBitmap!=null && !this.nextBitmap.isRecycled()){
    		
    		int w= this.nextBitmap.getWidth();
    		int h= this.nextBitmap.getHeight();
    		if( w>this.screenWidth || h>this.screenHeight ||//超出模拟器
				w<this.screenWidth && h<this.screenHeight//过小
			){
				float xrate=(this.screenWidth+0.0f)/w;
				float yrate=(this.screenHeight+0.0f)/h;
				float rate=Math.min(xrate, yrate);
				w= Math.round(w*rate);
				h= Math.round(h*rate);
			}
    		
    		// Mirror of the previous layout: in a zoom the margin is the space right of the
    		// current image, clamped at 0.
    		if (isZoom) curWidthOffset = this.screenWidth - curRectRight;
    		if (curWidthOffset < 0) curWidthOffset = 0;
        	int startX_next = curRectRight + curWidthOffset+SINGLE_IMAGE_MOVE_GAP_PADDING + (this.screenWidth - w)/2;
        	int startY_next = (this.screenHeight - h)/2;
    		this.nextRect=new Rect(startX_next, startY_next-offsetY,
    				startX_next + w, startY_next + h -offsetY);
    		    		
    		this.nextDrawable.setBounds(nextRect);
    	}
		return true;
    }
    
    /**
     * Recycles all three bitmaps; later draws skip them because of the isRecycled checks.
     */
    public void clearBitmap(){
    	this.recycle(this.currentBitmap);
    	this.recycle(this.previousBitmap);
    	this.recycle(this.nextBitmap);
    }
    
    private void recycle(Bitmap bitmap){
    	// Recycling is skipped in the layout editor preview.
    	if(bitmap!=null && !bitmap.isRecycled() && !this.isInEditMode())
    		bitmap.recycle();
    }
    
    /**
     * Reloads the current image after a download or a failure and releases both locks. It returns
     * false while the bitmap is still missing, which includes a queued download, after asking the
     * activity for slide-mode progress. Otherwise it re-measures the screen, rebuilds the
     * neighbours, redraws, pre-downloads forward and returns true.
     */
    public boolean refresh(boolean isDownloadingFail){
    	boolean result=false;
    	Log.d(tag, String.format("refresh ...........currentIndex:%s, ", activity.currentIndex));
    	if("true".equals(StopWatch.appStopWatch)){
    		stopWatchImageUI = new StopWatch("SingleImageUI_Touch");
    		stopWatchImageUI.begin();
    	}
    	// The navigator update goes to the activity only when its locked index matches the index
    	// shown.
    	if(activity.lockCurrentIndex.get()==activity.currentIndex){
    		sendUpdateMessageToActivity(AbstractPhotoBrowserActivity.HANDLER_UPDATE_NAVIGATOR);
    	}
    	activity.cancelDownloadImageRequests();
    	autoMoveLock.set(false);
    	clickMoveLock.set(false);
    	if(isDownloadingFail){
    		currentBitmap=activity.getDefaultBitmap();
    	}else{
    		currentBitmap=activity.getCurrentBitmap();
    		if(currentBitmap==null){
    			if(activity.isWDMyCloud()){
    				if(!activity.hasConnectivity() && !activity.isCached(activity.currentIndex)){
    					currentBitmap=activity.getDefaultBitmap();
    				}else{
    					activity.addImgDownloadTask(activity.currentIndex);
    				}
    			}else{
    				currentBitmap=activity.getDefaultBitmap();
    			}
    		}
    	}
    	if(currentBitmap==null){
    		activity.sendSlideModeProgress();
    	}else{
    		this.initScreen();
    		this.initPreviousNextBitmap(MOVE_NEXT);
    		this.resetCurrentDrawable();
    		this.postInvalidate(0, 0, this.screenWidth, this.screenHeight);
    		if(stopWatchImageUI!=null){
    			stopWatchImageUI.end(activity.getCurrentIndex());
    			stopWatchImageUI=null;
    		}
    		activity.preDownloadingFile(activity.currentIndex, true);
    		result=true;
    	}
    	return result;
    }
    
    /**
     * Stamps the current index into what so that nextPreviousNavigationHandler can drop stale
     * messages.
     */
    public void sendUpdateViewMessage(int msgArg){
    	Message msg=new Message();
    	msg.arg1=msgArg;
    	msg.what=activity.currentIndex;
    	nextPreviousNavigationHandler.sendMessage(msg);
    }
    
    /**
     * Same index stamp, sent to the activity's own handler.
     */
    private void sendUpdateMessageToActivity(int msgArg){
    	Message msg=new Message();
    	msg.arg1=msgArg;
    	msg.what=activity.currentIndex;
    	activity.handler.sendMessage(msg);
    }
    
    
	/**
	 * Receives callbacks from mGestureDetector; each handled gesture records its kind in mode.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        
        @Override
        public boolean onDown(MotionEvent e) {
        	return false;
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
        	 try{
        		 Log.d(tag, "onFling..........."+velocityX);
        		 // Only images no larger than the screen turn pages. Negative velocity (finger
        		 // moving left) goes to the next image, positive to the previous one, and a slow
        		 // fling snaps back with MOVE_CONTINUE.
        		 if(imageWidthOrg<=screenWidth && imageHeighOrg<=screenHeight ){
        		      if(velocityX<0 && Math.abs(velocityX) >= screenWidth * TOUCH_SLIDE_SENSITIVITY && activity.getCurrentIndex()<activity.size()){
	            			continueMove(MOVE_NEXT);
	            	 }else if(velocityX>0 && Math.abs(velocityX) >= screenWidth * TOUCH_SLIDE_SENSITIVITY && activity.getCurrentIndex()>=0){
	            			continueMove(MOVE_PREVIOUS);
	            	 } else {
	            			continueMove(MOVE_CONTINUE);
	            	 }
        		      mode=TOUCH_FLING;
        		 }
        	 }catch(Exception ex){
        		 Log.w(tag, "onFling", ex);
        	 }
        	return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			try{
				// Drags are ignored while an animation runs or while downloadingProgress is set.
				if(!autoMoveLock.get() && !downloadingProgress.get() && currentRect!=null){
					// When an image edge lies inside the screen vertically, vertical movement is
					// halved.
					if(currentRect.top > 0 || currentRect.bottom < screenHeight) distanceY = distanceY/2.0f;
					if(currentBitmap!=null && !currentBitmap.isRecycled()){
						currentDrawable=new BitmapDrawable(currentBitmap);
					}
					if(previousBitmap!=null && !previousBitmap.isRecycled()){
						previousDrawable=new BitmapDrawable(previousBitmap);
					}
					if(nextBitmap!=null && !nextBitmap.isRecycled()){
						nextDrawable=new BitmapDrawable(nextBitmap);
					}
					// The cast binds before the doubling, so the fraction is dropped first: 2.7
					// becomes 2, then 4.
					refreshDrawable((int)distanceX*2, (int)distanceY, imageWidthOrg, imageHeighOrg, true, false);
					postInvalidate(0, 0, screenWidth, screenHeight);
					mode=TOUCH_DRAG;
				}		
			}catch(Exception ex){
	        	 Log.w(tag, "onScroll", ex);
	        }
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			try{
				Log.d(tag, "onSingleTapUp...........");
				// Toggles the button group and shifts the image by the status bar height; the lock
				// is released at once.
				if(clickMoveLock.compareAndSet(false, true)){
					if(activity!=null)
						activity.switchButtonGroupState();
					updateImageTopBySwitchStatusBar();
					clickMoveLock.set(false);
					mode = TOUCH_SINGLE_TAP;
				}
			}catch(Exception ex){
				Log.w(tag, "onSingleTapUp", ex);
			}
			return false;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Acts only when the image is larger than the screen, restoring the fitted size by
			// passing -1; the centred position is also saved as the zoom origin.
			if(imageWidthOrg>screenWidth || imageHeighOrg>screenHeight){
				widthZoomSave=imageWidthOrg;
				heightZoomSave=imageHeighOrg;
				imageLeft = ((screenWidth - imageWidthOrg)/2);
				imageTop = ((screenHeight - imageHeighOrg)/2);
				xOrgZoom = imageLeft;
				yOrgZoom = imageTop;
				refreshDrawable(0, 0, -1, -1, false, false);
			}
			postInvalidate(0, 0, screenWidth, screenHeight);
			return true;
		}		
    }
	
	private void updateImageTopBySwitchStatusBar(){
		if(this.currentBitmap!=null && !this.currentBitmap.isRecycled()){
			int reviseY=0;
			// While the button group shows, the rect is lifted by the status bar height to match
			// the rects built by refreshDrawable.
			if(activity.isShowButtonGroup.get())
			    reviseY=-activity.getStatusBarHeight();
			currentRect=new Rect(this.imageLeft, imageTop + reviseY,
					this.imageLeft+ imageWidthOrg, imageTop + imageHeighOrg + reviseY);
			currentDrawable.setBounds(currentRect);
			this.postInvalidate(0, 0, this.screenWidth, this.screenHeight);
		}
	}
	
	//////////////////////////gesture detection//////////////////////////////
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		try{
			float scale = detector.getScaleFactor();

			// The new size is imageWidthOrg/imageHeighOrg times the detector's factor;
			// imageWidthOrg is only updated in onScaleEnd.
			int w = (int)(imageWidthOrg * scale);
			int h = (int)(imageHeighOrg * scale);
			// Example on 1080x1800: 500x800 is rejected because 500 < 540 and 800 < 900.
			if((w < screenWidth * MIN_ZOOM_SCALE && h < screenHeight * MIN_ZOOM_SCALE)
					|| (w > screenWidth * MAX_ZOOM_SCALE && h > screenHeight * MAX_ZOOM_SCALE)) return false;

			// Keeps the focus point fixed: left = fx + (xOrg - fx) * scale; with fx 540, xOrg 0
			// and scale 2, left becomes -540.
			imageLeft = (int)(detector.getFocusX() + (xOrgZoom - detector.getFocusX()) * scale);
			imageTop = (int)(detector.getFocusY() + (yOrgZoom - detector.getFocusY()) * scale);
			refreshDrawable(0, 0, w, h, false, true);
			widthZoomSave=w;
			heightZoomSave = h;
			postInvalidate(0, 0, screenWidth, screenHeight);
		}catch(Exception ex){
			Log.w(tag, "onScale", ex);
		}
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		try{
			// Records the zoom origin; TOUCH_ZOOM makes onTouchEvent stop feeding the gesture
			// detector.
			xOrgZoom = this.imageLeft;
			yOrgZoom = this.imageTop;
			mode = TOUCH_ZOOM;
		}catch(Exception ex){
			Log.w(tag, "onScaleBegin", ex);
		}
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		try{
			// Commits the last accepted pinch size.
			imageWidthOrg = widthZoomSave;
			imageHeighOrg = heightZoomSave;

			// Below the screen in both dimensions with isZoom false, refreshDrawable takes its fit
			// branch, so the image snaps back to the screen-fitted size.
			if (imageWidthOrg < screenWidth && imageHeighOrg < screenHeight) {
				Log.d(tag, "ZOOM END -- INNER OF BOUND");
				refreshDrawable(0, 0, imageWidthOrg, imageHeighOrg, true, false);
				postInvalidate(0, 0, screenWidth, screenHeight);
			}
		}catch(Exception ex){
			Log.w(tag, "onScaleEnd", ex);
		}		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean flag=true;
        try{
        	// While autoMoveLock is held, events are dropped and false is returned.
        	if(autoMoveLock.get()){ 
        		flag = false;
        	} else {
	        	//zoom listener
        		if(event.getPointerCount()>= 2) mScaleGestureDetector.onTouchEvent(event);        		
	        	//drag listener
	        	if(mode!=TOUCH_ZOOM) mGestureDetector.onTouchEvent(event);
	        	
	        	// Releasing after a drag or zoom calls continueMove(MOVE_CONTINUE), so doStep
	        	// snaps to a neighbour or back into place.
	        	if(mode == TOUCH_DRAG || mode == TOUCH_ZOOM ){
	        		 switch(event.getAction()){
		        		case MotionEvent.ACTION_UP:
		            			continueMove(MOVE_CONTINUE);
		            			break;
	        		 }
	        	} 	
	        }
        }catch(Exception ex){
        	Log.w(tag, "onTouchEvent", ex);
        }
        return flag;
	}
	////////////////////////////end of gesture detection//////////////////////////


}
