/*
 * Computes page-curl points for a screen whose size updateScreen stores in shared static corner
 * points, so updateScreen must run before any getter. getPointB, getPointC and getPointD derive
 * points from the moving corner A, using an angle of 72.5 degrees and the angle held in DEGREE_3.
 */
package com.selrovik.wd2go.ui.widget.photoslideshow;

import android.graphics.Point;

public class PointCalculater {

	private static final double DEGREE_3 = 35;
	
	private static Point pF = new Point();	
	private static Point pG = new Point();
	private static Point pE = new Point();
	
	
	public static Point getPointC(Point pA) {
		 Point pC = new Point();
		 float sCA = pF.x - pA.x;
		 float sCH = (float) (sCA * Math.sin(Math.toRadians(DEGREE_3)));
		 pC.y = (int) (pF.y - sCH);
		 float sHA = (float) (sCA * Math.cos(Math.toRadians(DEGREE_3)));
		 pC.x = (int) (pF.x - sCA - sHA);
		 return pC;
	}

	public static Point getPointB(Point pA) {
		 Point pB = new Point();
		 float sBJ = pF.y;
		 float sAF = pF.x - pA.x;
		 // B.x is the width minus the distance A has moved, plus H / tan 72.5°. With a height of
		 // 1920 that last term is about 605, so B stays off-screen to the right until A has moved
		 // about 605 pixels.
		 float sAJ = (float) (sBJ / Math.tan(Math.toRadians(72.5)));
		 float sBG = sAF - sAJ;
		 pB.x = (int) (pG.x - sBG);
		 pB.y = 0;
		 return pB;
	}

	public static Point getPointD(Point pA, Point pB) {
		 Point pD = new Point();
		 float sDB = pG.x - pB.x;
		 float sDL = (float) (sDB * Math.sin(Math.toRadians(DEGREE_3)));
		 // D lies above the top edge, so its y is negative.
		 pD.y = (int) -sDL;
		 float sLB = (float) (sDB * Math.cos(Math.toRadians(DEGREE_3)));
		 pD.x = (int) (pG.x - sDB - sLB);
		 return pD;
	}
	
	public static Point getpE() {
		return pE;
	}
	
	public static Point getpG() {
		return pG;
	}
	
	public static Point getpF() {
		return pF;
	}

	public static void updateScreen(int ScreenWidth, int ScreenHeight) {		
		pF.x = ScreenWidth;
		pF.y = ScreenHeight;
		pG.x = ScreenWidth;
		pG.y = 0;
		pE.x = 0;
		pE.y = ScreenHeight;
	}
}
