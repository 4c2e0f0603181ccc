/*
 * Holds the app's custom permission name as a string constant.
 */
package com.fenbenor.brownfield;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.fenbenor.brownfield.permission.C2D_MESSAGE";
	}
}
