/*
 * Contract shared by the command handlers: process writes the whole HTTP reply for one command,
 * and getIDSCmd names the command it serves.
 */
package com.calbedor.idm.client.filter.logicProcessor;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IDSCmdProcessor
{
	public void process( HttpServletRequest req, HttpServletResponse resp ) throws IOException ;
	
	public String getIDSCmd() ;
}
