/*
 * Persistent logo record, stored in XWCMLOGO and keyed by LOGOID, that belongs to a host given by
 * host type and host id and carries a file name and a LogoOrder position among that host's logos.
 * isValid prepares a record before it is saved. For a new record it checks the required fields,
 * assigns the next order and moves the file. For an existing record it shifts neighbouring orders
 * and copies a replacement file over the current one. Static finders load logos by id, by key or
 * by position in a host's list.
 */
package com.calbedor.components.wcm.publish.logo;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;

public class Logo extends CMSObj
{
    public final static int OBJ_TYPE = 1718600976;

    /**
     * 数据库中存放此类对象的表名
     */
    public final static String DB_TABLE_NAME = "XWCMLOGO";

    /**
     * 数据库中存放此类对象ID值的字段名
     */
    public final static String DB_ID_NAME = "LOGOID";

    /**
     * Raises by one the logos of one host whose order lies in [new order, current order), which
     * makes room when a logo moves to an earlier position; parameters bind as host type, host id,
     * new order, current order.
     */
    static final String MOVE_FORWORD_SQL = "update XWCMLogo set LogoOrder=LogoOrder+1 where HostType=? and HostId=? and LogoOrder>=? and LogoOrder<?";

    /**
     * Mirror of the forward shift: logos with order in (current order, new order] move down by one
     * when a logo moves to a later position.
     */
    static final String MOVE_AFTER_SQL = "update XWCMLogo set LogoOrder=LogoOrder-1 where HostType=? and HostId=? and LogoOrder<=? and LogoOrder>?";
    /**
     * 取得数据库中存放此类对象的表名
     */
    @Override
    public String getDbTableName()
    {
        return DB_TABLE_NAME;
    }

    @Override
    public String getIdFieldName()
    {
        return DB_ID_NAME;
    }

    @Override
    public int getWCMType()
    {
        return OBJ_TYPE;
    }

    /**
     * 返回这个Logo是否已被更新。
     * 
     * @return true or false
     */
    public boolean isUpdated()
    {
        // Defaults to true when the UPDATED property is absent.
        return getPropertyAsBoolean("UPDATED", true);
    }

    /**
     * 设置是否被更新过
     * 
     * @return true or false
     */
    public boolean setUpdated(boolean b) throws WCMException
    {
        return setProperty("UPDATED", b);
    }

    /**
     * 返回Logo所属主机的类型
     */
    public int getHostType()
    {
        return getPropertyAsInt("HOSTTYPE", 0);
    }

    public boolean setHostType(int i) throws WCMException
    {
        return setProperty("HOSTTYPE", i);
    }

    public int getHostId()
    {
        return getPropertyAsInt("HOSTID", 0);
    }

    public boolean setHostId(int i) throws WCMException
    {
        return setProperty("HOSTID", i);
    }

    public String getFileName()
    {
        return getPropertyAsString("FILENAME");
    }

    public boolean setFileName(String s) throws WCMException
    {
        return setProperty("FILENAME", s);
    }

    public int getLogoOrder()
    {
        return getPropertyAsInt("LOGOORDER", 0);
    }

    public boolean setLogoOrder(int i) throws WCMException
    {
        return setProperty("LOGOORDER", i);
    }

    @Override
    public boolean isValid() throws WCMException
    {
        String s = null;

        if (isAddMode())
        { // 检查是否的确是Add Mode
            // A new record must carry HOSTTYPE, HOSTID and FILENAME; a missing one raises error
            // 1106 before any database or file work is done.
            if (getProperty("HOSTTYPE") == null)
            {
                throw new WCMException(1106,
                        I18NMessage.get(Logo.class, "Logo.label1", "属性HostType没有设置(Logo.isValid)"));
            }// end if
            if (getProperty("HOSTID") == null)
            {
                throw new WCMException(1106,
                        I18NMessage.get(Logo.class, "Logo.label2", "属性HostId没有设置(Logo.isValid)"));
            }// end if
            if (getProperty("FILENAME") == null)
            {
                throw new WCMException(1106,
                        I18NMessage.get(Logo.class, "Logo.label3", "属性FileName没有设置(Logo.isValid)"));
            }// end if
            s = getFileName();
            if (getProperty("LOGOORDER") == null)
            {// 自动为他设置一个Order的值。
                // The new logo goes after the host's current last one: with a maximum of 4 it gets
                // 5, and a negative result is raised to 0 first, so the logo gets 1.
                int order = DBManager.getDBManager().sqlExecuteIntQuery(
                        "select max(LogoOrder) from XWCMLOGO where HostType=? and HostId=?",
                        new int[] { getHostType(), getHostId() });
                if (order < 0)
                {
                    order = 0;
                }// end if
                order++;
                setLogoOrder(order);
            }// end if
            if (s != null)
            { // 只有在文件名不为空的时候，才需要移动文件。
                // The stored file name is replaced by the name that moveWCMFile returns.
                setFileName(FilesMan.getFilesMan().moveWCMFile(s, "P0", false));
            }// end if
            setUpdated(true);
        }
        else
        {
            if (!isModified())
            { // 检查这个对象是否的确有改变
                // An existing record with no changed property is rejected with error 1107.
                throw new WCMException(1107,
                        I18NMessage.get(Logo.class, "Logo.label4", "对象属性没有更改(Logo.isValid)"));
            }// end if
            String newValue = null;

            {
                if (isChangeProperty("FILENAME"))
                {
                    newValue = getNewPropertyAsString("FILENAME");
                }
                if (isChangeProperty("LOGOORDER"))
                {
                    // The target order is the pending property value, with the current order as
                    // fallback, in which case changeOrder returns at once.
                    changeOrder(getNewPropertyAsInt("LOGOORDER", getLogoOrder()));
                }
            }
            // 只有在文件名发生改变的时候，才需要做copy。
            if (newValue != null)
            {
                // 将新文件的内容复制到原文件名下
                FilesMan fileMan = FilesMan.getFilesMan();

                // The replacement file's content is copied to the current file's path and the
                // source is then deleted, so the record keeps its old file name while the content
                // changes; a copy or delete failure is printed and validation still returns true.
                String parent = fileMan.mapFilePath(newValue, 0);
                String source = parent + newValue;

                parent = fileMan.mapFilePath(getFileName(), 0);
                String dest = parent + getFileName();

                try
                {
                    CMyFile.copyFile(source, dest);
                    CMyFile.deleteDir(source);// 删除复制后的源文件
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                setFileName(getFileName());
                setUpdated(true);
            }
        }// end if；
        return true;
    }// end isValid()

    @Override
    public void insert(User user) throws WCMException
    {
        // Only a new record with changes is inserted; otherwise the call does nothing.
        if (isAddMode() && isModified())
        {
            super.insert(user);
        }
    }// end insert()

    /**
     * 调整当前order与指定order之间的Logo的顺序值
     * 
     * @exception WCMException
     */
    private void changeOrder(int specifiedOrder) throws WCMException 
    {
        int logoOrder = getLogoOrder();
        if (logoOrder == specifiedOrder)
        {
            return;
        }// end if
        // The parameter order fits both shift statements. Moving from 5 to 2 raises orders 2, 3, 4
        // to 3, 4, 5. Moving from 2 to 5 lowers 3, 4, 5 to 2, 3, 4. The strict bound leaves the
        // moving logo's own row out.
        int paras[] = new int[]
        { getHostType(), getHostId(), specifiedOrder, logoOrder };
        String sql[] = new String[1];
        if (logoOrder > specifiedOrder)
        {
            // 向前移动，这时候要做的是将这两个order之间的所有的order + 1
            sql[0] = MOVE_FORWORD_SQL;
        }
        else
        { // 向后移动，这时候要做的是将这两个order之间的所有的order - 1
            sql[0] = MOVE_AFTER_SQL;
        }// end if
        DBManager.getDBManager().sqlExecuteUpdate(sql, paras);
    }// end changeOrder

    /**
     * 查询特定的logo
     * 
     * @param type
     *            对应于Logos的findOf方法
     * @param id
     *            对应于Logos的findOf方法
     * @param order
     *            这个Logo在Logos列表中的下标
     * @return 查找到的对象
     */
    public final static Logo findOf(int type, int id, int order) throws WCMException
    {
        Logos logos = Logos.findOf(null, type, id, null);
        // order is a zero-based index into the host's logos sorted by LogoOrder, not a LogoOrder
        // value; with three logos, index 3 or more returns null.
        if (logos.size() <= order)
        {// 找到的Logo的数量少于指定的order值了
            return null;
        }
        return (Logo) logos.getAt(order);
    }

    /**
     * 返回指定id的对象
     * 
     * @param id
     *            指定的对象id
     * @return 查找到的对象
     */
    public final static Logo findById(int id) throws WCMException
    {
        // id无效时不查找
        if (id <= 0)
            return null;
        return (Logo) BaseObj.findById(Logo.class, id);
    }

    /**
     * 创建Logo对象
     * 
     * @return Logo对象
     */
    public final static Logo createNewInstance() throws WCMException
    {
        return (Logo) BaseObj.createNewInstance(Logo.class);
    }

    /**
     * 返回对象以key为主键的对象
     * 
     * @param key
     *            主键
     * 
     * @return 查找到的对象
     */
    public final static Logo findByKey(Object key) throws WCMException
    {
        return (Logo) BaseObj.findByKey(Logo.class, key);
    }
}// end class Logo
