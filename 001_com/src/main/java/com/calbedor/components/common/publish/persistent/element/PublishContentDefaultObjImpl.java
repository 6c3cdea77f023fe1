/*
 * Adapts a generic DefaultObj to the publish content contract, writing publish status, time and
 * URL back to that object's own table once the matching column names are configured. A caller
 * wraps a DefaultObj by constructor, setSubstance or makeFrom, then calls setStatusFieldName and
 * setPubTimeAndURLFieldName; each write method returns without writing while its column name is
 * null. Updates go through the shared DBManager as SQL keyed on the object's id column. The home
 * folder is the m_folder field inherited from the base class, so setFolder must be called before
 * getOriginalHome or validateCanDoPreview.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.DefaultObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;

import java.util.Iterator;

/**
 * 用法:
 * IPublishContent publishObj = new PublishContentDefaultObjImpl(DefaultObj oCMS);
 */
public class PublishContentDefaultObjImpl extends PublishContentImplBase {

    /**
     * 默认对象：一定要设置！
     */
    private DefaultObj m_oDefaultObj = null;

    /**
     * 发布方法需要的数据库管理器
     */
    private DBManager dbMgr = DBManager.getDBManager();

    /**
     * Column names stay null until configured, and a null column name turns the matching update
     * into a no-op.
     */
    private String m_sStatusFieldName = null;
    /**
     * Value that counts as published: isPublishedInHome compares against it, and setPublishStatus
     * writes it when publishing succeeds.
     */
    private int m_nPublishedStatus = 50;

    private String m_sPubTimeFieldName = null;
    private String m_sURLFieldName = null;

    /**
     * 自定义方法:
     * 设置发布状态的字段名称
     * @param _sStatusFieldName
     */
    public void setStatusFieldName(String _sStatusFieldName) {
        this.m_sStatusFieldName = _sStatusFieldName;
    }

    /**
     * 自定义方法:
     * 设置发布时间的字段名称,以便在setPublishTimeAndURL另外起到作用
     * @param _sPubTimeFieldName 发布时间的字段名称
     * @param _sURLFieldName 发布URL字段名称
     */
    public void setPubTimeAndURLFieldName(String _sPubTimeFieldName,
    		String _sURLFieldName) {
        this.m_sPubTimeFieldName = _sPubTimeFieldName;
        this.m_sURLFieldName = _sURLFieldName;
    }

    /**
     * 构造方法:
     */
    public PublishContentDefaultObjImpl() {
    }

    /**
     * getBodyType, getSubstance and every update method dereference this object, so it must be set
     * before they are called.
     */
    public PublishContentDefaultObjImpl(DefaultObj _obj) {
        this.m_oDefaultObj = _obj;
    }

    public void setPublishedStatus(int _nPublishedStatus) {
        this.m_nPublishedStatus = _nPublishedStatus;
    }

    public int getBodyType() {
        return this.m_oDefaultObj.getWCMType();
    }

    public boolean isPublishedInHome() throws Exception {
        if (this.m_sStatusFieldName != null) {
            // Reads the configured status field; a
            // missing value yields 1, which is not published under the default of 50.
            int nStatus = this.m_oDefaultObj.getPropertyAsInt(this.m_sStatusFieldName,
                    1);
            return (nStatus == this.m_nPublishedStatus);
        } else {
            // With no status column configured, every object counts as published in its home
            // folder.
            return true;
        }
    }

    public void setPublishStatus(int _nStatus) throws WCMException {
        if (this.m_sStatusFieldName == null) {
            return;
        }
        // Only publish status 50 maps to the configured published value, and any other status is
        // written as 0; for example, after setPublishedStatus(10), status 50 writes 10 and status
        // 20 writes 0.
        int nNewStatusId = transformStatusId(_nStatus);
        // 更新对象表中的状态字段
        String[] pSQL = { "update " + this.m_oDefaultObj.getDbTableName()
                + " set " + this.m_sStatusFieldName + "=? where "
                + this.m_oDefaultObj.getIdFieldName() + "=?" };
        // Table and column names are joined into the SQL text, while the values are bound in
        // order: new status for the set clause, then object id for the where clause.
        int[] pParameters = { nNewStatusId, this.m_oDefaultObj.getId() };
        dbMgr.sqlExecuteUpdate(pSQL, pParameters);
    }

    // 发布成功映射为已发布状态，其余均为0
    private int transformStatusId(int _nStatus) {
        switch (_nStatus) {
        case 50:
            return this.m_nPublishedStatus;
        default:
            break;
        }
        return 0;
    }

    public void setPublishTime(CMyDateTime _dtTime) throws WCMException {
        if (this.m_sPubTimeFieldName == null) {
            return;
        }

        // 更新对象表中的发布时间字段
        String[] pSQL = { "update " + this.m_oDefaultObj.getDbTableName()
                + " set " + this.m_sPubTimeFieldName + "=? where "
                + this.m_oDefaultObj.getIdFieldName() + "=?" };
        // toTimestamp is called on the argument, so a null time throws before any update is sent.
        Object[] pParameters = { _dtTime.toTimestamp(),
                new Integer(this.m_oDefaultObj.getId()) };
        dbMgr.sqlExecuteUpdate(pSQL, pParameters);

    }

    public void setPublishTimeAndURL(CMyDateTime _time, String url)
            throws WCMException {
    	String sUpdateSQL = null;
        // With both columns set, one statement writes time and URL together; with only the time
        // column it delegates to setPublishTime; with only the URL column, or neither, nothing is
        // written and the URL is not stored.
        if ((this.m_sPubTimeFieldName != null)
                && (this.m_sURLFieldName != null)) {
            sUpdateSQL = "update " + this.m_oDefaultObj.getDbTableName()
                    + " set " + this.m_sPubTimeFieldName + "=?, "
                    + this.m_sURLFieldName + "=? where "
                    + this.m_oDefaultObj.getIdFieldName() + "=?";
        } else if (this.m_sPubTimeFieldName != null) {
            setPublishTime(_time);
            return;
        } else if (this.m_sURLFieldName != null) {
            return;
        }
        if (sUpdateSQL == null) {
            return;
        }
        String[] pSQL = { sUpdateSQL };
        Object[] pParameters = { _time.toTimestamp(), url,
                new Integer(this.m_oDefaultObj.getId()) };

        dbMgr.sqlExecuteUpdate(pSQL, pParameters);

    }

    /**
    * 提供接口方法:
    *   返回当前所在的栏目
    */
    public IPublishFolder getOriginalHome() {
        return this.m_folder;
    }

    /**
     * 提供的接口方法： 验证是否可以进行预览。 这种方式是通过其Home栏目来进行验证的。
     *
     * @throws WCMException
     */
    public void validateCanDoPreview() throws WCMException {
        this.m_folder.validateCanDoPreview();
    }

    /**
     * 提供的接口方法： 返回内容对象的类型
     */
    public int getType() {
        // Fixed type code returned for every wrapped object, whatever its own WCM type, which
        // getBodyType reports instead; the base class's equals and hashCode combine this code with
        // the id.
        return 8888;
    }

    public CMSObj getSubstance() {
        return this.m_oDefaultObj;
    }

    public void setSubstance(CMSObj _cmsObj) {
        this.m_oDefaultObj = (DefaultObj) _cmsObj;
    }

    public boolean loadById(int _nId) throws WCMException {
        // Loading by id always throws, so the substance must come from the constructor,
        // setSubstance or makeFrom.
        throw new WCMException(
        		I18NMessage.get(PublishContentDefaultObjImpl.class, "PublishContentDefaultObjImpl.label1","目前不支持这个方法！"));
    }

    public void makeFrom(CMSObj _cmsObj) throws WCMException {
        // makeFrom checks the runtime type and reports a mismatch as WCMException, whereas
        // setSubstance casts directly and would throw ClassCastException.
        if (!(_cmsObj instanceof DefaultObj)) {
            throw new WCMException(
            		I18NMessage.get(PublishContentDefaultObjImpl.class, "PublishContentDefaultObjImpl.label2","对象[") + _cmsObj
                            + I18NMessage.get(PublishContentDefaultObjImpl.class, "PublishContentDefaultObjImpl.label3","]类型不匹配！"));
        }
        this.m_oDefaultObj = (DefaultObj) _cmsObj;
    }

    public Iterator getRelatedResources() {
        // No related resources are reported, and the result is null rather than an empty iterator.
        return null;
    }

    public boolean isCanDoSave(User _loginUser) {
    	// Saving is refused for every user.
    	return false;
    }
}
