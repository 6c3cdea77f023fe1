/*
 * Builds JavaScript call strings for document actions, each from the document id and, where it is
 * taken, the channel id. Every builder returns an empty string for a null document. The edit,
 * transmit, submit and resubmit builders close the current window and store the action call as
 * text in the slot third from the end of the parent window's array a, while the delete, backup and
 * reply builders return a direct call. With a null channel, the edit and delete builders drop the
 * channel argument, and the transmit and backup builders pass 0 instead.
 */
package com.calbedor.components.wcm.wcmx.jsp;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;

public class DocOperDefine {

    public static String getEditFunc(Document _currDoc, Channel _currChnl) {
        if (_currDoc == null)
            return "";
        
        // For document 5 and no channel the result is
        // window.close();window.parent.a[window.parent.a.length-3]='editDoc(5);';
        String sFunc = "window.close();";
        if (_currChnl == null)
            sFunc += "window.parent.a[window.parent.a.length-3]='editDoc("+_currDoc.getId()+");';";
        else
            sFunc += "window.parent.a[window.parent.a.length-3]='editDoc("+_currDoc.getId()+","+_currChnl.getId()+");';";
        return sFunc;
    }
    
    public static String getDelFunc(Document _currDoc, Channel _currChnl) {
        if (_currDoc == null)
            return "";
        if (_currChnl == null)
            return "delDocOnDlg("+_currDoc.getId()+");";
        else
            return "delDocOnDlg("+_currDoc.getId() +","+ _currChnl.getId() +");";
    }

    public static String getTransmitFunc(Document _currDoc, Channel _currChnl) {
        if (_currDoc == null)
            return "";

        String sFunc = "window.close();";
        // The stored text holds two calls, setDocChecked and then transmitDoc, and its opening
        // quote is closed at the end of the next line; the leading 1 is passed to transmitDoc as a
        // fixed value.
        sFunc += "window.parent.a[window.parent.a.length-3]='setDocChecked("+_currDoc.getId()+");";
        sFunc += "transmitDoc(1,"+_currDoc.getId()+","+((_currChnl==null)?0:_currChnl.getId())+");';";
        return sFunc;
    }

    public static String getShowBakFunc(Document _currDoc, Channel _currChnl) {
        if (_currDoc == null)
            return "";
        // Unlike the edit builder, this returns the call itself and does not close the window.
        return "ShowBackupDlg("+_currDoc.getId()+","+((_currChnl==null)?0:_currChnl.getId())+");";
    }

    public static String getSaveBakFunc(Document _currDoc, Channel _currChnl) {
        if (_currDoc == null)
            return "";
        return "SaveDocBak("+_currDoc.getId()+","+((_currChnl==null)?0:_currChnl.getId())+");";
    }

    public static String getReplyFunc(Document _currDoc) {
        if (_currDoc == null)
            return "";

        return "replyDoc("+_currDoc.getId()+");";
    }

    public static String getSubmitFunc(Document _currDoc) {
        if (_currDoc == null)
            return "";

        String sFunc = "window.close();";
        sFunc += "window.parent.a[window.parent.a.length-3]='submitDocToChnl("+_currDoc.getId()+");';";
        return sFunc;
    }
    
    public static String getSubmitAgainFunc(Document _currDoc) {
        if (_currDoc == null)
            return "";

        String sFunc = "window.close();";
        sFunc += "window.parent.a[window.parent.a.length-3]='postAgainById("+_currDoc.getId()+");';";
        return sFunc;
    }
}
