/*
 * Stores and deletes template quote records in the WCMTEMPLATEQUOTE table, and finds which folders
 * reach a given publish folder through outline quotes. The save methods pass each TemplateQuote to
 * its own save with the current login user. The clear and lookup methods borrow a connection from
 * the DBManager singleton and hand it back with freeConnection in a finally block. The folder
 * lookup runs up to three kinds of query on one connection: a join for quotes on the folder itself
 * or on its slot under the parent, an existence check for the parent, and one reused existence
 * check per child folder. Database failures are wrapped into WCMException with code 1100.
 */
package com.calbedor.components.common.publish.domain.template;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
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
 * 模板引用关系管理器
 * <p>
 */
public class TemplateQuoteMgr0310
{
    private final static Logger logger = Logger.getLogger(TemplateQuoteMgr0310.class.getName());

    /**
     * 最大使用时间。对于某些读查询，超过这个时间记录调试日志。
     */
    private final static long MAX_USE_TIME = 400;

    /**
     * Saves one quote as the current login user; a null quote is refused with code 10 before
     * anything is written.
     */
    public void save(TemplateQuote oQuote) throws WCMException
    {
        if (oQuote == null)
        {
            throw new WCMException(10, "Valid quote required!");
        }
        oQuote.save(ContextHelper.getLoginUser());
    }

    /**
     * Saves every non-null TemplateQuote in the list as the same login user, fetched once before
     * the loop. Null or empty lists return at once and null items are skipped. Any failure is
     * rethrown as code 1100, including a ClassCastException from an item that is not a
     * TemplateQuote; items saved before the failure are not undone here.
     */
    public void save(List list) throws WCMException
    {
        if (list == null || list.isEmpty())
        {
            return;
        }
        try
        {
            User oUser = ContextHelper.getLoginUser();
            TemplateQuote oQuote = null;
            for (int i = 0;i < list.size(); i++)
            {
                oQuote = (TemplateQuote) list.get(i);
                if (oQuote != null)
                {
                    oQuote.save(oUser);
                }
            }
        }
        catch (Exception e)
        {
            throw new WCMException(
                1100,
                "Failed to save the template quotes list!",
                e);
        }
    }

    /**
     * 清除模板的引用关系记录
     * <p>
     *
     * @param oTemplate  模板
     * @return 返回删除的记录条数
     * @throws WCMException
     */
    int clearQuotesOfTemplate(Template oTemplate) throws WCMException
    {
        if (oTemplate == null)
        {
            throw new WCMException(
                1100,
                "Valid template required!");
        }
        // Delegates by id, so both overloads run the same DELETE by TEMPLATEID.
        return clearQuotesOfTemplate(oTemplate.getId());
    }

    /**
     * Deletes every quote row whose TEMPLATEID equals the id and returns the row count from
     * executeUpdate, 0 when the template had none. The statement is closed and the connection
     * freed in finally whether the delete succeeds or fails. A close failure is only logged, so
     * the result or the original error still reaches the caller.
     */
    int clearQuotesOfTemplate(int nTemplateId) throws WCMException
    {
        Connection con = null;
        PreparedStatement pstmt = null;
        DBManager manager = DBManager.getDBManager();
        try
        {
            con = manager.getConnection();
            pstmt = con.prepareStatement(
                "DELETE FROM WCMTEMPLATEQUOTE WHERE TEMPLATEID=?");
            pstmt.setInt(1, nTemplateId);
            return pstmt.executeUpdate();
        }
        catch (Exception e)
        {
            throw new WCMException(
                1100,
                "Failed to clear template quotes record!",
                e);
        }
        finally
        {
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                }
                catch (Exception e)
                {
                    logger.error("Failed to close prepared statement", e);
                }
            }
            if (con != null)
            {
                manager.freeConnection(con);
            }
        }
    }

    /**
     * 清除引用指定发布文件夹的引用关系记录
     * <p>
     *
     * @param oFolder  发布文件夹对象
     * @return 返回删除的记录条数
     */
    public int clearQuotesOfFolder(IPublishFolder oFolder)
        throws WCMException
    {
        if (oFolder == null)
        {
            throw new WCMException(
                10,
                "Valid publish folder required!");
        }
        // Only the folder's type and id are used, so the overload below can be called directly
        // when no folder object is at hand.
        return clearQuotesOfFolder(oFolder.getType(), oFolder.getId());
    }

    /**
     * Deletes the rows that quote this exact folder, matching both id and type so that folders of
     * different types sharing an id stay apart, and returns the deleted count.
     */
    public int clearQuotesOfFolder(int nFolderType, int nFolderId)
        throws WCMException
    {
        Connection con = null;
        PreparedStatement pstmt = null;
        DBManager manager = DBManager.getDBManager();
        try
        {
            con = manager.getConnection();
            pstmt = con.prepareStatement(
                "DELETE FROM WCMTEMPLATEQUOTE "+
                "WHERE QUOTEDFOLDERID=? AND QUOTEDFOLDERTYPE=?");
            // Binding order follows the SQL, not the method signature: the id goes to the first
            // placeholder and the type to the second.
            pstmt.setInt(1, nFolderId);
            pstmt.setInt(2, nFolderType);
            return pstmt.executeUpdate();
        }
        catch (Exception e)
        {
            throw new WCMException(
                1100,
                "Failed to clear template quotes record!",
                e);
        }
        finally
        {
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                }
                catch (Exception e)
                {
                    logger.error("Failed to close prepared statement", e);
                }
            }
            if (con != null)
            {
                manager.freeConnection(con);
            }
        }
    }

    /**
     * 获取被传入的文件夹的大纲引用的文件夹列表。<br>
     * 注：<br>
     * 1、用于被直接用作文档隶属文件夹的不在列表之内；<br>
     * 2、本方法将获取被用作大纲引用而保存在数据库中的文件夹和被其直接子文件夹用作大纲引用的文件夹列表。
     * <p>
     *
     * @param oFolder  文件夹
     * @return  返回大纲引用于本文件夹的文件夹列表，不包括直接用作文档的隶属文件夹。
     * @throws WCMException
     */
    public List getFoldersWhoseOutlineQuotesContentsOf(IPublishFolder oFolder)
        throws WCMException
    {
        if (oFolder == null)
        {
            throw new WCMException(
                10,
                "Quoted folder required!");
        }
        // A root folder yields null rather than an empty list, and no query is run, so callers
        // must check for null.
        if (oFolder.isRoot())
        {
            return null;
        }

        DebugTimer timer = new DebugTimer();
        DBManager manager = null;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rst = null;
        try
        {
            // The sibling index is later matched against FAMILYINDEX of quotes stored on the
            // parent and of quotes checked for the parent's templates.
            int nSiblingIndex = oFolder.getSiblingIndex();
            IPublishFolder oParent = oFolder.getParent();
            // A non-root folder without a parent is an error; the plain Exception thrown here is
            // wrapped below as code 1100.
            if(oParent==null){
                throw new Exception("Parent of quoted folder ("+oFolder.getInfo()+") not found!");
            }

            manager = DBManager.getDBManager();
            con = manager.getConnection();
            // First query: the distinct employer (type, id) pairs of TEMPLATETYPE 1 templates that
            // hold a QUOTETYPE 1 quote either on this folder with FAMILYINDEX -1, or on the parent
            // with FAMILYINDEX equal to this folder's sibling index. Example: folder id 12 of type
            // t, sibling index 3 and parent id 7 of type p bind 1, 1, 12, -1, t, 7, 3, p.
            pstmt = con.prepareStatement("SELECT DISTINCT EMPLOYERTYPE, EMPLOYERID " +
            		"FROM V_TEMPLATEEMPLOY employ, WCMTEMPLATEQUOTE quote " +
            		"WHERE quote.TEMPLATEID=employ.TEMPLATEID " +
            		"AND employ.TEMPLATETYPE=? AND QUOTETYPE=? AND " +
            		"((QUOTEDFOLDERID=? AND FAMILYINDEX=? AND QUOTEDFOLDERTYPE=?) OR " +
            		"(QUOTEDFOLDERID=? AND FAMILYINDEX=? AND QUOTEDFOLDERTYPE=?))");
            pstmt.setInt(1, 1);
            pstmt.setInt(2, 1);
            pstmt.setInt(3, oFolder.getId());
            pstmt.setInt(4, -1);
            pstmt.setInt(5, oFolder.getType());
            pstmt.setInt(6, oParent.getId());
            pstmt.setInt(7, nSiblingIndex);
            //这里有疑问，oParent.getType()的值应该是什么类型的，应该先记录下来才对
            pstmt.setInt(8, oParent.getType());
            // The timer brackets only executeQuery. The slow-query log below fires only when debug
            // is enabled and the elapsed time exceeds MAX_USE_TIME, and prints the SQL and the
            // bound values.
            timer.start();
            rst = pstmt.executeQuery();
            timer.stop();
            if (logger.isDebugEnabled() && (timer.getTime() > MAX_USE_TIME))
            {
                StringBuffer msg = new StringBuffer("execute[");
                msg.append("SELECT DISTINCT EMPLOYERTYPE, EMPLOYERID ");
                msg.append("FROM V_TEMPLATEEMPLOY employ, WCMTEMPLATEQUOTE quote ");
                msg.append("WHERE quote.TEMPLATEID=employ.TEMPLATEID ");
                msg.append("AND employ.TEMPLATETYPE=? AND QUOTETYPE=? AND ");
                msg.append("((QUOTEDFOLDERID=? AND FAMILYINDEX=? AND QUOTEDFOLDERTYPE=?) OR ");
                msg.append("(QUOTEDFOLDERID=? AND FAMILYINDEX=? AND QUOTEDFOLDERTYPE=?))]");
                msg.append(" use [").append(timer.getTime()).append("]ms");
                logger.debug(msg.toString());
                msg = new StringBuffer();
                msg.append("parameters:[").append(1).append("] [");
                msg.append(1).append("] [").append(oFolder.getId());
                msg.append("] [").append(-1);
                msg.append("] [").append(oFolder.getType()).append("] [").append(oParent.getId());
                msg.append("] [").append(nSiblingIndex).append("]");
                msg.append("[").append(oParent.getType()).append("]");
                logger.debug(msg.toString());
            }
            List list = new ArrayList();
            IPublishFolder folder = null;
            // Each employer row becomes a folder through PublishElementFactory.lookupElement(type,
            // id). Rows that resolve to null are dropped, and an element that is not a folder
            // fails the cast and ends the method with code 1100.
            while (rst.next())
            {
                folder = ((IPublishFolder)PublishElementFactory.lookupElement(
                        rst.getInt(1), rst.getInt(2)));
                if (folder != null)
                {
                    list.add(folder);
                }
            }
            // The result set and statement are closed and nulled here so the connection can run
            // the next query and the finally block does not close them twice.
            rst.close();
            rst = null;
            pstmt.close();
            pstmt = null;

            // indexOf compares with equals, so the parent is checked only if the first query did
            // not already return it.
            if (list.indexOf(oParent) < 0)
            {
                // Second query: does any template employed by the parent hold a QUOTETYPE 1 quote
                // with QUOTEDFOLDERID 0, QUOTEDFOLDERTYPE 0 and FAMILYINDEX equal to this folder's
                // sibling index. setMaxRows(1) is enough because only the existence of a row
                // matters.
                pstmt = con.prepareStatement("SELECT 1 " +
            		"FROM WCMTEMPLATEEMPLOY employ " +
            		"WHERE employ.EMPLOYERTYPE=? AND employ.EMPLOYERID=? AND " +
            		"EXISTS(SELECT quote.TEMPLATEID FROM WCMTEMPLATEQUOTE quote " +
            		"WHERE quote.TEMPLATEID=employ.TEMPLATEID " +
            		"AND QUOTETYPE=? AND " +
            		"(QUOTEDFOLDERID=? AND FAMILYINDEX=? AND QUOTEDFOLDERTYPE=?))");
                pstmt.setMaxRows(1);
                pstmt.setInt(1, oParent.getType());
                pstmt.setInt(2, oParent.getId());
                pstmt.setInt(3, 1);
                pstmt.setInt(4, 0);
                pstmt.setInt(5, nSiblingIndex);
                pstmt.setInt(6, 0);

                timer.start();
                rst = pstmt.executeQuery();
                timer.stop();
                if (logger.isDebugEnabled() && (timer.getTime() > MAX_USE_TIME))
                {
                    StringBuffer msg = new StringBuffer("execute[");
                    msg.append("SELECT 1 FROM WCMTEMPLATEEMPLOY employ ");
                    msg.append("WHERE employ.EMPLOYERTYPE=? AND employ.EMPLOYERID=? AND ");
                    msg.append("EXISTS(SELECT quote.TEMPLATEID FROM WCMTEMPLATEQUOTE quote ");
                    msg.append("WHERE quote.TEMPLATEID=employ.TEMPLATEID ");
                    msg.append("AND QUOTETYPE=? AND ");
                    msg.append("(QUOTEDFOLDERID=? AND FAMILYINDEX=? AND QUOTEDFOLDERTYPE=?))]");
                    msg.append(" use [").append(timer.getTime()).append("]ms");
                    logger.debug(msg.toString());
                    msg = new StringBuffer();
                    msg.append("parameters:[").append(oParent.getType()).append("] [");
                    msg.append(oParent.getId()).append("] [").append(1);
                    msg.append("] [").append(0).append("] [").append(0);
                    msg.append("] [").append(nSiblingIndex).append("]");
                    logger.debug(msg.toString());
                }
                if (rst.next())
                {
                    list.add(oParent);
                }
                // rst is closed but not nulled; pstmt is closed and nulled, so the child loop
                // prepares its own statement with its own parameters.
                rst.close();
                pstmt.close();
                pstmt = null;
            }


            // Without children, the list from the first two steps is returned as it is; at this
            // point it may be empty but is never null.
            IPublishElements children = oFolder.getChildren();
            if (children == null || children.isEmpty())
            {
                return list;
            }
            for (int i = 0;i < children.size(); i++)
            {
                folder = (IPublishFolder) children.get(i);
                // Null children and folders already found are skipped, so no folder is added
                // twice.
                if (folder ==null
                    || list.indexOf(folder) >= 0)
                {
                    continue;
                }
                // The child check is prepared once, on the first child that needs it, with the
                // fixed parameters 3 to 6; each later child only rebinds the employer type and id
                // in parameters 1 and 2.
                if (pstmt == null)
                {
                	pstmt = con.prepareStatement("SELECT 1 " +
                	    "FROM WCMTEMPLATEEMPLOY employ " +
                	    "WHERE employ.EMPLOYERTYPE=? AND employ.EMPLOYERID=? AND " +
                		"EXISTS(SELECT quote.TEMPLATEID FROM WCMTEMPLATEQUOTE quote " +
                		"WHERE quote.TEMPLATEID=employ.TEMPLATEID " +
                		"AND QUOTETYPE=? AND " +
                		"(QUOTEDFOLDERID=? AND FAMILYINDEX=? AND QUOTEDFOLDERTYPE=?))");
                    pstmt.setMaxRows(1);
                    pstmt.setInt(3, 1);
                    pstmt.setInt(4, 0);
                    // Children are matched by quotes with FAMILYINDEX -2 instead of a sibling
                    // index, with QUOTEDFOLDERID and QUOTEDFOLDERTYPE both 0.
                    pstmt.setInt(5, -2);
                    pstmt.setInt(6, 0);
                }
                pstmt.setInt(1, folder.getType());
                pstmt.setInt(2, folder.getId());

                timer.start();
                rst = pstmt.executeQuery();
                timer.stop();
                if (logger.isDebugEnabled() && (timer.getTime() > MAX_USE_TIME))
                {
                    StringBuffer msg = new StringBuffer("execute[");
                    msg.append("SELECT 1 FROM WCMTEMPLATEEMPLOY employ ");
                    msg.append("WHERE employ.EMPLOYERTYPE=? AND employ.EMPLOYERID=? AND ");
                    msg.append("EXISTS(SELECT quote.TEMPLATEID FROM WCMTEMPLATEQUOTE quote ");
                    msg.append("WHERE quote.TEMPLATEID=employ.TEMPLATEID ");
                    msg.append("AND QUOTETYPE=? AND ");
                    msg.append("(QUOTEDFOLDERID=? AND FAMILYINDEX=? AND QUOTEDFOLDERTYPE=?))]");
                    msg.append(" use [").append(timer.getTime()).append("]ms");
                    logger.debug(msg.toString());
                    msg = new StringBuffer();
                    msg.append("parameters:[").append(folder.getType()).append("] [");
                    msg.append(folder.getId()).append("] [").append(1);
                    msg.append("] [").append(0).append("] [").append(0);
                    msg.append("] [").append(-2).append("]");
                    logger.debug(msg.toString());
                }
                if (rst.next())
                {
                    list.add(folder);
                }
                // Each child's result set is closed before the next query; the statement stays
                // open for reuse and is closed in finally.
                rst.close();
            }
            return list;
        }
        catch (Exception e)
        {
            throw new WCMException(
                1100,
                "Failed to query and fetch the folders quoting the specified folder!",
                e);
        }
        finally
        {
            // Closes whatever is still open, including a result set left by an exception in the
            // middle of the loop, and returns the connection to the DBManager if one was obtained.
            if (rst != null)
            {
                try
                {
                    rst.close();
                }
                catch (Exception e)
                {
                    logger.error("Failed to close result!", e);
                }
            }
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                }
                catch (Exception e)
                {
                    logger.error("Failed to close prepared statement!", e);
                }
            }
            if (con != null)
            {
                manager.freeConnection(con);
            }
        }
    }
}
