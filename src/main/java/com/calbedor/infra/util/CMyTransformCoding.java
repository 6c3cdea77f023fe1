/*
 * Wraps a native library, loaded once at class initialization, exposing one string-to-string
 * method.
 */
package com.calbedor.infra.util;

public class CMyTransformCoding
{
	static
	{  
		System.loadLibrary("TransformCoding");
	}
	public native String TransformCoding(String inputString);
}
