/*
 * Wraps an InfoViewData record as a publishable content element of type 3013, so the publishing
 * framework can place it in a channel folder. getModal works out the record's mode once and caches
 * it. Id 0 or no folder gives 1; otherwise a MODAL channel/document property is used first. After
 * that, a folder that is the record's own channel gives 1, and in all other cases a WCMCHNLDOC row
 * supplies the value, defaulting to 2. The substance must be set through loadById, makeFrom or
 * setSubstance before the other methods run, since they dereference it. Publish-status setters do
 * nothing and isCanDoSave always returns false.
 */
package com.calbedor.components.infoview.publish.tagparser;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishContentImplBase;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.infoview.persistent.InfoViewData;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.publish.element.PublishFolderChannelImpl;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;

public class PublishContentInfoViewDataImpl extends PublishContentImplBase {
    private InfoViewData m_oInfoViewData = null;
    /**
     * Zero means not yet resolved; resolved values are stored as absolute values.
     */
    private int m_nModal = 0;
	@Override
	public int getBodyType() {
		return 3013;
	}

	@Override
	public int getModal() throws WCMException {
		// A record with id 0 always gets 1, without reading properties or the database.
		if (m_oInfoViewData.getId() == 0) {
			m_nModal = 1;
		}
		if (m_nModal == 0) {//认为没有取过值
			// 先看频道和文档的动态属性
			String value = this.m_oInfoViewData.getChnlDocProperty("MODAL");
			if (value != null) {
				// Negative values are flipped, so "-2" gives 2. A non-numeric value throws
				// NumberFormatException out of getModal. A value of "0" leaves the cache at 0, so
				// it is read again on the next call.
				m_nModal = Math.abs(Integer.parseInt(value));
			} else {			
				// The lock plus the re-check means only one thread runs the query while the cache
				// is unset; the property read above runs without the lock.
				synchronized (this) {
					if (m_nModal <= 0) {						
						loadPropertiesInChnlDoc();
					}
				}
			}			
		}
		return m_nModal;
	}

	private void loadPropertiesInChnlDoc() throws WCMException {
		if (this.getFolder() != null) { //IPublishFolder
			int nFolderId = this.getFolder().getId();
			if (nFolderId == this.m_oInfoViewData.getChannelId()) { // 根栏目
				this.m_nModal = 1;
				return;
			}
			String SQL = "SELECT MODAL FROM WCMCHNLDOC WHERE DOCID=? AND CHNLID=?";
			DBManager dbManager = null;
			Connection oConn = null;
			PreparedStatement oPreStmt = null;
			ResultSet rsData = null;

			try {
				dbManager = DBManager.getDBManager();
				oConn = dbManager.getConnection();
				oPreStmt = oConn.prepareStatement(SQL);
				oPreStmt.setInt(1, this.m_oInfoViewData.getId());
				oPreStmt.setInt(2, this.getFolder().getId());
				oPreStmt.setMaxRows(1);
				rsData = oPreStmt.executeQuery();
				if (rsData != null && rsData.next()) {
					this.m_nModal = Math.abs(rsData.getInt(1));
				} else {
					// A folder with no link row for this record gets 2.
					this.m_nModal = 2;
				}
			} catch (Exception ex) {
				// 明确说明出现的问题
				throw new WCMException(1100,"Failed to load the doucment properties from database table WCMChnlDoc!", ex);
			} finally {
				if (rsData != null) {
					try {
						rsData.close();
					} catch (Exception ex) {
					}
				}
				if (oPreStmt != null) {
					try {
						oPreStmt.close();
					} catch (Exception ex) {
					}
				}
				// The connection is handed back through freeConnection instead of being closed.
				if (oConn != null && dbManager != null) {
					dbManager.freeConnection(oConn);
				}
			}
		} else {// 如果没有栏目，认为是主表记录
			this.m_nModal = 1;
		}
	}

	@Override
	public IPublishFolder getOriginalHome() throws WCMException {
		Channel channel = m_oInfoViewData.getDocChannel();
		if (channel == null) {
			return null;
		}
		return new PublishFolderChannelImpl(channel);
	}

	@Override
	public Iterator getRelatedResources() throws WCMException {
		return null;
	}

	@Override
	public boolean isPublishedInHome() throws Exception {
		return false;
	}

	@Override
	public void setPublishStatus(int _nStatus) throws WCMException {
	}

	@Override
	public void setPublishTime(CMyDateTime _dtTime) throws WCMException {
	}

	@Override
	public void setPublishTimeAndURL(CMyDateTime _time, String url)
			throws WCMException {
	}

	@Override
	public boolean isCanDoSave(User _loginUser) throws WCMException {
		return false;
	}

	@Override
	public void validateCanDoPreview() throws WCMException {
		return;
	}

	@Override
	public CMSObj getSubstance() {
		return m_oInfoViewData;
	}

	@Override
	public int getType() {
		return getBodyType();
	}

	@Override
	public boolean loadById(int _nId) throws WCMException {
		m_oInfoViewData = InfoViewData.findById( _nId );
		// Returns false when no record has that id, leaving the substance null.
		return m_oInfoViewData != null;
	}

	@Override
	public void makeFrom(CMSObj _cmsObj) throws WCMException {
		setSubstance(_cmsObj);
	}

	@Override
	public void setSubstance(CMSObj _cmsObj) {
		// The cast means a CMSObj that is not an InfoViewData fails here with a
		// ClassCastException.
		this.m_oInfoViewData = (InfoViewData)_cmsObj;
	}
	
	@Override
	public IPublishFolder getFolder() {
		// Built lazily from the record's channel and cached. If the factory throws, null is
		// returned and the build is tried again on the next call.
		if (this.m_folder == null) {
			try {
				this.m_folder = (IPublishFolder) PublishElementFactory
						.makeElementFrom(m_oInfoViewData.getChannel());
			} catch (WCMException e) {
				e.printStackTrace();
			}
		}
		return this.m_folder;
	}
}
