package com.calbedor.wcm.photo.impl;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.wcm.photo.IImageLibService;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

/**
 * 图库服务的实现：文档引用图库图片的记录存放在WCMIMAGEQUOTE（DOCID, PHOTODOCID）中。
 */
public class ImageLibService implements IImageLibService {
	private static Logger s_logger = Logger.getLogger(ImageLibService.class);

	private static final String SQL_DELETE = "delete from WCMIMAGEQUOTE where DOCID=?";

	private static final String SQL_INSERT = "insert into WCMIMAGEQUOTE (DOCID, PHOTODOCID) values (?, ?)";

	/**
	 * The ids are split on commas, and the resulting list replaces the document's existing quote
	 * rows as a whole.
	 */
	public void quoteImages(int _nDocId, String _sPhotoDocIds)
			throws WCMException {
		int[] arPhotoIds = CMyString.splitToInt(_sPhotoDocIds, ",");
		execute(_nDocId, arPhotoIds);
	}

	public void clearQuotedImages(int _nDocId) throws WCMException {
		// A null list makes execute run only the delete, which clears every quote row of the
		// document.
		execute(_nDocId, null);
	}

	/**
	 * 删除文档原有的引用记录，再写入新的引用（重复的图片只记一次）
	 */
	private void execute(int _nDocId, int[] _arPhotoIds) throws WCMException {
		// A document id of 0 or less is ignored and the table is not touched.
		if (_nDocId <= 0)
			return;
		DBManager dbMan = DBManager.getDBManager();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = dbMan.getConnection();
			// The delete always runs first, so each call replaces the previous quote set instead
			// of adding to it.
			stmt = conn.prepareStatement(SQL_DELETE);
			stmt.setInt(1, _nDocId);
			stmt.executeUpdate();
			if (_arPhotoIds != null && _arPhotoIds.length > 0) {
				// The delete statement is closed before the variable is reused, so finally only
				// has to close the insert statement.
				stmt.close();
				stmt = conn.prepareStatement(SQL_INSERT);
				// This set holds the ids already inserted. For "5,5,0,7", rows are written for 5
				// and 7 only.
				java.util.Set setDone = new java.util.HashSet();
				for (int i = 0; i < _arPhotoIds.length; i++) {
					if (_arPhotoIds[i] <= 0
							|| !setDone.add(new Integer(_arPhotoIds[i])))
						continue;
					stmt.setInt(1, _nDocId);
					stmt.setInt(2, _arPhotoIds[i]);
					stmt.executeUpdate();
				}
			}
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(ImageLibService.class,
					"ImageLibService.label1", "记录文档引用的图片失败![DocId=")
					+ _nDocId + "]", e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					s_logger.error("Failed to close prepared statement", e);
				}
			}
			if (conn != null)
				dbMan.freeConnection(conn);
		}
	}
}
