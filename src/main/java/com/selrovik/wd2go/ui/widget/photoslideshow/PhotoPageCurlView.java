/*
 * Draws two photo layers and a curl overlay, and animates the top layer being peeled from the
 * bottom-right corner toward the left. The manager writes the drawables, bitmaps, screen size and
 * mWhichChild directly, and this view reads them in onDraw and in handler messages. A HANDLER_MOVE
 * message reshapes the top layer with refreshDrawable and requests a redraw. It then moves corner
 * pA left by a growing step and reposts itself until point B passes END_POINT_X, when it marks the
 * manager's animation finished. The geometry comes from PointCalculater, whose static corner
 * points this view shares.
 */
package com.selrovik.wd2go.ui.widget.photoslideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.selrovik.wd2go.util.Log;

public class PhotoPageCurlView extends View {
	
	private static final String tag = "PhotoPageCurlView";
	
	public static final int HANDLER_REFRESH = 0;
	
	public static final int HANDLER_MOVE = 1;
	
	private static final int END_POINT_X = -250;
	
	public int screenWidth, screenHeight;
	
	public ShapeDrawable drawable0 = null;
	
	public ShapeDrawable drawable1 = null;
	
	public Bitmap bitmap0 = null;
	
	public Bitmap bitmap1 = null;
	
	public Bitmap bitmapOrg0 = null;
	
	public Bitmap bitmapOrg1 = null;
	
	/**
	 * -1 means no photo has been shown. With 0, slot 0 is drawn below and slot 1 on top; with 1
	 * the order is reversed. The top slot is the layer that refreshDrawable curls away.
	 */
	public int mWhichChild = -1;
	
	public ShapeDrawable shapeDrawable = null;
	
	/**
	 * pA is the moving corner and starts at the bottom-right. pE, pG and pF are the same Point
	 * objects held by PointCalculater, so updateScreen changes them in place.
	 */
	private Point pA, pF, pG, pB, pE;
	
	private static final int MOVE_SPEED = 10;
	
	private static final int MOVE_ACCELARATOR = 5;
	
	/**
	 * Pixels pA moves per step. It grows by MOVE_ACCELARATOR each step and returns to MOVE_SPEED
	 * when a curl ends or is set up again.
	 */
	private int moveSpeed = MOVE_SPEED;
	
	public PhotoAutoPageCurlManager manager = null;
    
    public PhotoPageCurlView(Context context) {
        super(context);
        try {
			init();
		} catch (Exception e) {
			Log.e(tag, "PhotoPageCurlView", e);
		}
    }
    
    public PhotoPageCurlView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	try {
			init();
		} catch (Exception e) {
			Log.e(tag, "PhotoPageCurlView", e);
		}
    }
    
    public void init() {        
        setClickable(true);
        setLongClickable(true);
        setFocusableInTouchMode(true);
    }
    
    public void initPointCalculater() {
    	try {
    		// Must run after screenWidth and screenHeight are set, since the corner points and
    		// pA's starting position come from them.
    		PointCalculater.updateScreen(screenWidth, screenHeight);	    		
    		pA = new Point(screenWidth, screenHeight);
    		pE = PointCalculater.getpE();
    		pG = PointCalculater.getpG();
    		pF = PointCalculater.getpF();
    		shapeDrawable = new ShapeDrawable();
    		moveSpeed = MOVE_SPEED;
		} catch (Exception e) {
			Log.e(tag, "initScreen", e);
		}
    	
    }
    
    @Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
			// Layers are painted back to front: black fill, lower photo, upper (curling) photo,
			// then the curl shading over both.
			canvas.clipRect(0, 0, screenWidth, screenHeight);
	        canvas.drawColor(Color.BLACK);
	        if(mWhichChild == 0) {
	        	if(drawable0 != null) {
	        		drawable0.draw(canvas);
	        	} 
	        	if(drawable1 != null) { 
	        		drawable1.draw(canvas);
	        	}
	        } else {
	        	if(drawable1 != null) { 
	        		drawable1.draw(canvas);
	        	} 
	        	if(drawable0 != null) {
	        		drawable0.draw(canvas);
	        	}
	        }
	        if(shapeDrawable != null) {
	        	shapeDrawable.draw(canvas);
	        }
		} catch (Exception e) {
			Log.e(tag, "onDraw", e);
		}
    }
    
    public boolean refreshDrawable() {
    	// Points are derived from pA's current position. pB is kept in a field because the handler
    	// tests it after this call.
    	pB = PointCalculater.getPointB(pA);
		Point pC = PointCalculater.getPointC(pA);
		Point pD = PointCalculater.getPointD(pA, pB);
		// This is the layer that onDraw paints on top.
		ShapeDrawable whichDrawable = (mWhichChild == 0) ? drawable1 : drawable0;
		
    	if(whichDrawable != null) {
    		// Clips the top photo to the quadrilateral from the top-left corner, through B on the
    		// top edge, the moving corner A and the bottom-left corner E. The area beyond the line
    		// from B to A then shows the photo beneath.
    		Path path = new Path();
    		path.moveTo(0, 0);
    		path.lineTo(pB.x, pB.y);
    		path.lineTo(pA.x, pA.y);
    		path.lineTo(pE.x, pE.y);
    		path.close();
    		whichDrawable.setShape(new PathShape(path, screenWidth, screenHeight));
    		whichDrawable.setBounds(0, 0, screenWidth, screenHeight);
    		if(shapeDrawable != null) {
    			// Outline of the folded-back flap. It is shaded by a gradient from C toward F:
    			// opaque white up to 40 percent, dark grey at the middle, and transparent from 65
    			// percent on, clamped beyond both ends.
    			Path edgePath = new Path();
    			edgePath.moveTo(pC.x, pC.y);
    			edgePath.lineTo(pA.x, pA.y);
    			edgePath.lineTo(pF.x, pF.y);
    			edgePath.lineTo(pG.x, pG.y);
    			edgePath.lineTo(pB.x, pB.y);
    			edgePath.lineTo(pD.x, pD.y);
    			edgePath.close();
    			int color0 = 0xFFFFFFFF;
    			int color1 = 0xFFFFFFFF;
    			int color2 = 0xEE444444;
    			int color3 = 0x00000000;
    			LinearGradient LG = new LinearGradient(pC.x, pC.y, pF.x, pF.y, new int[] { color0, color1, color2, color3 },
	                        new float[] { 0.25f, 0.4f, 0.5f, 0.65f }, Shader.TileMode.CLAMP);
	            shapeDrawable.setShape(new PathShape(edgePath, screenWidth, screenHeight));
	            shapeDrawable.getPaint().reset();
	            shapeDrawable.getPaint().setShader(LG);
	            shapeDrawable.getPaint().setColor(Color.WHITE);
	            shapeDrawable.setBounds(0, 0, screenWidth, screenHeight);
    		}
    	}
    	return true;
    }
    
    public void sendHandlerMessage(int arg) {
    	Message message = new Message();
        message.arg1 = arg;
        // The Handler was built without a Looper argument, so messages run on the looper of the
        // thread that constructed the view.
        handler.sendMessage(message);
    }
    
    private Handler handler = new Handler() {  
        
        @Override
        public void handleMessage(Message msg) {  
        	try {
        		switch(msg.arg1){         
	            case HANDLER_REFRESH:  
	            	postInvalidate(0, 0, screenWidth, screenHeight);
	                break;   
	            case HANDLER_MOVE:
	            	// Does nothing once the manager reports the animation finished, which also
	            	// ends the chain of reposts.
	            	if(!manager.isAnimationFinish.get()) {
	            		refreshDrawable();
	            		postInvalidate(0, 0, screenWidth, screenHeight);
	            		// The redraw just requested used the old pA. Steps grow 10, 15, 20 and so
	            		// on, so after n steps pA has moved 10n + 5n(n-1)/2 pixels, for example 45
	            		// after three.
	            		pA.x -= moveSpeed;
	            		moveSpeed += MOVE_ACCELARATOR;
	            		// The test uses the pB computed before this move. Reposting happens
	            		// without delay, so the next step runs as soon as the looper reaches it.
	            		if(pB.x > END_POINT_X) {
		            		sendHandlerMessage(HANDLER_MOVE);
		            	} else {
		            		moveSpeed = MOVE_SPEED;
		            		manager.isAnimationFinish.set(true);
		            	}
	            	}	            	
	            	break;
	            default:
	        	}
        	} catch(Exception e) {
        		Log.e(tag, "handler", e);
        	}
        }  
  
    };
    
    @Override
    public void setVisibility(int visibility) {
    	super.setVisibility(visibility);
    	// GONE clears every reference without recycling and returns mWhichChild to -1, so the next
    	// photo is shown as a first one without a curl. Any other state only marks the animation
    	// finished, which requires manager to be set already.
    	if(visibility == View.GONE) {
    		drawable0 = null;
    		drawable1 = null;
    		bitmap0 = null;
    		bitmap1 = null;
    		shapeDrawable = null;
    		mWhichChild = -1;
    	} else {
    		manager.isAnimationFinish.set(true);
    	}
    }
}
