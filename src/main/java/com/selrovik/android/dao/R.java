package com.selrovik.android.dao;

/**
 * Usage of this class please refer to usual usage of android R.
 * Don't modify this file.
 */
public final class R {

	private R() {
	}

	public static final class layout {
		private layout() {
		}

		public static final int activity_main = 0x7f0c0023;
	}

	public static final class string {
		private string() {
		}

		public static final int acta = 0x7f110060;
		public static final int app_name = 0x7f1100bb;
	}

}
