/*
 * Maintains WCMTEMPLATEQUOTE, whose rows record that a template quotes a folder's content, and
 * uses it to find the folders whose outline pages depend on a given folder. Saving delegates to
 * each TemplateQuote with the login user. Clearing deletes rows by template or by quoted folder
 * and returns the row count. getFoldersWhoseOutlineQuotesContentsOf runs up to three queries on
 * one pooled connection and collects folders that employ a quoting template directly, through a
 * nested template, or through child-index quotes, with isExcludeFolder filtering each candidate.
 * Database failures are wrapped in WCMException code 1100.
 */
package com.calbedor.components.common.publish.domain.template;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.DebugTimer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 模板引用记录表WCMTEMPLATEQUOTE更新、维护和检索发布管理器
 */
public class TemplateQuoteMgr {
    private static final Logger logger = Logger.getLogger(TemplateQuoteMgr.class.getName());
    /**
     * 记录/更新模板的引用记录
     *
     * @param quote 引用记录对象
     */
    public void save(TemplateQuote quote) throws WCMException {
        if (quote == null)
            throw new WCMException(10, "Valid quote required!");

        quote.save(ContextHelper.getLoginUser());
    }

    /**
     * Saves in list order under one login user and skips null entries. The first failure stops the
     * loop and is rethrown wrapped; quotes saved before it are not undone here.
     */
    public void save(List list) throws WCMException {
        if (list == null || list.isEmpty()) {
            return;
        }
        try {
            User login = ContextHelper.getLoginUser();
            for (int i = 0; i < list.size(); ++i) {
                TemplateQuote quote = (TemplateQuote) list.get(i);
                if (quote != null)
                    quote.save(login);
            }
        } catch (Exception err) {
            throw new WCMException(1100, "Failed to save the template quotes list!", err);
        }
    }

    /**
     * Package-private. Deletes every quote row of the template and returns the number removed.
     */
    int clearQuotesOfTemplate(Template template) throws WCMException {
        if (template == null)
            throw new WCMException(1100, "Valid template required!");

        return clearQuotesOfTemplate(template.getId());
    }

    int clearQuotesOfTemplate(int templateId) throws WCMException {
        Connection conn = null;
        PreparedStatement ps = null;
        DBManager dbManager = DBManager.getDBManager();
        try {
            String sql = "DELETE FROM WCMTEMPLATEQUOTE WHERE TEMPLATEID=?";

            conn = dbManager.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, templateId);
            return ps.executeUpdate();
        } catch (Exception e) {
            throw new WCMException(1100, "Failed to clear template quotes record!", e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                    logger.error("Failed to close prepared statement", e);
                }
            }
            if (conn != null) {
                dbManager.freeConnection(conn);
            }
        }
    }

    public int clearQuotesOfFolder(IPublishFolder aFolder) throws WCMException {
        if (aFolder == null)
            throw new WCMException(10, "Valid publish folder required!");
        // Type and id are matched together, so folders of different types that share an id are
        // kept apart.
        return clearQuotesOfFolder(aFolder.getType(), aFolder.getId());
    }

    /**
     * 清除栏目或站点的模板引用记录
     */
    public int clearQuotesOfFolder(int folderType, int folderId) throws WCMException {
        Connection conn = null;
        PreparedStatement ps = null;
        DBManager dbManager = DBManager.getDBManager();
        try {
            String sql = "DELETE FROM WCMTEMPLATEQUOTE WHERE QUOTEDFOLDERID=? AND QUOTEDFOLDERTYPE=?";

            conn = dbManager.getConnection();
            ps = conn.prepareStatement(sql);
            // Binding follows the SQL order: id first, then type, the reverse of the method's
            // parameters.
            ps.setInt(1, folderId);
            ps.setInt(2, folderType);
            return ps.executeUpdate();
        } catch (Exception e) {
            throw new WCMException(1100, "Failed to clear template quotes record!", e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                    logger.error("Failed to close prepared statement", e);
                }
            }
            if (conn != null) {
                dbManager.freeConnection(conn);
            }
        }
    }

    /**
     * 判断测试栏目是否需要排除
     */
    private boolean isExcludeFolder(List aExcludeFolders, IPublishFolder aFolder,
                                    IPublishElement aTestFolder) throws WCMException {
        // Rejects candidates in this order: a missing element, one already collected, a non-folder
        // or a folder that cannot run outline page tasks, the queried folder itself, and a deleted
        // folder. Only a folder that passes every check is added.
        if (aTestFolder == null)
            return true;
        // contains relies on the elements' equals. The first query passes null here because its
        // DISTINCT rows cannot repeat an employer.
        if (aExcludeFolders != null && aExcludeFolders.contains(aTestFolder))
            return true;

        if (aTestFolder == null || !aTestFolder.isFolder()
                || !((IPublishFolder) aTestFolder).canDoOutlinePageTask())
            return true;
        if (aTestFolder.getType() == aFolder.getType()
                && aTestFolder.getId() == aFolder.getId())
            return true;
        if (((IPublishFolder) aTestFolder).isDeleted())
            return true;

        return false;
    }

    /**
     * 获得有权引用其他栏目列表版引用内容的栏目列表
     */
    public List getFoldersWhoseOutlineQuotesContentsOf(IPublishFolder aFolder) throws WCMException {
        DebugTimer timeCounter = new DebugTimer();
        timeCounter.start();

        String sql = null;
        List holders = null;
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        DBManager dbManager = DBManager.getDBManager();
        try {
            conn = dbManager.getConnection();
            // First pass: the employers (EmployerType, EmployerId) of type 1 templates that have a
            // quote row for this folder with QuoteType 1 and FamilyIndex -1.
            sql = "select distinct EmployerType, EmployerId from WCMTemplateEmploy where TemplateType=1 and exists(   select TemplateId from WCMTemplateQuote     where QuotedFolderId=? and QuotedFolderType=? and QuoteType=1 and FamilyIndex=-1     and WCMTemplateEmploy.TemplateId=WCMTemplateQuote.TemplateId  )";
            ps = conn.prepareStatement(sql);
            ps.setInt(1, aFolder.getId());
            ps.setInt(2, aFolder.getType());

            resultSet = ps.executeQuery();
            holders = new ArrayList();
            IPublishElement testFolder = null;
            while (resultSet.next()) {
                testFolder = PublishElementFactory.lookupElement(
                        resultSet.getInt(1), resultSet.getInt(2));
                if (isExcludeFolder(null, aFolder, testFolder))
                    continue;
                holders.add(testFolder);
            }

            // The first statement is closed before its variables are reused for the next query on
            // the same connection.
            resultSet.close();
            ps.close();
            // Second pass: employers of type 1 templates that nest a template holding such a
            // quote, one level deep through WCMTemplateNest. holders is now passed in, so folders
            // from the first pass are not added twice.
            sql = "select distinct EmployerType, EmployerId from WCMTemplateEmploy where TemplateType=1 and  exists( select WCMTemplateNest.TemplateId from WCMTemplateNest       where WCMTemplateEmploy.TemplateId=WCMTemplateNest.TemplateId        and exists(        select TemplateId from WCMTemplateQuote              where QuotedFolderId=? and QuotedFolderType=?  and QuoteType=1 and FamilyIndex=-1             and WCMTemplateNest.NestedTemplateId=WCMTemplateQuote.TemplateId        )     )";
            ps = conn.prepareStatement(sql);
            ps.setInt(1, aFolder.getId());
            ps.setInt(2, aFolder.getType());

            resultSet = ps.executeQuery();
            while (resultSet.next()) {
                testFolder = PublishElementFactory.lookupElement(
                        resultSet.getInt(1), resultSet.getInt(2));
                if (isExcludeFolder(holders, aFolder, testFolder))
                    continue;
                holders.add(testFolder);
            }
            // Root folders skip child-index quotes. For any other folder, the folders listed in
            // WCMChannelChildIndexQuote with this folder's id as QuoteChannelId are added, matched
            // by id only.
            if (!aFolder.isRoot()) { // 非根站点还需处理栏目子索引引用
                resultSet.close();
                ps.close();

                sql = "select distinct FolderType, FolderId from WCMChannelChildIndexQuote where QuoteChannelId=?";

                ps = conn.prepareStatement(sql);
                ps.setInt(1, aFolder.getId());
                resultSet = ps.executeQuery();
                while (resultSet.next()) {
                    testFolder = PublishElementFactory.lookupElement(
                            resultSet.getInt(1), resultSet.getInt(2));
                    if (isExcludeFolder(holders, aFolder, testFolder))
                        continue;
                    holders.add(testFolder);
                }
            }
            // On success these are closed and set to null, so finally does not close them again.
            // If an exception interrupts, finally closes whatever is still set.
            resultSet.close();
            resultSet = null;
            ps.close();
            ps = null;
        } catch (Exception e) {
            throw new WCMException(1100, "Failed to Desc!", e);
        } finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (Exception e) {
                    logger.error("Failed to close result", e);
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                    logger.error("Failed to close prepared statement", e);
                }
            }
            if (conn != null) {
                dbManager.freeConnection(conn);
            }
        }
        // Elapsed time is logged only at debug level. The list keeps insertion order, with
        // first-pass folders ahead of the rest.
        timeCounter.stop();
        if (logger.isDebugEnabled()) {
            logger.debug("get[" + aFolder.getInfo() + "] quote use ["
                    + timeCounter.getTime() + "]ms");
        }
        return holders;
    }
}
