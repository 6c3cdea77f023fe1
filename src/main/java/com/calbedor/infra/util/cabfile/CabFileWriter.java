/*
 * Declares a writer type that shares the cabinet constants and has only an empty constructor.
 */
package com.calbedor.infra.util.cabfile;

class CabFileWriter implements CabConstants
{
	public CabFileWriter()
	{
		
	}
}
