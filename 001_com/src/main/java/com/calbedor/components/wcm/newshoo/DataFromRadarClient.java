/*
 * Command-line client that calls getChannelXML on the DataFromRadar service through Apache SOAP
 * RPC with SOAP encoding. It then prints either the returned value or the fault code and fault
 * string. Before the call it reads a local file into a buffer and Base64-encodes it. Only the
 * Server string parameter is placed in the call.
 */
package com.calbedor.components.wcm.newshoo;

import com.calbedor.infra.util.store.FileService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import org.apache.soap.Fault;
import org.apache.soap.encoding.soapenc.Base64;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;

/**
 *  从radar端向newshoo提供数据功能 	
 */
public class DataFromRadarClient {
	/**
	 *@param  args   command line arguments
	 */
	public static void main(String[] args){
		try{
			URL url = new URL("http://192.9.200.246:9080/soap/servlet/rpcrouter");
			Call call = new Call();
			call.setTargetObjectURI("urn:DataFromRadar");
			call.setMethodName("getChannelXML");
			call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

			Vector params = new Vector();
			String inFileName = "E:\\myDownloads\\backupDocuments1064281007240.zip";
			// A single read copies at most this many bytes into the buffer.
			byte[] inBytes = new byte[500000];
			BufferedInputStream bis = null;
			try{
				bis = new BufferedInputStream(new FileService(inFileName).getInputStream());
				bis.read(inBytes);
				bis.close();
			}
			catch (IOException ioe){
				System.err.println("Problem reading file 1");
			}
			Base64.encode(inBytes);	//收集结果Zip

			params.addElement(new Parameter("Server", String.class, "http://192.9.200.246:9080", null));
			call.setParams(params);
			// The empty string is passed as the SOAPAction value.
			Response resp = call.invoke(url, "");
			if (resp.generatedFault()){
				Fault fault = resp.getFault();
				System.out.println("the call failed: ");
				System.out.println("  Fault Code   = " + fault.getFaultCode());
				System.out.println("  Fault String = " + fault.getFaultString());
			} 
			else {
				Parameter result = resp.getReturnValue();
				System.out.println(result.getValue().toString());
				System.out.println("Done");
			}
		}
		catch (Exception ex){
			ex.printStackTrace(System.out);
		}
	}

}
