/*
 * Fallback handler that logs its info text as an error and answers every request with HTTP 500
 * carrying "[IDSAgent]" plus that text. getIDSCmd returns the same text rather than a command
 * name.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class NullProcessor extends AbstractIDSCmdProcessor
{
	
	private static final Logger LOG = Logger.getLogger( NullProcessor.class ) ;

	private String info ;
	
	public NullProcessor( String info )
	{
		this.info = info ;
	}
	
	public void process( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
		LOG.error( this.info ) ;
		resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "[IDSAgent]" + info );
	}

	public String getIDSCmd() {
		return this.info;
	}
}
