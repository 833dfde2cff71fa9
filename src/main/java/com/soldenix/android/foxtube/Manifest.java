/*
 * Declares the app's C2D_MESSAGE permission name as a constant for code references.
 */
package com.soldenix.android.foxtube;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "com.soldenix.android.foxtube.permission.C2D_MESSAGE";
	}
}
