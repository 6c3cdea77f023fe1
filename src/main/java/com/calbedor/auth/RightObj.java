/*
 * Declares the type and id pair that each fixed right object class in this package returns as
 * constants.
 */
package com.calbedor.auth;

public interface RightObj {
	public int getId();
	public int getWCMType();
}
