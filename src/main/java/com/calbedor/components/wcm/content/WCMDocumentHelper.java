package com.calbedor.components.wcm.content;

import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

/**
 * 文档的辅助操作：记录文档是否带有图片附件（ATTACHPIC）。
 * <p>
 * 附件在文档保存之后才处理，所以直接更新WCMDOCUMENT（及带有该字段时的WCMCHNLDOC）
 * 中的ATTACHPIC，不经过文档对象的保存（不再触发文档的保存事件）。
 * </p>
 */
public class WCMDocumentHelper {
	private static Logger s_logger = Logger.getLogger(WCMDocumentHelper.class);

	/**
	 * 设置文档是否带有图片附件
	 * 
	 * @param _document 文档
	 * @param _bAttachPic true时为附件中有图片（Document.DOCPIC_IN_APPENDIX），否则为没有图片
	 */
	public static void setAttachPicOfDocument(Document _document,
			boolean _bAttachPic) throws WCMException {
		if (_document == null)
			return;
		int nAttachPic = _bAttachPic ? Document.DOCPIC_IN_APPENDIX
				: Document.DOCPIC_NONE;
		setAttachPicOfDocument(_document.getId(), nAttachPic);
		// 内存中的对象与数据库保持一致（不标记为修改）
		_document.getAllProperty().put("ATTACHPIC", new Integer(nAttachPic));
	}

	/**
	 * 设置文档的图片附件标志
	 * 
	 * @param _nDocId 文档Id
	 * @param _nAttachPic 标志值（Document.DOCPIC_*）
	 */
	public static void setAttachPicOfDocument(int _nDocId, int _nAttachPic)
			throws WCMException {
		if (_nDocId <= 0)
			return;
		DBManager dbMan = DBManager.getDBManager();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = dbMan.getConnection();
			stmt = conn.prepareStatement("update WCMDOCUMENT set ATTACHPIC=? where DOCID=?");
			stmt.setInt(1, _nAttachPic);
			stmt.setInt(2, _nDocId);
			stmt.executeUpdate();
			if (dbMan.getFieldInfo("WCMCHNLDOC", "ATTACHPIC") != null) {
				stmt.close();
				stmt = conn.prepareStatement("update WCMCHNLDOC set ATTACHPIC=? where DOCID=?");
				stmt.setInt(1, _nAttachPic);
				stmt.setInt(2, _nDocId);
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(WCMDocumentHelper.class,
					"WCMDocumentHelper.label1", "设置文档的图片附件标志失败![DocId=")
					+ _nDocId + "]", e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					s_logger.error("Failed to close prepared statement", e);
				}
			}
			if (conn != null) {
				dbMan.freeConnection(conn);
			}
		}
	}
}
