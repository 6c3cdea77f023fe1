/*
 * Stores a template tag record in the WCMTAGBEANS table, linking an upper-cased tag name to a
 * description, a Java bean class name and an enabled flag. The getters and setters read and write
 * named properties inherited from the CMS object base. isValid checks a new or changed record:
 * required fields in add mode, a unique tag name across rows, and a bean class that can be loaded.
 * insert fills in the enabled flag before delegating to the base insert, and the static finders
 * and factory delegate to BaseObj with this class.
 */
package com.calbedor.components.common.publish.persistent.template;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;

/**
 * 标签对应的Bean
 */
public class TagBean extends CMSObj {

    /**
     * 该对象对应的OBJTYPE常量
     */
    public static final int OBJ_TYPE = 951;
    
    /**
     * 数据库相关的常量(表名)
     */
    public static final String DB_TABLE_NAME = "WCMTAGBEANS";

    /**
     * 数据库相关的常量(IDName)
     */
    public static final String DB_ID_NAME = "TAGBEANID";

    /**
     * tag beans所对应的表名
     * @return
     */
    @Override
    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    /**
     * tag beans所对应的ID名称
     * @return
     */
    @Override
    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    /**
     * tag beans的主键对象类型
     * @return
     */
    @Override
    public int getWCMType() {
        return OBJ_TYPE;
    }

    /**
     * 标签名
     * @return
     */
    public String getTagName() {
        return (String) getProperty("TAGNAME");
    }

    /**
     * 设置标签名
     * @param _sName
     * @return
     * @throws WCMException
     */
    public boolean setTagName(String _sName) throws WCMException {
        // The trim is assigned back inside the condition, so a null or all-blank name fails with
        // code 10 and a trimmed value is used from here on.
        if (_sName == null || (_sName = _sName.trim()).length() == 0)
            throw new WCMException(10, "Tag name required!");
        // Names set through this method are stored upper-cased; for example " list " becomes
        // "LIST".
        _sName = _sName.toUpperCase();
        return setProperty("TAGNAME", _sName);
    }

    /**
     * 标签描述
     * @return
     */
    public String getTagDesc() {
        return (String) getProperty("TAGDESC");
    }

    /**
     * 设置标签描述
     * @param _sDesc
     * @return
     * @throws WCMException
     */
    public boolean setTagDesc(String _sDesc) throws WCMException {
        return setProperty("TAGDESC", _sDesc);
    }

    /**
     * Java Bean类名
     * @return
     */
    public String getTagBean() {
        return (String) getProperty("TAGBEAN");
    }

    /**
     * 设置Java Bean类名
     * @param _sBean
     * @return
     * @throws WCMException
     */
    public boolean setTagBean(String _sBean) throws WCMException {
        return setProperty("TAGBEAN", _sBean);
    }

    /**
     * 是否允许使用.true表示允许，false表示暂停使用
     * @return
     */
    public boolean isEnabled() {
        // A record with no ENABLED value counts as enabled.
        return getPropertyAsBoolean("ENABLED", true);
    }

    /**
     * 设置是否允许该标签.
     * @param _bEnabled
     * @return
     * @throws WCMException
     */
    public boolean setEnabled(boolean _bEnabled) throws WCMException {
        return setProperty("ENABLED", _bEnabled);
    }

    /**
     * @see com.calbedor.infra.persistent.BaseObj#isValid()
     */
    @Override
    public boolean isValid() throws WCMException {
        String sName = null, sBean;
        // In add mode both the name and the bean are required. In edit mode only newly set values
        // are read, so a null here means the field is unchanged and its check below is skipped.
        if (isAddMode()) {
            sName = (String) getProperty("TAGNAME");
            if (sName == null)
                throw new WCMException(1106, I18NMessage.get(TagBean.class, "TagBean.label1", "属性TagName没有设置"));
            sBean = (String) getProperty("TAGBEAN");
            if (sBean == null || sBean.length() == 0)
                throw new WCMException(1106, I18NMessage.get(TagBean.class, "TagBean.label2", "属性TagBean没有设置或为空！"));
        } else {
            // Saving an existing record with no changed properties is rejected with code 1107.
            if (isModified() == false)
                throw new WCMException(1107, I18NMessage.get(TagBean.class, "TagBean.label3", "对象属性没有更改"));
            sName = (String) getNewProperty("TAGNAME");
            sBean = (String) getNewProperty("TAGBEAN");
        }
        if (sName != null) {
            // The name is passed through filterForSQL before it is embedded in the condition text.
            String strCondition = "(TagName='" + CMyString.filterForSQL(sName) + "')";
            if (isAddMode() == false) {
                // In edit mode the record's own row is excluded, so it does not clash with itself;
                // for id 5 the condition becomes "(TagName='LIST') AND (TAGBEANID<>5)".
                strCondition += " AND (" + getIdFieldName() + "<>" + getId() + ")";
            }
            if (checkExists(strCondition))
                throw new WCMException(1108, I18NMessage.get(TagBean.class, "TagBean.label4", "置标名称[") + sName + I18NMessage.get(TagBean.class, "TagBean.label5", "]已经存在"));
        }
        
        if (sBean != null) {
            try {
                // The class is only looked up by name, not instantiated; any failure to load it
                // becomes WCMException code 13, with the cause kept.
                Class.forName(sBean);
            } catch (Exception ex) {
                throw new WCMException(13, "Bean class [" + sBean + "] is not found!", ex);
            }
        }
        return true;
    }

    @Override
    public void insert(User _currUser) throws WCMException {
        // Outside add mode, or with nothing set, the call returns without inserting anything.
        if (isAddMode() && isModified()) {
            // The stored row gets an explicit true, which matches the default that isEnabled
            // reports when ENABLED is missing.
            if (getProperty("ENABLED") == null) {
                setEnabled(true);
            }
            super.insert(_currUser);
        }
    }

    /**
     * 根据主键查找TagBean对象
     * @param _nId int 主键值
     * @return TagBean 查找到的对象
     * @throws WCMException 查找过程异常时抛出
     */
    public static final TagBean findById(int _nId) throws WCMException {
        // Zero or negative ids return null without a lookup.
        if (_nId <= 0)
            return null;
        return (TagBean) BaseObj.findById(TagBean.class, _nId);
    }

    /**
     * 创建新的TagBean对象
     * @return TagBean 如果正常，返回新的对象，否则抛出WCMException
     * @throws WCMException
     */
    public static final TagBean createNewInstance() throws WCMException {
        return (TagBean) BaseObj.createNewInstance(TagBean.class);
    }

    /**
     * 根据键值查找TagBean对象
     * @param _oKey 可以是整形值，也可以是字符串
     * @return TagBean
     * @throws WCMException
     */
    public static final TagBean findByKey(Object _oKey) throws WCMException {
        // The key is passed on unchanged; the doc comment allows either an integer or a string.
        return (TagBean) BaseObj.findByKey(TagBean.class, _oKey);
    }
}
