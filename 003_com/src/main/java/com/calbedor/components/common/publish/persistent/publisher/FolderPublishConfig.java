/*
 * Holds the publish settings of one folder, identified by a folder type and folder id pair:
 * outline file name, detail file extension, data path, root domain, site language and page
 * encoding. Each value is read and written through the property map inherited from CMSObj and is
 * persisted by the inherited insert and delete. Lookups by folder go through a static cache
 * manager that is shared by every instance, and delete tells that cache about the removed record.
 * On add, validation requires folder type, folder id and data path, and insert writes nothing
 * unless the record is new and has changed.
 */
package com.calbedor.components.common.publish.persistent.publisher;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;

public class FolderPublishConfig extends CMSObj
{

    public static final int OBJ_TYPE = 956;

    public static final String DB_TABLE_NAME = "WCMFOLDERPUBLISHCONFIG";

    public static final String DB_ID_NAME = "FOLDERPUBLISHCONFIGID";

    /**
     * One cache manager for the whole class, created in the static block at class load, so findOf
     * and delete can use it without a null check.
     */
    private static FolderPublishConfigCacheMgr s_oCacheMgr;

    public String getDbTableName()
    {
        return "WCMFOLDERPUBLISHCONFIG";
    }

    public String getIdFieldName()
    {
        return "FOLDERPUBLISHCONFIGID";
    }

    public int getWCMType()
    {
        return 956;
    }

    public int getFolderType()
    {
        return getPropertyAsInt("FOLDERTYPE", 0);
    }

    public int getFolderId()
    {
        return getPropertyAsInt("FOLDERID", 0);
    }

    /**
     * Returns true only if both writes succeed; because of the short-circuit, a false from the
     * FOLDERTYPE write leaves FOLDERID unchanged.
     */
    public boolean setFolder(int p_folderType, int p_folderId)
        throws WCMException
    {
        return setProperty("FOLDERTYPE", p_folderType)
            && setProperty("FOLDERID", p_folderId);
    }

    public boolean setFolder(IPublishFolder p_folder) throws WCMException
    {
        // A null folder is rejected with code 10 before its type or id is read.
        if (p_folder == null)
        {
            throw new WCMException(10,
                "Valid publish folder required!");
        }
        return setFolder(p_folder.getType(), p_folder.getId());
    }

    public String getOutlineFileName()
    {
        return getPropertyAsString("OUTLINEFILE");
    }

    public boolean setOutlineFileName(String p_outlineFileName)
        throws WCMException
    {
        return setProperty("OUTLINEFILE", p_outlineFileName);
    }

    public String getDetailFileExt()
    {
        return getPropertyAsString("DETAILFILEEXT");
    }

    public boolean setDetailFileExt(String p_detailFileExt)
        throws WCMException
    {
        return setProperty("DETAILFILEEXT", p_detailFileExt);
    }

    /**
     * The stored value is trimmed, so " news " gives "news". A null, empty or whitespace-only
     * value falls back to the folder id as a decimal string, so FOLDERID 27 gives "27".
     */
    public String getDataPath()
    {
        String v_dataPath = getPropertyAsString("DATAPATH");
        if ((v_dataPath != null) && ((v_dataPath = v_dataPath.trim()).length() > 0))
        {
            return v_dataPath;
        }
        return Integer.toString(getFolderId());
    }

    public boolean setDataPath(String p_dataPath) throws WCMException
    {
        return setProperty("DATAPATH", p_dataPath);
    }

    public String getRootDomain()
    {
        return getPropertyAsString("ROOTDOMAIN");
    }

    public boolean setRootDomain(String p_rootDomain) throws WCMException
    {
        return setProperty("ROOTDOMAIN", p_rootDomain);
    }

    public int getSiteLanguage()
    {
        return getPropertyAsInt("SITELANGUAGE", 0);
    }

    public boolean setSiteLanguage(int p_siteLanguage) throws WCMException
    {
        return setProperty("SITELANGUAGE", p_siteLanguage);
    }

    public String getPageEncoding()
    {
        String v_encoding = getPropertyAsString("PAGEENCODING");
        // An unset or empty encoding (as judged by CMyString.isEmpty) falls back to "GBK", so
        // callers never get null here.
        if (CMyString.isEmpty(v_encoding))
        {
            v_encoding = "GBK";
        }
        return v_encoding;
    }

    public boolean setPageEncoding(String p_pageEncoding) throws WCMException
    {
        return setProperty("PAGEENCODING", p_pageEncoding);
    }

    /**
     * Only the presence of each property is checked, so an empty DATAPATH passes on add. An
     * existing record with no changed property fails with code 1107 instead of returning false.
     */
    public boolean isValid() throws WCMException
    {
        if (isAddMode())
        {
            if (getProperty("FOLDERTYPE") == null)
            {
                throw new WCMException(
                    1106,
                    I18NMessage.get(FolderPublishConfig.class, "FolderPublishConfig.label1", "属性FolderType没有设置"));
            }
            if (getProperty("FOLDERID") == null)
            {
                throw new WCMException(
                    1106,
                    I18NMessage.get(FolderPublishConfig.class, "FolderPublishConfig.label2", "属性FolderId没有设置"));
            }
            if (getProperty("DATAPATH") == null)
            {
                throw new WCMException(
                    1106,
                    I18NMessage.get(FolderPublishConfig.class, "FolderPublishConfig.label3", "属性DataPath没有设置"));
            }
        } else if (!isModified())
        {
            throw new WCMException(
                1107,
                I18NMessage.get(FolderPublishConfig.class, "FolderPublishConfig.label4", "对象属性没有更改"));
        }
        return true;
    }

    public void insert(User p_loginUser) throws WCMException
    {
        // Does nothing, and raises no error, for a record that is not in add mode or has no
        // changed properties.
        if (isAddMode() && isModified())
        {
            super.insert(p_loginUser);
        }

    }

    /**
     * The cache is notified whatever row count the database delete returns, and that count is
     * passed back to the caller.
     */
    public int delete(User p_loginUser) throws WCMException
    {
        int v_rowDel = super.delete(p_loginUser);
        s_oCacheMgr.notifyOnRemoveConfig(this);
        return v_rowDel;
    }

    public static final FolderPublishConfig findById(int p_id)
        throws WCMException
    {
        // Ids of zero or below return null without a lookup.
        if (p_id <= 0)
        {
            return null;
        }
        return (FolderPublishConfig) BaseObj.findById(
            com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig.class,
            p_id);
    }

    /**
     * Served by the cache manager instead of a direct database query.
     */
    public static final FolderPublishConfig findOf(int p_folderType,
        int p_folderId) throws WCMException
    {
        return s_oCacheMgr.findConfig(p_folderType, p_folderId);
    }

    /**
     * There is no null check here, so a null folder throws NullPointerException.
     */
    public static final FolderPublishConfig findOf(IPublishFolder p_folder)
        throws WCMException
    {
        return s_oCacheMgr.findConfig(p_folder.getType(), p_folder.getId());
    }

    public static final FolderPublishConfig createNewInstance()
        throws WCMException
    {
        return (FolderPublishConfig) BaseObj.createNewInstance(com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig.class);
    }

    public static final FolderPublishConfig findByKey(Object p_key)
        throws WCMException
    {
        return (FolderPublishConfig) BaseObj.findByKey(
            com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig.class,
            p_key);
    }

    /**
     * Runs once when the class loads, before any static finder or delete can reach s_oCacheMgr.
     */
    static
    {
        s_oCacheMgr = new FolderPublishConfigCacheMgr();
    }
}
