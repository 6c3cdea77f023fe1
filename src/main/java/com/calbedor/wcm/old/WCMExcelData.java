/*
 * Persistent row of WCMEXCELDATA keyed by RECID with object type 612. It extends Document to reuse
 * its property store, and it links a row to a channel (DOCCHANNEL), a custom form (FORMID) and a
 * document (DOCID). setPropertyByDocument copies those properties of a document that have a
 * matching column in this table. getForm and getDocument look up the linked objects by id as the
 * system user and return null when no row matches.
 */
package com.calbedor.wcm.old;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.Enumeration;
import java.util.Hashtable;

public class WCMExcelData extends Document {

    public static final int OBJ_TYPE = 612;
    public static final String DB_TABLE_NAME = "WCMEXCELDATA";
    public static final String DB_ID_NAME = "RECID";

    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    /**
     * 是否为合法的对象
     * @throws WCMException 该方法未发现错误时，正常返回。
     */
    public boolean isValid() throws WCMException
    {
        // isValid never returns false; any rule it breaks throws. In add mode DOCCHANNEL is
        // checked before FORMID, so a missing channel is reported first. Outside add mode an
        // unmodified object is rejected with code 1107.
        if (isAddMode()) { //添加时的合法性判断
            if (getProperty("DOCCHANNEL") == null) {
                throw new WCMException(1106, I18NMessage.get(WCMExcelData.class, "WCMExcelData.label1", "属性－所属频道（DOCCHANNEL）没有设置(WCMExcel.isValid)"));
            } else if (getProperty("FORMID") == null) {
                throw new WCMException(1106, I18NMessage.get(WCMExcelData.class, "WCMExcelData.label2", "属性－所属表单FormId没有设置(WCMExcel.isValid)"));
            }
        }
        else if (!isModified()) { //对象属性没有更新时
            throw new WCMException(1107, I18NMessage.get(WCMExcelData.class, "WCMExcelData.label3", "对象属性没有更改(WCMExcel.isValid)"));
        }
        return true;
    }

    public int getWCMType() {
        return OBJ_TYPE;
    }

    /**
     * 获取所属频道
     * @return 所属频道ID，如果对象无所属频道，返回0
     */
    public int getChannelId()
    {
        // A missing DOCCHANNEL reads as 0, which getChannel treats as no channel and returns null
        // without a lookup.
        return getPropertyAsInt("DOCCHANNEL", 0);
    }

    /**
     * 获取所属频道
     * @return 所属频道对象，如果对象无所属频道，返回null
     * @throws WCMException 频道不存在或获取失败。
     */
    public Channel getChannel() throws WCMException
    {
        int nChannelId = getChannelId();
        if (nChannelId == 0) return null;

        return Channel.findById(nChannelId);
    }

    /**
     * 设置所属频道
     * @param nChannelId 将移动到的目标频道的ID
     * @return true-设置成功
     * @throws WCMException 设置失败的异常
     */
    public boolean setChannel(int nChannelId) throws WCMException
    {
        return setProperty("DOCCHANNEL", nChannelId);
    }

    /**
     * 设置所属频道
     * @param oChannel 将移动到目标频道对象
     * @return true-设置成功
     * @throws WCMException 目标频道对象无效或设置失败的异常
     */
    public boolean setChannel(Channel oChannel) throws WCMException
    {
        // A null channel, or one that is not a valid instance, is rejected with code 10 before
        // delegating to the id overload.
        if (oChannel == null || !oChannel.isValidInstance())
            throw new WCMException(10, I18NMessage.get(WCMExcelData.class, "WCMExcelData.label4", "无效的频道对象(WCMExcelData.setChannel)"));

        return setChannel(oChannel.getId());
    }

    /**
     * 设置所属表单
     * @param nFormId 将移动到的目标表单的ID
     * @return true-设置成功
     * @throws WCMException 设置失败的异常
     */
    public boolean setForm(int nFormId) throws WCMException
    {
        return setProperty("FORMID", nFormId);
    }

    public int getFormId()
    {
        return getPropertyAsInt("FORMID", 0);
    }

    /**
     * 获取所属表单
     * @return 所属表单对象，如果该对象无所属表单，返回null
     * @throws WCMException 表单获取失败。
     */
    public WCMFormInfo getForm() throws WCMException
    {
        int nFormId = getFormId();
        // FORMID defaults to 0, so with no form set the query is WCMFORMINFOID=0; it returns null
        // when nothing matches. Max size 1 loads at most one row.
        String sWhere = "WCMFORMINFOID=" + nFormId;
        WCMFormInfos oForms = new WCMFormInfos(User.getSystem());
        oForms.setMaxSize(1);
        try {
            oForms.open(new WCMFilter("",sWhere,""));
        } catch (Exception ex) {
            throw new WCMException(1100, I18NMessage.get(WCMExcelData.class, "WCMExcelData.label5", "获取自定义表单信息失败！"), ex);
        }
        return oForms.isEmpty() ? null : (WCMFormInfo)oForms.getAt(0);
    }

    public void setPropertyByDocument( Document document ) throws WCMException {
        Hashtable htProps = document.getAllProperty();
        Enumeration enumType = htProps.keys();
        while( enumType.hasMoreElements()) {
            String sPropName = (String)enumType.nextElement();
            // A property with no column in WCMEXCELDATA, according to getFieldInfo, is skipped.
            // Properties already set under the same names are overwritten.
            if( getDBManager().getFieldInfo( getDbTableName(), sPropName ) == null ) {
                continue;
            }
            setProperty( sPropName , htProps.get( sPropName ));
        }
    }

    public Document getDocument() throws WCMException {

        // Without DOCID the method returns null and runs no query.
        if( getProperty( "DOCID" ) == null ) {
            return null;
        }
        Document oDocument = null;
        try {
            // The buffer, page and max sizes of 1 keep the lookup to a single row; the DOCID value
            // is concatenated into the where clause as stored.
            Documents oDocs = new Documents( User.getSystem(),1,1 );
            oDocs.setMaxBufferSize( 1 );
            oDocs.setPageSize( 1 );
            oDocs.setMaxSize( 1 );
            oDocs.open( new WCMFilter( "" , "DOCID=" + getProperty( "DOCID" ) ,"" ));
            if( oDocs.isEmpty()) {
                return null;
            }
            oDocument = (Document)oDocs.getAt( 0 );

        } catch( Exception ex ) {
            throw new WCMException( 1100, I18NMessage.get(WCMExcelData.class, "WCMExcelData.label6", "获取文档对象失败！"), ex );
        }

        return oDocument;
    }
}
