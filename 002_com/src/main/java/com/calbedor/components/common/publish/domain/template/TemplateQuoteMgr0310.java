/*
 * Manages template-quote records. It saves TemplateQuote objects as the logged-in user, deletes
 * WCMTEMPLATEQUOTE rows by template or by quoted folder, and finds the folders whose templates
 * quote a given folder's content. Each database method borrows a connection from DBManager, and in
 * finally it closes the statements and returns the connection whatever the outcome; failures are
 * wrapped into WCMException code 1100. The lookup runs one direct-quote query and then single-row
 * family checks on the same connection. It logs SQL text and parameters at debug level only for
 * queries slower than MAX_USE_TIME.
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

public class TemplateQuoteMgr0310 {
	private static final Logger logger = Logger.getLogger(TemplateQuoteMgr0310.class
			.getName());
	/**
	 * Compared with DebugTimer.getTime(), which the log lines report in milliseconds.
	 */
	private static final long MAX_USE_TIME = 400;

	public void save(TemplateQuote _quote) throws WCMException {
		if (_quote == null) {
			throw new WCMException(10,
					"Valid quote required!");
		}// end if-else

		_quote.save(ContextHelper.getLoginUser());
	}// end save

	/**
	 * A null or empty list returns without work, and null elements are skipped. Any exception
	 * fails the whole call with code 1100, and quotes saved before the failure are not undone by
	 * this method.
	 */
	public void save(List _quotes) throws WCMException {
		if ((_quotes == null) || _quotes.isEmpty()) {
			return;
		}// end if-else

		try {
			// The login user is fetched once and used for every quote in the list.
			User currUser = ContextHelper.getLoginUser();
			for (int i = 0; i < _quotes.size(); i++) {
				TemplateQuote aQuote = (TemplateQuote) _quotes.get(i);
				if (aQuote == null) {
					continue;
				}// end if
				aQuote.save(currUser);
			}// end for
		} catch (Exception ex) {
			throw new WCMException(1100,
					"Failed to save the template quotes list!", ex);
		}// end try-catch
	}// end save

	/**
	 * 清除引用模板中的某个引用关系
	 * 
	 * @param _template
	 *            引用的模板
	 * @return int 被修改的记录数
	 */
	int clearQuotesOfTemplate(Template _template) throws WCMException {
		// This package-private overload rejects null with code 1100, while the folder variant uses
		// code 10.
		if (_template == null) {
			throw new WCMException(1100, "Valid template required!");
		}// end if
		return clearQuotesOfTemplate(_template.getId());
	}// end method

	/**
	 * 清除引用模板中的某个引用关系
	 * 
	 * @param _nTemplateId 引用的模板的id
	 * @return int 被修改的记录数
	 */
	int clearQuotesOfTemplate(int _nTemplateId) throws WCMException {
		final String SQL = "DELETE FROM WCMTEMPLATEQUOTE WHERE TEMPLATEID=?";
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		DBManager dbManager = DBManager.getDBManager();
		try {
			oConn = dbManager.getConnection();
			oPreStmt = oConn.prepareStatement(SQL);
			oPreStmt.setInt(1, _nTemplateId);
			// This is the count of deleted rows, 0 when the template has no quotes.
			return oPreStmt.executeUpdate();
		} catch (Exception ex) {
			throw new WCMException(1100, "Failed to clear template quotes record!", ex);
		}finally{
			if(oPreStmt != null){
				try{
					oPreStmt.close();
				}catch(Exception ex){
					logger.error("Failed to close prepared statement", ex);
				}//end try - catch
			}//end if
			if(oConn != null){
				dbManager.freeConnection(oConn);
			}//end if
		}//end try - catch
	}// end method

	/**
	 * 清除引用模板中的某个引用关系
	 * 
	 * @param _folder
	 *            特定引用目录
	 * @return int 被修改的记录数
	 */
	public int clearQuotesOfFolder(IPublishFolder _folder) throws WCMException {
		if (_folder == null) {
			throw new WCMException(10,
					"Valid publish folder required!");
		}// end if-else

		return clearQuotesOfFolder(_folder.getType(), _folder.getId());
	}// end method

	/**
	 * 清除引用模板中的某个引用关系
	 * 
	 * @param _nFolderType
	 *            特定引用目录的类型
	 * @param _nFolderId
	 *            特定引用目录的编号
	 * @return int 被修改的记录数
	 */
	public int clearQuotesOfFolder(int _nFolderType, int _nFolderId)
			throws WCMException {
		final String SQL = "DELETE FROM WCMTEMPLATEQUOTE"
				+ " WHERE QUOTEDFOLDERID=?" 
				+ " AND QUOTEDFOLDERTYPE=?";

		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		DBManager dbManager = DBManager.getDBManager();
		try {
			oConn = dbManager.getConnection();
			oPreStmt = oConn.prepareStatement(SQL);
			// The folder id is bound first and the type second, matching the order of the WHERE
			// clause.
			oPreStmt.setInt(1, _nFolderId);
			oPreStmt.setInt(2, _nFolderType);
			return oPreStmt.executeUpdate();
		} catch (Exception ex) {
			throw new WCMException(1100, "Failed to clear template quotes record!", ex);
		}finally{
			if(oPreStmt != null){
				try{
					oPreStmt.close();
				}catch(Exception ex){
					logger.error("Failed to close prepared statement", ex);
				}//end try - catch
			}//end if
			if(oConn != null){
				dbManager.freeConnection(oConn);
			}//end if
		}//end try - catch
	}// end method

	/**
	 * 获取引用了当前指定目录内容的所有目录【目录页，内容页模板，及其子目录】 改进：有些模板虽然它本身设定为引用1个栏目的内容，但该模板有可能包含了全局的内容模板，所以应该判断下全局下的所有模板
	 */
	public List getFoldersWhoseOutlineQuotesContentsOf(
			IPublishFolder _quotedFolder) throws WCMException {
		if (_quotedFolder == null) {
			throw new WCMException(10, "Quoted folder required!");
		}// end if
		// 根目录不存在引用它的目录
		if (_quotedFolder.isRoot()) {
			// A root folder yields null rather than an empty list, so callers must handle null.
			return null;
		}// end if
		// This holds three placeholders in order: quoted folder id, family index, quoted folder
		// type. SQL_QUOTE_DIRECTLY uses it twice, giving eight parameters: template type, quote
		// type, the first condition's three, then the second condition's three.
		final String QUOTED_FOLDER_CONDITION = "("
				+ "QUOTEDFOLDERID=? AND " 
				+ "FAMILYINDEX=? AND " 
				+ "QUOTEDFOLDERTYPE"
						+ "=?)";

		final String SQL_QUOTE_DIRECTLY = 
				  "SELECT DISTINCT "
				+ "EMPLOYERTYPE, "
				+ "EMPLOYERID"

				+ " FROM " + "V_TEMPLATEEMPLOY employ"
				+ ", " + "WCMTEMPLATEQUOTE" + " quote"

				+ " WHERE "
				+ "quote.TEMPLATEID="
				+ "employ.TEMPLATEID"
				+ " AND " + "employ.TEMPLATETYPE"
						+ "=?"
				+ " AND " + "QUOTETYPE" + "=?"

				+ " AND (" + QUOTED_FOLDER_CONDITION
				+ " OR " + QUOTED_FOLDER_CONDITION + ")";

		// This takes six parameters: employer type, employer id, quote type, then the condition's
		// id, family index and type. Any returned row means that employer uses some template with
		// a matching quote.
		final String SQL_QUOTE_BYFAMILY = 
				  "SELECT 1"
				+ " FROM " + "WCMTEMPLATEEMPLOY employ"
				+ " WHERE " 
				+   "employ.EMPLOYERTYPE" + "=?"
				+ " AND " + "employ.EMPLOYERID" + "=?"
				+ " AND EXISTS("
				+ "SELECT quote.TEMPLATEID" 
				+ " FROM " + "WCMTEMPLATEQUOTE" + " quote"
				+ " WHERE " 
				+     "quote.TEMPLATEID="
				+ "employ.TEMPLATEID"
				+ " AND " + "QUOTETYPE" + "=?"
				+ " AND " + QUOTED_FOLDER_CONDITION
				+ ")";

		DebugTimer timer = new DebugTimer();
		DBManager dbManager = null;
		Connection oConn = null;
		PreparedStatement oPreStmt = null;
		ResultSet rsData = null;
		try {
			// The parent is resolved before a connection is taken, so a missing parent throws
			// without touching the pool.
			int nSiblingIndex = _quotedFolder.getSiblingIndex();
			IPublishFolder parent = _quotedFolder.getParent();
			if (parent == null) {
				throw new Exception("Parent of quoted folder ("
						+ _quotedFolder.getInfo() + ") not found!");
			}//end if
			dbManager = DBManager.getDBManager();
			oConn = dbManager.getConnection();
			oPreStmt = oConn.prepareStatement(SQL_QUOTE_DIRECTLY);
			oPreStmt.setInt(1, 1);
			oPreStmt.setInt(2, 1);
			// The first condition is the quoted folder itself with family index -1. The second is
			// the parent with the folder's sibling index. For example, folder 12 of type 1 at
			// sibling index 3 under parent 5 of type 1 binds (12,-1,1) or (5,3,1).
			oPreStmt.setInt(3, _quotedFolder.getId());
			// 改进，因为内容来自是所有内容.而不是基于当前目录的子目录，所以这里得先筛选出所有满足直接引用条件的栏目,然后再进行匹配，而不是传入父目录的索引
			oPreStmt.setInt(4, -1);
			oPreStmt.setInt(5, _quotedFolder.getType());
			
			oPreStmt.setInt(6, parent.getId());
			oPreStmt.setInt(7, nSiblingIndex);
			oPreStmt.setInt(8, parent.getType());

			timer.start();
			rsData = oPreStmt.executeQuery();
			timer.stop();
			if ((logger.isDebugEnabled()) && (timer.getTime() > MAX_USE_TIME)){
				logger.debug("execute[" + SQL_QUOTE_DIRECTLY + "] use ["+timer.getTime()+"]ms");
				logger.debug("parameters:[1] [1] ["
						+ _quotedFolder.getId() + "] [" 
						+ -1 + "] ["
						+ _quotedFolder.getType() + "] [" 
						+ parent.getId() + "] ["
						+ nSiblingIndex + "]"
						+ "[" + parent.getType() + "]");
			}// end if

			List quotersList = new ArrayList();
			// pick up the direct relations first
			while (rsData.next()) {
				int nFolderType = rsData.getInt(1);
				int nFolderId = rsData.getInt(2);

				// Rows whose element lookup returns null are dropped from the result.
				IPublishFolder aFolder = (IPublishFolder) PublishElementFactory
						.lookupElement(nFolderType, nFolderId);
				if (aFolder != null) {
					quotersList.add(aFolder);
				}// end if
			}// end while
			// The handles are nulled after closing so the finally block does not close them again.
			// This also lets the child loop's null test prepare a fresh statement.
			rsData.close();
			rsData = null;
			oPreStmt.close();
			oPreStmt = null;

			// The parent is checked only if the direct query did not already return it. The family
			// check binds quoted id 0, type 0 and the folder's sibling index, so a single matching
			// row adds the parent.
			if (quotersList.indexOf(parent) < 0) {
				oPreStmt = oConn.prepareStatement(SQL_QUOTE_BYFAMILY);
				// Only existence matters, so at most one row is fetched.
				oPreStmt.setMaxRows(1);
				oPreStmt.setInt(1, parent.getType());
				oPreStmt.setInt(2, parent.getId());
				oPreStmt.setInt(3, 1);
				oPreStmt.setInt(4, 0);
				oPreStmt.setInt(5, 0);
				oPreStmt.setInt(6, nSiblingIndex);
				
				timer.start();
				rsData = oPreStmt.executeQuery();
				timer.stop();
				if ((logger.isDebugEnabled()) && (timer.getTime() > MAX_USE_TIME)){
					logger.debug("execute[" + SQL_QUOTE_BYFAMILY+ "] use ["+timer.getTime()+"]ms");
					logger.debug("parameters:[" 
							+ parent.getType() + "] ["
							+ parent.getId() + "] ["
							+ 1 + "] ["
							+ 0 + "] ["
							+ 0 + "] ["
							+ nSiblingIndex + "]");
				}// end if
				
				if (rsData.next()) {
					quotersList.add(parent);
				}// end if
				rsData.close();
				oPreStmt.close();
				// Nulling the statement forces the child loop to prepare its own, which binds a
				// family index of -2 instead of the sibling index.
				oPreStmt = null;
			}// end if
			IPublishElements children;
			if ((children = _quotedFolder.getChildren()) != null
					&& !children.isEmpty()) {
				// 改进：有些模板虽然它本身设定为引用1个栏目的内容，但该模板有可能包含了全局的内容模板，所以
				// 所以应该判断下全局下的所有模板, 这里-2即标识Java内存对象中的全局目录。
				for (int i = 0; i < children.size(); i++) {
					IPublishFolder aFolder = (IPublishFolder) children.get(i);
					if ((aFolder != null) && quotersList.indexOf(aFolder) < 0) {
						// The statement is prepared lazily, once, for the first child that needs a
						// check. Parameters 3 to 6 stay fixed, and only the employer type and id
						// are rebound for each child.
						if (oPreStmt == null) {
							oPreStmt = oConn.prepareStatement(SQL_QUOTE_BYFAMILY);
							oPreStmt.setMaxRows(1);
							oPreStmt.setInt(3, 1);
							oPreStmt.setInt(4, 0);
							oPreStmt.setInt(5, 0);
							oPreStmt.setInt(6, -2);
						}// end if
						oPreStmt.setInt(1, aFolder.getType());
						oPreStmt.setInt(2, aFolder.getId());

						timer.start();
						rsData = oPreStmt.executeQuery();
						timer.stop();
						if ((logger.isDebugEnabled()) && (timer.getTime() > MAX_USE_TIME)){
							logger.debug("execute[" + SQL_QUOTE_BYFAMILY+ "] use ["+timer.getTime()+"]ms");
							logger.debug("parameters:[" 
									+ aFolder.getType() + "] ["
									+ aFolder.getId() + "] ["
									+ 1 + "] ["
									+ 0 + "] ["
									+ 0 + "] ["
									+ -2 + "]");
						}// end if
						if (rsData.next()) {
							quotersList.add(aFolder);
						}// end if
						rsData.close();
					}// end if
				}// end for
			}//end if
			// The order is direct quoters first, then the parent, then the qualifying children.
			// Duplicate checks use indexOf, so they depend on the folders' equals.
			return quotersList;
		} catch (Exception ex) {
			throw new WCMException(1100,
					"Failed to query and fetch the folders quoting the specified folder!", ex);
		} finally {
			if (rsData != null) {
				try {
					rsData.close();
				} catch (Exception ex0) {
					logger.error("Failed to close result!", ex0);
				}// end try - catch
			}// end if
			if (oPreStmt != null) {
				try {
					oPreStmt.close();
				} catch (Exception ex0) {
					logger.error("Failed to close prepared statement!", ex0);
				}// end try - catch
			}// end if
			// The connection is freed on success and on every exception path.
			if (oConn != null) {
				dbManager.freeConnection(oConn);
			}// end if
		}// end try - catch
	}// end method
}// end class
