/*
 * Lists the channels a document appears in, as the object set of a list tag. findObjects reads the
 * document host and the Mode and extraChnlDocWhere attributes. getChannels then builds the list
 * from the quote properties stored on the document. When an extra condition is given or those
 * properties are unavailable, it queries the WCMCHNLDOC table through getChannels2 instead. A
 * static flag set at class load decides whether the quote properties can be used, and isValidate
 * accepts every channel found.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class WCMTagParserDocumentChannels extends BaseTagParser4List {
	/** 是否记录了快速引用 **/
    static private boolean m_zQuoteRecorded = false;
	
    //测试快速引用字段是否可用,不可用时改为查询数据库
    static {
    	// Setting LINKQUOTE on a fresh Document is a probe. If it throws, the flag stays false and
    	// every lookup goes to the database.
    	try{
    		(new Document()).setProperty("LINKQUOTE","test");
    		m_zQuoteRecorded = true;
    	}catch(Exception err) {
    		
    	}
    }
    
    /**
     * 根据文档ID获取该文档镜像的所有频道
     * @param oDoc
     * @param iMode
     * @param sAdditionalCondition 根据SQL的方式去查询频道
     * @return
     * @throws WCMException
     */
    private static Channels getChannels(Document oDoc,int iMode,String sAdditionalCondition) throws WCMException
    {
        // A null document is an error rather than an empty list.
        if(oDoc == null)
            throw new WCMException(10,I18NMessage.get(WCMTagParserDocumentChannels.class,"WCMTagParserDocumentChannels.label1","\u65e0\u6548\u7684\u6587\u6863\u5bf9\u8c61,\u83b7\u53d6\u5b58\u5728\u8be5\u6587\u6863\u955c\u50cf\u7684\u6240\u6709\u9891\u9053\u5931\u8d25"));
        
        //草稿不输出频道
        if(oDoc.isDraft()) {
        	// Drafts yield null, not an empty Channels.
        	return null;
        }
        // 如果记录过快速引用,则采用快速引用
        if(!CMyString.isEmpty(sAdditionalCondition) || !m_zQuoteRecorded) {
        	return getChannels2(oDoc,iMode,sAdditionalCondition);
        }
        
        String sQuote = "";
        // Mode 1 gives the document's own channel, 2 the LINKQUOTE list, 3 the MIRRORQUOTE list,
        // and any other value joins all three with commas. For example, channel 5 with LINKQUOTE
        // "7,8" and an empty MIRRORQUOTE gives "5,7,8".
        if(iMode == 2) {
        	sQuote = oDoc.getPropertyAsString("LINKQUOTE");
        }else if(iMode == 1) {
        	sQuote = oDoc.getChannelId()+"";
        }else if(iMode == 3) {
        	sQuote = oDoc.getPropertyAsString("MIRRORQUOTE");
        }else {
        	sQuote = oDoc.getChannelId()+"";
        	String l = oDoc.getPropertyAsString("LINKQUOTE");
        	if(!CMyString.isEmpty(l)) {
        		sQuote += ","+l;
        	}
        	 l = oDoc.getPropertyAsString("MIRRORQUOTE");
        	if(!CMyString.isEmpty(l)) {
        		sQuote += ","+l;
        	}
        }
        // An empty quote gives an empty Channels without calling findByIds.
        if(CMyString.isEmpty(sQuote)) {
        	return new Channels((User)null);
        }else {
        	return Channels.findByIds((User)null,sQuote);
        }
    }

    @SuppressWarnings("resource")
	private static Channels getChannels2(Document oDoc,int iMode,String sAdditionalCondition) throws WCMException
    {     
        StringBuffer sb = new StringBuffer(128);
        sb.append("select CHNLID from WCMCHNLDOC where ");
        if(!CMyString.isEmpty(sAdditionalCondition)) {
        	// The extra condition is wrapped in parentheses so that an OR inside it cannot escape
        	// the AND with the fixed conditions that follow.
        	sb.append("(").append(sAdditionalCondition).append(")");
        	sb.append(" and ");
        }
        // Only rows whose CHNLID and DOCSTATUS are both at least 1 are counted.
        sb.append("CHNLID>=1 and DOCSTATUS>=1");
        boolean zNeedModal = false;
        // Mode 0 skips the MODAL test and returns every matching row; any other mode must equal
        // MODAL.
        if(iMode != 0) {//全部
	        sb.append(" and MODAL=?");
	        zNeedModal = true;
        }
        sb.append(" and DOCID=?");
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        DBManager oDbm = DBManager.getDBManager();
        try
        {
        	conn = oDbm.getConnection();
            ps = conn.prepareStatement(sb.toString());
        	// Parameter indexes shift: with MODAL bound, the document id is parameter 2, otherwise
        	// it is parameter 1.
        	int idx = 1;
        	if(zNeedModal) {
        		ps.setInt(idx++,iMode);
        	}
        	ps.setInt(idx,oDoc.getId());
            rs = ps.executeQuery();
            Channels channels = new Channels((User)null);
            while(rs.next()) 
            {
            	channels.addElement(rs.getInt(1));
            }
            return channels;
        }
        catch(Exception jex)
        {
        	// Any failure, including SQL errors, is rethrown as WCMException with the cause
        	// attached.
        	throw new WCMException(I18NMessage.get(WCMTagParserDocumentChannels.class,"WCMTagParserDocumentChannels.label2","\u83b7\u53d6\u5206\u7c7b\u6cd5\u5931\u8d25"), jex);
        }
        finally
        {
            // Resources are released in reverse order of opening, and close errors are ignored so
            // that one failure does not skip the rest. The connection goes back through
            // freeConnection.
            if(rs != null)
                try
                {
                    rs.close();
                }
                catch(Exception ex) { }
            if(ps != null)
                try
                {
                    ps.close();
                }
                catch(Exception ex) { }
            if(conn != null)
                try
                {
                	oDbm.freeConnection(conn);
                }
                catch(Exception ex) { }
        }
    }
	public WCMTagParserDocumentChannels() {
	}

	/**
	 * 根据标签上下文寻找主对象,<b>默认的主对象</b>不许为空
	 * 
	 * @param tcx
	 * @return CMSBaseObjs
	 * @throws WCMException
	 */
	protected CMSBaseObjs findObjects(PublishTagContext tcx)
			throws WCMException {
		// extraChnlDocWhere is appended to the SQL exactly as written.
		String sAdditionalCondition = tcx.getAttribute("extraChnlDocWhere");
		
		// Mode defaults to 0, which combines all channel sources.
		return getChannels(WCMTagParserHelper.findDocumentHost(tcx),tcx.getAttribute("Mode",0),sAdditionalCondition);		
	}

	/**
	 * 不做额外过滤
	 * 
	 * @param tcx
	 * @return boolean
	 */
	protected boolean isValidate(PublishTagContext tcx) {
		return true;
	}

}
