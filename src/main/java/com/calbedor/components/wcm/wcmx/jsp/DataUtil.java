/*
 * Turns a column value into text by its type code: codes -5, -6, 2, 3, 4, 5 and 8 give the long
 * form of the number, 91 to 93 use the CMyDateTime text, and 12 returns the string. A null value,
 * -1, 2005 or any other code gives an empty string.
 */
package com.calbedor.components.wcm.wcmx.jsp;

import com.calbedor.infra.util.CMyDateTime;

public class DataUtil
{
	public DataUtil()
	{
	}

	public static String getObjectAsString(Object obj, int sqlType)
	{
		if (null == obj)
			return "";
		switch (sqlType)
		{
		case -5: 
		case -6: 
		case 2: 
		case 3: 
		case 4: 
		case 5: 
		case 8: 
			// Any fraction is dropped, so 2.7 with code 8 yields "2".
			long value = ((Number) obj).longValue();
			return String.valueOf(value);
		case -1: 
		case 2005: 
			return "";
		case 91: 
		case 92: 
		case 93: 
			CMyDateTime cdate = (CMyDateTime) obj;
			return cdate.toString();
		case 12: 
			String val = (String) obj;
			return val;
		}
		return "";
	}
}
