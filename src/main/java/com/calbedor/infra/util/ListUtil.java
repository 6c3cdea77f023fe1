/*
 * Linear search returning the first index of an int in an array, or -1 when it is absent.
 */
package com.calbedor.infra.util;

/**
 * 对集合做一些操作
 */
public class ListUtil
{
	private ListUtil()
	{
	}
	
	public static int indexOf(int element, int[] ia)
	{
		for (int i=0; i<ia.length; i++)
		{
			if (ia[i] == element)
				return i;
		}
		
		return -1;
	}
}
