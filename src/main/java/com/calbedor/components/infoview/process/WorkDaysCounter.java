/*
 * Counts forward a given number of work days from a yyyy-MM-dd date, counting the start date
 * itself. It skips weekends and days in the vacation list, unless the day is also in the
 * cancelled-vacation list. Both lists are supplied through the setters before calling and hold
 * month,day keys.
 */
package com.calbedor.components.infoview.process;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WorkDaysCounter {
	private static final String format = "yyyy-MM-dd";
	/**
	 * Keys are the month (1-based) and the day without zero padding, e.g. "11,1". They carry no
	 * year, so a listed day matches in every year.
	 */
	private List lstVacation = new ArrayList();
	private List lstCannelVacation = new ArrayList();
	
	private String getWorkDayAsString( String dayOfInput, int val ) throws ParseException
	{
		SimpleDateFormat sdfInput = new SimpleDateFormat( format );
		SimpleDateFormat sdfOutput = new SimpleDateFormat( format );
		Date dtInput = sdfInput.parse(dayOfInput);
		
		Calendar calSrc = Calendar.getInstance();
		calSrc.setTime( dtInput );
		// Each counted day lowers i, while a skipped day bumps i back so the loop runs once more.
		// The returned date is the day after the last counted one.
		for( int i = val; i > 0; --i )
		{
			int dd = calSrc.get( Calendar.DATE);
			int mm = calSrc.get( Calendar.MONTH ) + 1;
			String str = mm + "," + dd;
			
			// remember the counter so a cancelled vacation day still counts as a work day
			int day = i;
			if( lstVacation.contains( str ) )
			{
				++i;
			}
			else
			{
				int dayOfWeek = calSrc.get(Calendar.DAY_OF_WEEK);
				if( dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY )
				{
					++i;
				}
			}
			// This check also applies to weekend days, so a listed Saturday or Sunday is counted
			// as a work day too.
			if( lstCannelVacation.contains( str ) )
			{
				i = day;
			}
			
			calSrc.add( Calendar.DAY_OF_MONTH, 1 );
		}
		return sdfOutput.format( calSrc.getTime() );
	}
	
	public Date getWorkDayAsDate( String dayOfInput, int val ) throws ParseException
	{
		SimpleDateFormat sdfInput = new SimpleDateFormat( format );
		String strOutput = getWorkDayAsString( dayOfInput, val);
		return sdfInput.parse( strOutput );
	}
	
	public void setVacationList( List lst )
	{
		this.lstVacation = lst;
	}
	public void setCannelVactionList( List lst )
	{
		this.lstCannelVacation = lst;
	}
	
	
	public static void main( String args[] )
	{
		try
		{
			List lst = new ArrayList();
			lst.add( "11,1" );
			lst.add( "11,3" );
			
			WorkDaysCounter wdc = new WorkDaysCounter();
			wdc.setVacationList( lst );
			// Starting on Tuesday 2011-11-01 with 11/1 and 11/3 as vacation, ten work days end on
			// Wednesday 11/16, so this prints 2011-11-17.
			String s = wdc.getWorkDayAsString( "2011-11-01", 10);
			System.out.println( s );
		}
		catch( ParseException ex )
		{
			ex.printStackTrace();
		}
	}
}
