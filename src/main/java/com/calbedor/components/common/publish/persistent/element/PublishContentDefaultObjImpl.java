/*
 * Publishes a row of a single database table, held as a DefaultObj, and writes publish results
 * back to that row. Setters called after construction choose which columns receive the status, the
 * publish time and the URL. Each write builds an UPDATE on the object's table and id column with
 * bound values and runs it through DBManager. The row can only be attached through the
 * constructor, makeFrom or setSubstance, because loadById throws. Its original home is simply the
 * folder set on it.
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
 * <pre>
 * 通常用于发布简单的文档内容，即来自于一个简单的表。
 * </pre>
 */
public class PublishContentDefaultObjImpl extends PublishContentImplBase {
    /**
     * 文章内容主体必须是DefaultObj
     */
    private DefaultObj m_oDefaultObj = null;

    /**
     * Fetched once when the instance is created and used for every update it runs.
     */
    private DBManager dbMgr = DBManager.getDBManager();

    /**
     * Name of the status column; while null, status writes are skipped and isPublishedInHome
     * answers true.
     */
    private String m_sStatusFieldName = null;
    /**
     * Value that marks a row as published, used both when writing and when comparing; it defaults
     * to 50.
     */
    private int m_nPublishedStatus = 50;
    /**
     * 用于回写发布时间
     */
    private String m_sPubTimeFieldName = null;
    /**
     * 用于更新URL
     */
    private String m_sURLFieldName = null;


    public PublishContentDefaultObjImpl() {
    }

    public PublishContentDefaultObjImpl(DefaultObj obj) {
        m_oDefaultObj = obj;
    }

    public void setStatusFieldName(String statusFieldName) {
        m_sStatusFieldName = statusFieldName;
    }

    public void setPubTimeAndURLFieldName(String timeFieldName,
                                          String urlFieldName) {
        m_sPubTimeFieldName = timeFieldName;
        m_sURLFieldName = urlFieldName;
    }

    public void setPublishedStatus(int status) {
        m_nPublishedStatus = status;
    }

    ///////////////////////////IPublishContent////////////////////////
    public int getBodyType() {
        return m_oDefaultObj.getWCMType();
    }

    /**
     * The configured status column is read, the one setPublishStatus writes. A missing value
     * defaults to 1.
     */
    public boolean isPublishedInHome() throws Exception {
        if (m_sStatusFieldName != null) {
            return m_oDefaultObj.getPropertyAsInt(m_sStatusFieldName, 1)
                    == m_nPublishedStatus;
        }
        return true;
    }

    public void setPublishStatus(int status) throws WCMException {
        if (m_sStatusFieldName == null) {
            return;
        }

        // Only status 50 maps to the configured published value, and any other requested status is
        // stored as 0; for example, with setPublishedStatus(10), a request of 50 writes 10 and a
        // request of 20 writes 0.
        int dbSt = this.transformStatusId(status);

        String[] aRunSQLs = new String[1];
        // Table and column names are concatenated into the SQL, while the status and the id are
        // bound as parameters in that order.
        aRunSQLs[0] = "update " + m_oDefaultObj.getDbTableName() + " set "
                + m_sStatusFieldName + "=? where " +
                m_oDefaultObj.getIdFieldName() + "=?";

        int[] paramTs = new int[2];

        paramTs[0] = dbSt;
        paramTs[1] = m_oDefaultObj.getId();

        dbMgr.sqlExecuteUpdate(aRunSQLs, paramTs);
    }

    /**
     * 这个属性值的转换
     *
     * @param status
     * @return
     */
    private int transformStatusId(int status) {
        switch (status) {
            case 50:
                return m_nPublishedStatus; //都改成发布状态
            default:
                return 0;
        }
    }

    public void setPublishTime(CMyDateTime cdt) throws WCMException {
        if (m_sPubTimeFieldName == null) {
            return;
        }

        String[] aRunSQLs = new String[1];
        aRunSQLs[0] = "update " + m_oDefaultObj.getDbTableName() + " set "
                + m_sPubTimeFieldName + "=? where " +
                m_oDefaultObj.getIdFieldName() + "=?";

        Object[] params = new Object[2];

        // The time is bound as a timestamp and the id is boxed, matching the two placeholders in
        // order.
        params[0] = cdt.toTimestamp();
        params[1] = new Integer(m_oDefaultObj.getId());

        dbMgr.sqlExecuteUpdate(aRunSQLs, params);
    }

    public void setPublishTimeAndURL(CMyDateTime cdt, String url) throws
            WCMException {
        String sql = null;
        // With both columns configured, one UPDATE writes time and URL together; with only the
        // time column set, the work falls to setPublishTime.
        if (m_sPubTimeFieldName == null || m_sURLFieldName == null) {
            if (m_sPubTimeFieldName != null) {
                setPublishTime(cdt);
                return;
            }
            if (m_sURLFieldName != null) {
                return;
            }
        }
        else {
            sql = "update " + m_oDefaultObj.getDbTableName() + " set "
                    + m_sPubTimeFieldName + "=?, " + m_sURLFieldName + "=? where " +
                    m_oDefaultObj.getIdFieldName() + "=?";
        }

        // sql is still null here only when neither column is configured.
        if (sql == null) {
            return;
        }
        String[] aRunSQLs = new String[1];
        aRunSQLs[0] = sql;

        Object[] params = new Object[3];

        // Placeholders are filled as time, then URL, then id.
        params[0] = cdt.toTimestamp();
        params[1] = url;
        params[2] = new Integer(m_oDefaultObj.getId());

        dbMgr.sqlExecuteUpdate(aRunSQLs, params); //一下全部执行
    }

    /**
     * The original home is the folder set on this object, so with the base modal of 1, getRealHome
     * resolves to that same folder.
     */
    public IPublishFolder getOriginalHome() {
        return m_folder;
    }

    public void validateCanDoPreview() throws WCMException {
        // Preview permission is decided entirely by the folder, which must already be set.
        m_folder.validateCanDoPreview();
    }

    ///////////////////////////////////////////////
    public int getType() {
        return DefaultObj.OBJ_TYPE;
    }

    public CMSObj getSubstance() {
        return this.m_oDefaultObj;
    }

    public void setSubstance(CMSObj obj) {
        // The cast throws ClassCastException for a substance that is not a DefaultObj, whereas
        // makeFrom reports a WCMException.
        m_oDefaultObj = (DefaultObj) obj;
    }

    public boolean loadById(int docId) throws WCMException {
        // Always throws, so rows must be attached through the constructor, makeFrom or
        // setSubstance instead.
        throw new WCMException(I18NMessage.get(PublishContentDefaultObjImpl.class, "PublishContentDefaultObjImpl.label1",
					"目前不支持这个方法！"));
    }

    public void makeFrom(CMSObj obj) throws WCMException {
        // Rejects null as well as other CMSObj types, since instanceof is false for null.
        if (!(obj instanceof DefaultObj)) {
            throw new WCMException(I18NMessage.get(PublishContentDefaultObjImpl.class,
					"PublishContentDefaultObjImpl.label2", "对象[")
					+ obj + I18NMessage.get(PublishContentDefaultObjImpl.class, "PublishContentDefaultObjImpl.label3",
							"]类型不匹配！"));
        }
        m_oDefaultObj = (DefaultObj) obj;
    }

	  public Iterator getRelatedResources() {
		return null;
	}

	/** 判断用户对当前对象可进行操作,                 <br/>
	 *  未开发                                        <br/>
	 *                                                <br/>
	 *  @param  user      用户对象                    <br/>
	 *  @return boolean   是否可以操作的标识          <br/>
	 */
	public boolean isCanDoSave(User user) {
		return false;
	}

}
