/*
 * Adapts an InfoViewData record to the publishing framework's content model, so infoview data can
 * be published as content within a channel folder. The record must be set through loadById,
 * makeFrom or setSubstance before the other methods run, since they read it. getModal works out
 * and caches the modal value from a property, the WCMCHNLDOC table or the folder relation, with
 * getFolder supplying the folder lazily. Most status and save callbacks do nothing or return fixed
 * values.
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
	
	public int getBodyType(){
		return InfoViewData.OBJ_TYPE;
	}
	
	private InfoViewData m_oInfoViewData = null;
	
	/**
	 * Cached modal value. 0 means not yet resolved, and it is recomputed on each call while it
	 * stays 0.
	 */
	private int m_nModal = 0;
	
	/**
	 * Returns 1 for an unsaved record (id 0). Otherwise it uses the MODAL channel-document
	 * property as an absolute value, so "-2" gives 2, and falls back to loadPropertiesInChnlDoc
	 * when the property is absent. A property of "0" leaves the value unresolved.
	 */
	@Override
	public int getModal() throws WCMException {
		if(m_oInfoViewData.getId() == 0) 
			m_nModal = 1;
		
		if(m_nModal == 0) {
		 	String sModal = m_oInfoViewData.getChnlDocProperty("MODAL");
		 	if (sModal != null)
		 		m_nModal = Math.abs(Integer.parseInt(sModal));
		 	else
		 	{
		 		// The lock and re-check keep concurrent callers from querying again once another
		 		// caller has stored a value.
		 		synchronized( this )
		 		{
		 			if( m_nModal <= 0 )
		 				loadPropertiesInChnlDoc();
		 		}
		 	}
		}
		return m_nModal;
	}

	private void loadPropertiesInChnlDoc() throws WCMException
	{
		// No folder, or a folder that is the record's own channel, gives 1. Any other folder is
		// looked up in WCMCHNLDOC by document and channel id, and a missing row gives 2.
		if(getFolder() != null){
			if( getFolder().getId() == m_oInfoViewData.getChannelId() )
				m_nModal = 1;
			else
			{
				DBManager manager = null;
				Connection conn = null;
				PreparedStatement ps = null;
				ResultSet rs = null;
				try
				{
					manager = DBManager.getDBManager();
					conn = manager.getConnection();

					String sql = "SELECT MODAL FROM WCMCHNLDOC WHERE DOCID=? AND CHNLID=?";
					ps = conn.prepareStatement(sql);
					ps.setInt(1, m_oInfoViewData.getId());
					ps.setInt(2, getFolder().getId());
					ps.setMaxRows(1);
					rs = ps.executeQuery();

					if( rs != null  && rs.next() )
					{
						m_nModal = Math.abs( rs.getInt( 1 ));
					}
					else
						m_nModal = 2;
				}
				catch (Exception e)
				{
					// Database errors are rethrown as WCMException code 1100 with the cause
					// attached. The finally block still closes the result set and statement and
					// returns the connection.
					throw new WCMException( 1100, "Failed to load the doucment properties from database table WCMChnlDoc!",e);
				}
				finally
				{
					if( rs != null )
					try{
						rs.close();
					}catch( Exception ignore ){}
					if( ps != null )
					try{
						ps.close();
					}catch( Exception ignore ){}
					if( conn != null && manager != null )
						manager.freeConnection( conn );
				}
			}
		}else{
			m_nModal = 1;
		}
	}

	@Override
	public IPublishFolder getOriginalHome() throws WCMException {
		Channel channel = m_oInfoViewData.getDocChannel();
		if (channel == null)
			return null;
		return new PublishFolderChannelImpl(channel);
	}

	/**
	 * No related resources, never published in home and never savable; the status and time setters
	 * below do nothing.
	 */
	@Override
	public Iterator getRelatedResources() throws WCMException {
		return null;
	}

	@Override
	public boolean isPublishedInHome() throws Exception {
		return false;
	}
	
	@Override
	public void setPublishStatus(int status) throws WCMException {
	}

	@Override
	public void setPublishTime(CMyDateTime time) throws WCMException {
	}

	@Override
	public void setPublishTimeAndURL(CMyDateTime publishTime,String docURL) throws WCMException {
	}

	@Override
	public boolean isCanDoSave(User user) throws WCMException {
		return false;
	}

	@Override
	public void validateCanDoPreview() throws WCMException {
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
	public boolean loadById(int id) throws WCMException {
		m_oInfoViewData = InfoViewData.findById(id);
		return m_oInfoViewData != null;
	}

	@Override
	public void makeFrom(CMSObj substance) {
		setSubstance(substance);
	}

	/**
	 * Casts without a check, so a CMSObj that is not an InfoViewData throws ClassCastException.
	 */
	@Override
	public void setSubstance(CMSObj substance) {
		m_oInfoViewData = (InfoViewData)substance;
	}

	/**
	 * Builds the folder from the record's channel on first use and caches it. If the factory
	 * throws, the trace is printed and null is returned, so the next call tries again.
	 */
	@Override
	public IPublishFolder getFolder(){
		if (m_folder == null)
		{
			try {
				m_folder = (IPublishFolder) PublishElementFactory.makeElementFrom(m_oInfoViewData.getChannel());
			} catch (WCMException e) {
				e.printStackTrace();
			}
		}
		return m_folder;
	}

}
