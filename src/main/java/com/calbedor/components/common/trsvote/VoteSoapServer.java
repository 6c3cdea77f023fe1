/*
 * Service object whose methods are exposed over SOAP: statVote and submitVote each build a query
 * URL from their arguments, read the whole HTTP response as text, and return only the part between
 * the first <VOTE> and </VOTE> markers, or the full text when those markers are absent.
 * testVoteSoapServer is a plain echo used to check the service is reachable, and main runs
 * statVote once against a local page for manual testing.
 */
package com.calbedor.components.common.trsvote;

import com.calbedor.infra.I18NMessage;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;

public class VoteSoapServer
{
    public VoteSoapServer()
    {
    }

    public String statVote(String sStatVoteUrl, String sVoteId)
    {
        String sReturnText = "";
        try
        {
            // The vote id is appended as a voteid query parameter, so sStatVoteUrl must not
            // already carry a query string.
            sStatVoteUrl = sStatVoteUrl + "?voteid=" + sVoteId;
            URL url = new URL(sStatVoteUrl);
            InputStream isSrcFile = null;
            DataInputStream isFileData = null;
            isSrcFile = url.openStream();
            isFileData = new DataInputStream(isSrcFile);
            byte[] buffer = new byte[2048];
            int nLen = -1;
            while ((nLen = isFileData.read(buffer, 0, buffer.length)) != -1)
            {
                // Each chunk of up to 2048 bytes is decoded on its own with the platform default
                // charset and appended.
                sReturnText = sReturnText + new String(buffer, 0, nLen);
            }
            if (isSrcFile != null)
            {
                try
                {
                    isSrcFile.close();
                }
                catch (Exception ex)
                {
                    System.out.println(sStatVoteUrl + I18NMessage.get(VoteSoapServer.class, "VoteSoapServer.label1", "错误！isSrcFile无法关闭！"));
                }
            }
            if (isFileData != null)
            {
                try
                {
                    isFileData.close();
                }
                catch (Exception ex)
                {
                    System.out.println(sStatVoteUrl + I18NMessage.get(VoteSoapServer.class, "VoteSoapServer.label2", "错误！isFileData无法关闭！"));
                }
            }

            int nIndex1 = sReturnText.indexOf("<VOTE>");
            int nIndex2 = sReturnText.indexOf("</VOTE>");
            // Example: for the text "x<VOTE>42</VOTE>", nIndex1 is 1 and nIndex2 is 9, so
            // substring(7, 9) yields "42"; the +6 skips the six characters of "<VOTE>".
            if (nIndex1 >= 0 && nIndex2 >= 0 && nIndex2 >= nIndex1)
            {
                sReturnText = sReturnText.substring(nIndex1 + 6, nIndex2);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.out);
            System.out.println(sStatVoteUrl + I18NMessage.get(VoteSoapServer.class, "VoteSoapServer.label3", "错误！"));
        }
        return sReturnText;
    }

    public String submitVote(String sSubmitVoteUrl, String sVoteId,
            String sVoteClientIP, String sElementCheckeds)
    {
        String sReturnText = "";
        try
        {
            // Values are concatenated as given without URL encoding, so the caller must supply
            // text that is already valid inside a query string.
            sSubmitVoteUrl = sSubmitVoteUrl + "?voteid=" + sVoteId
                    + "&sVoteClientIP=" + sVoteClientIP + "&sElementCheckeds="
                    + sElementCheckeds;
            URL url = new URL(sSubmitVoteUrl);
            InputStream isSrcFile = null;
            DataInputStream isFileData = null;
            isSrcFile = url.openStream();
            isFileData = new DataInputStream(isSrcFile);
            byte[] buffer = new byte[2048];
            int nLen = -1;
            while ((nLen = isFileData.read(buffer, 0, buffer.length)) != -1)
            {
                sReturnText = sReturnText + new String(buffer, 0, nLen);
            }
            if (isSrcFile != null)
            {
                try
                {
                    isSrcFile.close();
                }
                catch (Exception ex)
                {
                    System.out.println(sSubmitVoteUrl + I18NMessage.get(VoteSoapServer.class, "VoteSoapServer.label1", "错误！isSrcFile无法关闭！"));
                }
            }
            if (isFileData != null)
            {
                try
                {
                    isFileData.close();
                }
                catch (Exception ex)
                {
                    System.out.println(sSubmitVoteUrl + I18NMessage.get(VoteSoapServer.class, "VoteSoapServer.label2", "错误！isFileData无法关闭！"));
                }
            }    
            int nIndex1 = sReturnText.indexOf("<VOTE>");
            int nIndex2 = sReturnText.indexOf("</VOTE>");
            // Same extraction as statVote: only the first <VOTE>…</VOTE> pair is kept, and the
            // unmodified page text is returned when either marker is missing.
            if (nIndex1 >= 0 && nIndex2 >= 0 && nIndex2 >= nIndex1)
            {
                sReturnText = sReturnText.substring(nIndex1 + 6, nIndex2);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.out);
            System.out.println();
        }
        return sReturnText;
    }

    /**
     * Echo used by VoteSoapClient.main to confirm the service answers; the returned text is fixed
     * apart from the appended name.
     */
    public String testVoteSoapServer(String name)
    {
        System.out.println("TestVoteSoapServer" + name);
        return "VoteSoapServer is running." + name;
    }

    public static void main(String args[])
    {
        VoteSoapServer vs = new VoteSoapServer();
        String str = "http://localhost:1111/wcm/jvote/soap/stat_vote_server.jsp";
        // args[0] is taken as the vote id; the result is discarded, so this run only shows the
        // console output.
        vs.statVote(str, args[0]);
    }
}
