/*
 * Apache SOAP RPC client for the voting service: each public method builds a Call against the
 * urn:VoteSoapServer target, passes its arguments as string parameters, invokes it at the given
 * endpoint URL and returns the string result. The method names it calls (statVote, submitVote,
 * testVoteSoapServer) match the public methods of VoteSoapServer in this package. Faults and
 * exceptions are only printed to standard output, so callers see an empty string instead of an
 * error. The main method is a command-line connectivity check that prints what it sends and
 * receives.
 */
package com.calbedor.components.common.trsvote;

import com.calbedor.infra.I18NMessage;

import java.net.URL;
import java.util.Vector;

import org.apache.soap.Constants;
import org.apache.soap.Fault;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;

public class VoteSoapClient
{
    public VoteSoapClient()
    {
    }

    /**
     * Asks the remote statVote method for the statistics of one vote; sStatVoteUrl is forwarded
     * untouched for the server to fetch, while sSoapUrl is the SOAP endpoint itself.
     */
    public String getStatVote(String sSoapUrl, String sStatVoteUrl,
            String sVoteId)
    {
        // Stays empty when the call returns a fault or throws, so an empty result cannot be told
        // apart from an empty statistics page.
        String sReturnText = "";
        try
        {
            /* Build the call. */
            Call call = new Call();
            call.setTargetObjectURI("urn:VoteSoapServer");
            call.setMethodName("statVote");
            call.setEncodingStyleURI(Constants.NS_URI_SOAP_ENC);
            Vector params = new Vector();
            // Parameters are RPC-encoded by name and in this order, which mirrors the
            // statVote(sStatVoteUrl, sVoteId) signature on the server side.
            params.addElement(new Parameter("sStatVoteUrl", String.class,
                    sStatVoteUrl, null));
            params.addElement(new Parameter("sVoteId", String.class, sVoteId,
                    null));
            call.setParams(params);
            /* Invoke the call. */
            URL url = new URL(sSoapUrl);
            // The empty second argument sends no SOAPAction value; any network or URL error lands
            // in the catch block below.
            Response resp = call.invoke(url, "");
            /* Check the response. */
            if (resp.generatedFault())
            {
                Fault fault = resp.getFault();
                System.out.println("To call getStatVote() failed:");
                System.out.println("  Fault Code:" + fault.getFaultCode());
                System.out.println("  Fault String:" + fault.getFaultString());
            }
            else
            {
                Parameter result = resp.getReturnValue();
                // The cast assumes the remote method returns a string, which holds for the server
                // methods in this package; a non-string value would throw ClassCastException and
                // fall into the catch block.
                sReturnText = (String) (result.getValue());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.out);
            System.out.println(I18NMessage.get(VoteSoapClient.class, "VoteSoapClient.label1", "VoteSoapClient类的getStatVote函数错误！"));
        }
        return sReturnText;
    }

    /**
     * Submits one ballot through the remote submitVote method, forwarding the target page URL,
     * vote id, voter IP and the chosen options as four string parameters, and returns the server's
     * text or an empty string on any failure.
     */
    public String getSubmitVote(String sSoapUrl, String sSubmitVoteUrl,
            String sVoteId, String sVoteClientIP, String sElementCheckeds)
    {
        String sReturnText = "";
        try
        {
            /* Build the call. */
            Call call = new Call();
            call.setTargetObjectURI("urn:VoteSoapServer");
            call.setMethodName("submitVote");
            call.setEncodingStyleURI(Constants.NS_URI_SOAP_ENC);
            Vector params = new Vector();
            params.addElement(new Parameter("sSubmitVoteUrl", String.class,
                    sSubmitVoteUrl, null));
            params.addElement(new Parameter("sVoteId", String.class, sVoteId,
                    null));
            params.addElement(new Parameter("sVoteClientIP", String.class,
                    sVoteClientIP, null));
            // The checked options travel as a single string, so their separator format is whatever
            // the page behind sSubmitVoteUrl expects.
            params.addElement(new Parameter("sElementCheckeds", String.class,
                    sElementCheckeds, null));
            call.setParams(params);
            /* Invoke the call. */
            URL url = new URL(sSoapUrl);
            Response resp = call.invoke(url, "");
            /* Check the response. */
            if (resp.generatedFault())
            {
                Fault fault = resp.getFault();
                System.out.println("To call getSubmitVote Fault:");
                System.out.println("  Fault Code:" + fault.getFaultCode());
                System.out.println("  Fault String:" + fault.getFaultString());
            }
            else
            {
                Parameter result = resp.getReturnValue();
                sReturnText = (String) (result.getValue());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.out);
            System.out.println(I18NMessage.get(VoteSoapClient.class, "VoteSoapClient.label2", "VoteSoapClient类的getSubmitVote函数错误！"));
        }
        return sReturnText;
    }

    /**
     * Expects two arguments, the SOAP endpoint URL and a vote id; it calls testVoteSoapServer,
     * which echoes the id back, so a successful run confirms the endpoint answers.
     */
    public static void main(String[] args) throws Exception
    {
        // Check that sufficient number of command line args have been
        // specified.
        if ((args.length < 2))
        {
            System.err.println(I18NMessage.get(VoteSoapClient.class, "VoteSoapClient.label3", "VoteSoapClient需要两个传入参数：sUrl,sVoteId！"));
            System.exit(1);
        }
        // The first arg is expected to be the URL for the service
        //   to contact.  Try and make this a URL.
        URL url = null;
        String sVoteId = null;
        try
        {
            url = new URL(args[0]);
            // The id is sent under the parameter name "name" because that is the argument name of
            // testVoteSoapServer.
            sVoteId = args[1];
        }
        catch (Exception ex)
        {
            System.err.println(I18NMessage.get(VoteSoapClient.class, "VoteSoapClient.label4", "VoteSoapClient参数赋值错误！"));
            System.exit(1);
        }
        String sReturnText = "";
        Response resp = null;
        try
        {
            // Build the call.
            Call call = new Call();
            call.setTargetObjectURI("urn:VoteSoapServer");
            call.setMethodName("testVoteSoapServer");
            call.setEncodingStyleURI(Constants.NS_URI_SOAP_ENC);
            Vector params = new Vector();
            params.addElement(new Parameter("name", String.class, sVoteId,
                    null));
            call.setParams(params);
            System.out.println(params.toString());
            // Invoke the call.
            System.out.println(url.toString());
            System.out.println(sVoteId);
            resp = call.invoke(url, "");
            if (resp == null)
            {
                System.out.println("resp is null");
            }
            // Check the response.
            if (resp.generatedFault())
            {
                Fault fault = resp.getFault();
                System.out.println("To call statVote() failed:");
                System.out.println("  Fault Code:" + fault.getFaultCode());
                System.out.println("  Fault String:" + fault.getFaultString());
            }
            else
            {
                Parameter result = resp.getReturnValue();
                if (result == null)
                    System.out.println("result is null");
                // Prints the string form of the returned Parameter object, which includes more
                // than the bare return value.
                Object obj = result.toString();
                if (obj == null)
                    System.out.println("obj is null");
                System.out.println("1");
                System.out.println(obj);
                System.out.println("d");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.out);
            System.out.println(I18NMessage.get(VoteSoapClient.class, "VoteSoapClient.label5", "VoteSoapClient错误！"));
        }
    }

}
