/*
 * Public read-only view of a file record. The name and packed date and time are decoded once at
 * construction, and the attribute getters test single bits of attribs.
 */
package com.calbedor.infra.util.cabfile;

import java.util.Calendar;

public class CabEntry implements CabConstants{
	private CFFile m_oCFFile;
	private String m_sName;
	private long m_tTime;

	CabEntry(CFFile file){
		m_oCFFile = file;
		if ((m_oCFFile.attribs & _A_NAME_IS_UTF) != 0){
			try{
				// If UTF-8 decoding throws, the exception is swallowed and the name stays null.
				m_sName = new String(file.szName, "UTF-8");
			}catch (Exception e){
			}
		}
		else{
			// Without the UTF flag the name bytes are decoded with the platform default charset.
			m_sName = new String(file.szName);
		}
		// Date packs year-1980 in bits 9 up, month in bits 5-8, and day in bits 0-4.
		int year = (file.date >> 9) + 1980;
		int month = (file.date >> 5) & 0xf;
		int day = (file.date >> 0) & 0x1f;
		// Time packs hours in bits 11 up, minutes in bits 5-10, and seconds/2 in bits 0-4. For
		// example, 28074 gives 13, 45 and 10*2=20, which is 13:45:20.
		int hour = (file.time >> 11);
		int min = (file.time >> 5) & 0x3f;
		int sec = (file.time & 0x1f) << 1;
		// Fields are read in the default time zone, so the same entry can yield different
		// millisecond values on different machines.
		Calendar cl = Calendar.getInstance();
		cl.set(Calendar.YEAR, year);
		cl.set(Calendar.MONTH, month - 1);
		cl.set(Calendar.DATE, day);
		cl.set(Calendar.HOUR_OF_DAY, hour);
		cl.set(Calendar.MINUTE, min);
		cl.set(Calendar.SECOND, sec);
		cl.set(Calendar.MILLISECOND, 0);
		m_tTime = cl.getTimeInMillis();
	}
	
	public String getName(){
		return m_sName;
	}

	public long getSize(){
		return m_oCFFile.cbFile;
	}

	public long getTime(){
		return m_tTime;
	}

	public int getAttribute(){
		return m_oCFFile.attribs;
	}

	public boolean isReadonly(){
		return ((m_oCFFile.attribs & _A_RDONLY) != 0);
	}

	public boolean isHidden(){
		return ((m_oCFFile.attribs & _A_HIDDEN) != 0);
	}

	public boolean isSystem(){
		return ((m_oCFFile.attribs & _A_SYSTEM) != 0);
	}
}
