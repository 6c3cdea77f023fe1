/*
 * Manages the WCMTEMPLATEQUOTE rows that record which template quotes which folder, and finds the
 * folders affected when a quoted folder changes. Saving is delegated to each TemplateQuote
 * together with the current login user. Clearing runs one parameterized DELETE, keyed either by
 * template id or by quoted folder id plus type, and returns the deleted row count. The lookup runs
 * up to three kinds of query over one pooled connection: a join for direct and sibling-position
 * quotes, an existence check on the parent, and an existence check on each child not yet found.
 * Each JDBC method closes its statement, returns the connection to DBManager in finally, and wraps
 * failures in WCMException.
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
 * <p>模板引用关系的管理类</p>
 */
public class TemplateQuoteMgr0310 {
    /** 默认日志记录器 */
    private static final Logger logger = Logger.getLogger(TemplateQuoteMgr0310.class.getName());

    /** 记录限定的最大的慢查询耗时 <p> 单位：毫秒 </p> */
    private static final long MAX_USE_TIME = 400L;

    /**
     * 保存一个模板的引用关系<br>
     * <b>本方法需要用户已登录</b>
     * 
     * @param _quote 需要保存的引用关系
     */
    public void save(TemplateQuote _quote) throws WCMException {
        // A null quote is rejected with code 10. The batch save below instead skips null elements
        // silently.
        if ( _quote == null) {
            throw new WCMException(10, "Valid quote required!");
        }

        // 保存引用关系
        _quote.save(ContextHelper.getLoginUser());
    }

    /**
     * 保存一批模板的引用关系<br>
     * <b>本方法需要用户已登录</b>
     * 
     * @param _quotes 需要保存的模板引用关系列表
     */
    public void save(List _quotes) throws WCMException {
        // 参数检查
        if ( _quotes == null || _quotes.isEmpty()) {
            // A null or empty list is a no-op: no login user is read and nothing is thrown.
            return;
        }

        // The login user is read once and passed to every save in the loop, so all quotes in the
        // batch are saved by the same user.
        try {
            // 登录用户
            User currUser = ContextHelper.getLoginUser();

            // 循环保存每一个不空的记录
            for ( int i = 0; i < _quotes.size(); i++ ) {
                // A non-TemplateQuote element makes this cast throw. The catch below rethrows that
                // as code 1100. Quotes saved before the failing element are not undone by this
                // method.
                TemplateQuote aQuote = (TemplateQuote)_quotes.get(i);
                if ( aQuote == null) {
                    continue;
                }
                aQuote.save(currUser);
            }
        } catch (Exception ex) {
            // Any failure, including the login-user lookup, reaches callers as WCMException 1100
            // with the cause attached.
            throw new WCMException(1100,
                    "Failed to save the template quotes list!", ex);
        }
    }

    /**
     * <p>清空指定模板的所有引用关系</p>
     * 
     * @param _template 需要清除引用的模板
     * @return 删除掉的关联关系记录数
     */
    /* package */
    int clearQuotesOfTemplate(Template _template) throws WCMException {

        // Unlike the folder variant, which uses code 10, a null template is reported with code
        // 1100.
        if (_template == null) {
            throw new WCMException(1100,
                    "Valid template required!");
        }
        // Only the template's id is used, so this gives the same result as calling the int
        // overload directly.
        return clearQuotesOfTemplate(_template.getId());
    }

    /**
     * <p>清空指定模板的所有引用关系</p>
     * 
     * @param _nTemplateId 需要清除引用的模板的id
     * @return 删除掉的关联关系记录数
     */
    /* package */
    int clearQuotesOfTemplate(int _nTemplateId) throws WCMException {
        // 根据模板id清空模板引用关系
        String SQL = "DELETE FROM WCMTEMPLATEQUOTE WHERE TEMPLATEID=?";

        // Both start as null so the finally block can tell which resources were actually acquired
        // before a failure.
        Connection oConn = null;
        PreparedStatement oPreStmt = null;
        DBManager dbManager = DBManager.getDBManager();

        try {
            oConn = dbManager.getConnection();
            oPreStmt = oConn.prepareStatement(SQL);
            oPreStmt.setInt(1, _nTemplateId);
            // executeUpdate returns the number of deleted rows, which is 0 when the template had
            // no quotes.
            return oPreStmt.executeUpdate();
        } catch (Exception ex) {
            throw new WCMException(1100,
                    "Failed to clear template quotes record!", ex);
        } finally {
            // 关闭Statement
            if (oPreStmt != null) {
                try {
                    // A close failure is only logged, so the connection below is still handed
                    // back.
                    oPreStmt.close();
                } catch (Exception ex) {
                    logger.error("Failed to close prepared statement", ex);
                }
            }

            // 返回Connection
            if ( oConn != null) {
                // This runs on both success and failure. If it is skipped, the connection obtained
                // from DBManager is never released.
                dbManager.freeConnection(oConn);
            }
        }
    }

    /**
     * <p>清空引用指定栏目(目录)的所有模板引用关系</p>
     * 
     * @param _folder 被引用的栏目(目录)
     * @return 删除掉的关联关系记录数
     */
    public int clearQuotesOfFolder(IPublishFolder _folder) throws WCMException {
        if ( _folder == null) {
            throw new WCMException(10,
                    "Valid publish folder required!");
        }

        // The folder's type and id are passed together because the DELETE matches both
        // QUOTEDFOLDERID and QUOTEDFOLDERTYPE.
        return clearQuotesOfFolder(_folder.getType(), _folder.getId());
    }

    /**
     * <p>清空引用指定栏目(目录)的所有模板引用关系</p>
     * 
     * @param _nFolderType 被引用的栏目(目录)的类型
     * @param _nFolderId 被引用的栏目(目录)的id
     * @return 删除掉的关联关系记录数
     */
    public int clearQuotesOfFolder(int _nFolderType, int _nFolderId) throws WCMException {
        // 根据被引用栏目清空模板引用关系
        String SQL = "DELETE FROM WCMTEMPLATEQUOTE WHERE QUOTEDFOLDERID=? AND QUOTEDFOLDERTYPE=?";

        Connection oConn = null;
        PreparedStatement oPreStmt = null;
        DBManager dbManager = DBManager.getDBManager();

        try {
            oConn = dbManager.getConnection();
            oPreStmt = oConn.prepareStatement(SQL);
            // The id is bound to placeholder 1 and the type to placeholder 2, following the SQL
            // text rather than the method's argument order.
            oPreStmt.setInt(1, _nFolderId);
            oPreStmt.setInt(2, _nFolderType);
            return oPreStmt.executeUpdate();
        } catch (Exception ex) {
            throw new WCMException(1100,
                    "Failed to clear template quotes record!", ex);
        } finally {
            // 关闭Statement
            if (oPreStmt != null) {
                try {
                    oPreStmt.close();
                } catch (Exception ex) {
                    logger.error("Failed to close prepared statement", ex);
                }
            }

            // 返回Connection
            if ( oConn != null) {
                // Returned on every path, as in clearQuotesOfTemplate.
                dbManager.freeConnection(oConn);
            }
        }
    }

    /**
     * <p>查询并获取其正文模板引用了指定栏目(目录)内容的所有栏目(目录)</p>
     * 依次检查直接引用的栏目、父栏目以及各子栏目
     * 
     * @param _quotedFolder 被引用的栏目(目录)
     * @return 引用该栏目的栏目(目录)列表；根栏目返回null
     */
    public List getFoldersWhoseOutlineQuotesContentsOf(IPublishFolder _quotedFolder)
            throws WCMException {
        // 参数检查
        if ( _quotedFolder == null) {
            // 传入null参数直接抛出异常
            throw new WCMException(10, "Quoted folder required!");
        } else if (_quotedFolder.isRoot()) {
            // 根栏目不再进行查询
            return null;
        }

        // Each use of this condition binds three placeholders in the order id, family index, type.
        // Every setInt below relies on that order.
        final String QUOTED_FOLDER_CONDITION = "(QUOTEDFOLDERID=? AND FAMILYINDEX=? AND QUOTEDFOLDERTYPE=?)";
        // 查出直接引用当前栏目或引用父栏目下当前兄弟位置的所有关联栏目
        final String SQL_QUOTE_DIRECTLY = "SELECT DISTINCT EMPLOYERTYPE, EMPLOYERID FROM V_TEMPLATEEMPLOY employ, WCMTEMPLATEQUOTE quote WHERE " +
                "quote.TEMPLATEID=employ.TEMPLATEID AND employ.TEMPLATETYPE=? AND QUOTETYPE=? AND " +
                "(" + QUOTED_FOLDER_CONDITION + " " + // 直接引用自身
                 "OR " + QUOTED_FOLDER_CONDITION + ")"; // 引用父栏目下的兄弟位置

        // 判断指定栏目的模板是否存在符合条件的引用
        final String SQL_QUOTE_BYFAMILY = "SELECT 1 FROM WCMTEMPLATEEMPLOY employ WHERE employ.EMPLOYERTYPE=? AND employ.EMPLOYERID=?"
                + " AND EXISTS(SELECT quote.TEMPLATEID FROM WCMTEMPLATEQUOTE quote WHERE quote.TEMPLATEID=employ.TEMPLATEID AND QUOTETYPE=? AND "
                + QUOTED_FOLDER_CONDITION + ")";

        // These are declared outside try so that the finally block and the slow-query logs can
        // reach them.
        int nSiblingIndex = 0; // 当前栏目在父栏目下的顺序号
        IPublishFolder parent = null; // 当前栏目的直接父栏目
        Connection oConn = null;
        PreparedStatement oPreStmt = null;
        ResultSet rsData = null;
        DBManager dbManager = null;
        DebugTimer timer = new DebugTimer();

        try {
            // The sibling index is read before a connection is opened, so a failure here holds no
            // connection.
            nSiblingIndex = _quotedFolder.getSiblingIndex(); // 首先获取当前节点在父栏目中的顺序号

            parent = _quotedFolder.getParent();
            // A non-root folder without a parent is an error. The plain Exception is wrapped by
            // the catch below as WCMException 1100.
            if ( parent == null) {
                throw new Exception("Parent of quoted folder (" + _quotedFolder.getInfo() +
                        ") not found!");
            }

            dbManager = DBManager.getDBManager();
            oConn = dbManager.getConnection();
            // Placeholders 1 and 2 fix TEMPLATETYPE and QUOTETYPE to 1. Placeholders 3 to 5 match
            // a quote of the folder itself with FAMILYINDEX -1. Placeholders 6 to 8 match a quote
            // of the parent at this folder's sibling index. Example: folder 42 of type 101 at
            // index 3 under parent 7 of type 101 binds 1,1,42,-1,101,7,3,101.
            oPreStmt = oConn.prepareStatement(SQL_QUOTE_DIRECTLY);

            // TEMPLATETYPE!!
            oPreStmt.setInt(1, 1);
            // QUOTETYPE!
            oPreStmt.setInt(2, 1);

            // QUOTEDFOLDERID!!
            oPreStmt.setInt(3, _quotedFolder.getId());
            // FAMILYINDEX!!
            oPreStmt.setInt(4, -1);
            // QUOTEDFOLDERTYPE!!
            oPreStmt.setInt(5, _quotedFolder.getType());

            // QUOTEDFOLDERID!!
            oPreStmt.setInt(6, parent.getId());
            // FAMILYINDEX!!
            oPreStmt.setInt(7, nSiblingIndex);
            // QUOTEDFOLDERTYPE!!
            oPreStmt.setInt(8, parent.getType());

            // 执行查询，并记录慢查询
            timer.start();
            // The timer measures only query execution. Slow queries are logged only when debug is
            // enabled and the time exceeds MAX_USE_TIME, which is 400 ms.
            rsData = oPreStmt.executeQuery();
            timer.stop();
            if (logger.isDebugEnabled() && timer.getTime() > MAX_USE_TIME) {
                // 当前慢查询打印以及入参设置
                logger.debug("execute[" + SQL_QUOTE_DIRECTLY + "] use [" + timer.getTime() + "]ms");
                // The logged parameters follow the binding order above so a slow query can be
                // replayed by hand.
                logger.debug("parameters:[1] [1] [" + _quotedFolder.getId() + "] [" + -1 + "] [" + _quotedFolder.getType() + "] [" + parent.getId() + "] [" + nSiblingIndex + "]["+ parent.getType() +"]");
            }
          
            // The list starts empty. Rows whose type and id no longer resolve to an element are
            // dropped.
            List quotersList = new ArrayList();
            while (rsData.next()) {
                int nFolderType = rsData.getInt(1);
                int nFolderId = rsData.getInt(2);

                IPublishFolder aFolder = (IPublishFolder)PublishElementFactory.lookupElement(
                        nFolderType, nFolderId);
                if ( aFolder != null) {
                    quotersList.add(aFolder);
                }
            }
            // 父栏目可能已经在结果中，存在的话就不必再查询
            rsData.close();
            // Setting rsData to null keeps the finally block from closing this result set a second
            // time.
            rsData = null;

            oPreStmt.close();
            // A null statement here signals the child loop to prepare its own; the parent check
            // below closes and nulls its statement again.
            oPreStmt = null;
            
            // indexOf uses equals on the folder objects. If the join already returned the parent,
            // the extra query is skipped.
            if (quotersList.indexOf(parent) < 0) {
                // 结果中还没有父栏目时，查看父栏目是否也引用了当前栏目
                oPreStmt = oConn.prepareStatement(SQL_QUOTE_BYFAMILY);
                // Only the existence of a row matters, so at most one row is fetched.
                oPreStmt.setMaxRows(1); // 只需判断是否存在
                // EMPLOYERTYPE!!
                oPreStmt.setInt(1, parent.getType());
                // EMPLOYERID!!
                oPreStmt.setInt(2, parent.getId());
                // QUOTETYPE!
                oPreStmt.setInt(3, 1);
                // QUOTEDFOLDERID!!
                oPreStmt.setInt(4, 0);
                // FAMILYINDEX!!
                oPreStmt.setInt(5, 0);
                // QUOTEDFOLDERTYPE!!
                oPreStmt.setInt(6, nSiblingIndex);

                // 执行查询，并记录慢查询
                timer.start();
                // The parent check is timed and logged the same way as the first query.
                rsData = oPreStmt.executeQuery();
                timer.stop();
                if (logger.isDebugEnabled() && timer.getTime() > MAX_USE_TIME) {
                    // 当前慢查询打印以及入参设置
                    logger.debug("execute[" + SQL_QUOTE_BYFAMILY + "] use [" + timer.getTime() + "]ms");
                    logger.debug("parameters:[" + parent.getType() + "] [" + parent.getId() + "] [" + 1 + "] [0] [0] [" + nSiblingIndex + "]");
                }
                
                // Any row means the parent qualifies. The parent is appended after all results of
                // the direct query.
                if (rsData.next()) {
                    // 将找到的父栏目添加入列表
                    quotersList.add(parent);
                }
                rsData.close();

                oPreStmt.close();
                oPreStmt = null;
            }

            // Children are checked last, in the order getChildren returns them. A child already in
            // the list costs no query.
            IPublishElements children = _quotedFolder.getChildren();
            if (children != null && !children.isEmpty()) {
                for (int i = 0; i < children.size(); i++) {
                    IPublishFolder aFolder = (IPublishFolder)children.get(i);
                    if (aFolder != null && quotersList.indexOf(aFolder) < 0) {
                        // 只有子栏目不在列表中时，才需要再查询
                        if (oPreStmt == null) {
                            // The statement is prepared once for the first child that needs it and
                            // reused. Placeholders 3 to 6 stay fixed, and only 1 and 2 are rebound
                            // for each child.
                            oPreStmt = oConn.prepareStatement(SQL_QUOTE_BYFAMILY);
                            oPreStmt.setMaxRows(1); // 只需判断是否存在
                            // QUOTETYPE!
                            oPreStmt.setInt(3, 1);
                            // QUOTEDFOLDERID!!
                            oPreStmt.setInt(4, 0);
                            // FAMILYINDEX!!
                            oPreStmt.setInt(5, 0);
                            // QUOTEDFOLDERTYPE!!
                            oPreStmt.setInt(6, -2);
                        }

                        // EMPLOYERTYPE!!
                        oPreStmt.setInt(1, aFolder.getType());
                        // EMPLOYERID!!
                        oPreStmt.setInt(2, aFolder.getId());

                        // 执行查询，并记录慢查询
                        timer.start();
                        rsData = oPreStmt.executeQuery();
                        timer.stop();
                        if (logger.isDebugEnabled() && timer.getTime() > MAX_USE_TIME) {
                            // 当前慢查询打印以及入参设置
                            logger.debug("execute[" + SQL_QUOTE_BYFAMILY + "] use [" + timer.getTime() + "]ms");
                            logger.debug("parameters:[" + aFolder.getType() + "] [" + aFolder.getId() + "] [" + 1 + "] [0] [0] [" + -2 + "]");
                        }
                        
                        // Each qualifying child is appended, so the result order is: direct
                        // quoters, then the parent, then children.
                        if (rsData.next()) {
                            // 将引用的子栏目添加入列表
                            quotersList.add(aFolder);
                        }
                        // Each result set is closed before the next executeQuery reuses the
                        // statement.
                        rsData.close();
                    }
                }
            }

            // The caller gets an empty list, not null, when nothing quotes a non-root folder. Null
            // is returned only for the root.
            return quotersList;
        } catch (Exception ex) {
            throw new WCMException(1100,
                    "Failed to query and fetch the folders quoting the specified folder!", ex);
        } finally {
            // This cleanup also covers an exception thrown partway through any of the three query
            // phases.
            if (rsData != null) {
                try {
                    rsData.close();
                } catch (Exception ex) {
                    logger.error("Failed to close result!", ex);
                }
            }

            if (oPreStmt != null) {
                try {
                    oPreStmt.close();
                } catch (Exception ex) {
                    logger.error("Failed to close prepared statement!", ex);
                }
            }

            // 返回Connection
            if ( oConn != null) {
                // dbManager is assigned just before the connection is obtained, so a non-null
                // oConn implies a non-null dbManager.
                dbManager.freeConnection(oConn);
            }
        }
    }

}
