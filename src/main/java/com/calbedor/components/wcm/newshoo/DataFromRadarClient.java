/*
 * Calls the getChannelXML method of the urn:DataFromRadar SOAP service and prints the result. main
 * fills a fixed-size buffer from a local file, sends one Server string parameter, then prints
 * either the returned value or the fault code and string.
 */
package com.calbedor.components.wcm.newshoo;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import org.apache.soap.Fault;
import org.apache.soap.encoding.soapenc.Base64;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;

public class DataFromRadarClient {
	public static void main(String[] args) {
		// Initialize parameters
		try {
			URL urlConnection = new URL("http://203.0.113.10:9080/soap/servlet/rpcrouter"); 
			
			Call call = new Call();
			call.setTargetObjectURI( "urn:DataFromRadar" );
			call.setMethodName( "getChannelXML" );
			call.setEncodingStyleURI( "http://schemas.xmlsoap.org/soap/encoding/" );  
			
			Vector vctParams = new Vector();
			
			String strFilePaht = "E:\\myDownloads\\backupDocuments1064281007240.zip";
			final int FIXED = 500000; 		// 设置文件缓冲大小
			byte[] buff = new byte[FIXED];
			try 
			{
				BufferedInputStream	reader = new BufferedInputStream(
						new FileInputStream(strFilePaht));
				reader.read(buff);
				reader.close(); 							// 关闭文件
		   	} 
			catch (IOException io) 
			{
		   		// A read failure only prints a message, and the SOAP call still goes ahead.
		   		System.err.println( "Problem reading file 1" );
		   	}
			Base64.encode(buff);
			
		  	vctParams.addElement(new Parameter("Server",String.class, "http://203.0.113.10:9080", null ));
		  	call.setParams( vctParams );
		 
		  	// The empty string is passed as the SOAPAction value, and invoke blocks until a
		  	// response arrives.
		  	Response resp = call.invoke( urlConnection, "" );
		  	
		  	// Faults come back inside the response rather than as exceptions, so they must be
		  	// checked before reading a return value.
		  	if ( resp.generatedFault() ) 
		  	{
		     Fault fault = resp.getFault();
		     System.out.println("the call failed: ");
		     System.out.println("  Fault Code   = " + fault.getFaultCode() );
		     System.out.println("  Fault String = " + fault.getFaultString() );
		  	} 
		  	else 
		  	{
		  		Parameter result = resp.getReturnValue();
		      
		  		// Get the value of the parameter returned from the remote method.
		       System.out.println( result.getValue().toString() );
		       System.out.println("Done");
		  	}
		} catch (Exception ex) {
			// Transport errors and a malformed URL end up here, and the stack trace goes to
			// standard output.
			ex.printStackTrace(System.out);
		}
	}
}
