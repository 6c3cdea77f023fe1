/*
 * Generates e-paper history pages for a channel, one per step from startTime toward endTime, and
 * does nothing for channels without e-paper configuration.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.util.CMyDateTime;

public class HitoryIndexUtil {
	public void index( int channelId, String startTime, String endTime )
		throws Exception
	{
		if(!EPressConf.instance().existsEPress(channelId)){
			return;
		}
		
		CMyDateTime start = CMyDateTime.now();
		start.setDateTimeWithString(startTime);
		
		CMyDateTime end = CMyDateTime.now();
		end.setDateTimeWithString(endTime);
		
		// Loops once per unit of this difference, moving start forward one unit each time; a zero
		// or negative difference generates nothing.
		long days = end.dateDiff( 3, start );
		
		while( days-- > 0 )
        {		
		    Channel channel = Channel.findById(channelId);
		    EPressHistoryGenerator generator = new EPressHistoryGenerator(channel);
		    generator.generate(start);
		    
		    start.dateAdd(3, 1);
        }
	}
}
