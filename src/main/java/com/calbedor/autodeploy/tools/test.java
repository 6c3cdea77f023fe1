/*
 * Prints the current time twice, once as a JDBC Timestamp and once through CMyDateTime; any
 * exception is silently ignored.
 */
package com.calbedor.autodeploy.tools;

import com.calbedor.infra.util.CMyDateTime;

import java.sql.Timestamp;

public class test 
{

	public static void main(String[] args) 
	{
		try 
		{
			Timestamp now = new Timestamp(System.currentTimeMillis());
			System.out.println(now.toString());	
			CMyDateTime now1 = CMyDateTime.now();
			System.out.println(now1);	
		} 
		catch (Exception e) 
		{
		}

	}

}
