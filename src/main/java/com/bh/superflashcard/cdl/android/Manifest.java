package com.bh.superflashcard.cdl.android;

public final class Manifest {
	/**
	 * The permission string uses the phonegap package prefix, not this class's package.
	 */
	public static final class permission {
		/**
		 * The name of the permission that an application must have to receive
		 * the messages.
		 */
		public static final java.lang.String C2D_MESSAGE = "com.bh.superflashcard.android.phonegap.permission.C2D_MESSAGE";
	}
}
