package com.calbedor.components.common.publish.persistent.taskdispatch;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

import java.util.Hashtable;

public class PublishErrorLog extends CMSObj {

	public static final int OBJ_TYPE = 826020995;
	
	public static final String DB_TABLE_NAME = "WCMPUBLISHERRORLOG";
	
	public static final String DB_ID_NAME = "PUBLISHERRORLOGID";
	
	public PublishErrorLog() {
		super();
	}

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}
	
	public int getPublishTaskId(){
		return this.getPropertyAsInt("PUBLISHTASKID", 0);
	}
	
	/**
	 * Stores the id as given; no check is made that such a task exists.
	 */
	public boolean setPublishTask(int nPageTaskId) throws WCMException{
		return this.setProperty("PUBLISHTASKID", nPageTaskId);
	}
	
	public boolean setPublishTask(PublishTask oPublishTask) throws WCMException{
		// Refuses a null or unsaved task, so a task id is never recorded for an object without a
		// valid instance.
		if(null == oPublishTask || !oPublishTask.isValidInstance())
			throw new WCMException(10,
					"PublishTask must be valid instance!");
		
		return setPublishTask(oPublishTask.getId());
	}
	
	public int getFolderType(){
		return this.getPropertyAsInt("FOLDERTYPE", 0);
	}
	
	public int getFolderId(){
		return this.getPropertyAsInt("FOLDERID", 0);
	}
	
	public boolean setFolder(int nFolderType, int nFolderId) throws WCMException{
		return this.setProperty("FOLDERTYPE", nFolderType) && this.setProperty("FOLDERID", nFolderId);
	}
	
	public boolean setFolder(IPublishFolder ipf) throws WCMException{
		CMSObj oFolder = null;
		if(null != ipf)
			oFolder = ipf.getSubstance();
			
		// A null folder or one with no substance is stored as type 0, id 0; otherwise the
		// substance's own WCM type and id are used, not the folder interface's type.
		return (oFolder == null) ? setFolder(0, 0) : setFolder(oFolder
				.getWCMType(), oFolder.getId());
	}
	
	public int getContentType(){
		return this.getPropertyAsInt("CONTENTTYPE", 0);
	}
	
	public int getContentId(){
		return this.getPropertyAsInt("CONTENTID", 0);
	}
	
	public boolean setContent(int nContentType, int nContentId) throws WCMException{
		return this.setProperty("CONTENTTYPE", nContentType) && this.setProperty("CONTENTID", nContentId);
	}
	
	public boolean setContent(IPublishContent ipc) throws WCMException{
		CMSObj oDoc = null;
		if(null != ipc)
			oDoc = ipc.getSubstance();
			
		// Same fallback as setFolder: no content or no substance gives type 0, id 0.
		return (oDoc == null) ? setContent(0, 0) : setContent(oDoc
				.getWCMType(), oDoc.getId());
	}
	
	public int getResult(){
		return this.getPropertyAsInt("EXERESULT", 0);
	}
		
	public boolean setResult(int nResult) throws WCMException{
		return this.setProperty("EXERESULT", nResult);
	}
	
	/**
	 * @return the desc
	 */
	public String getDesc() {
		// Description is kept in the PAGETASKDESC column.
		return this.getPropertyAsString("PAGETASKDESC");
	}

	/**
	 * @param sDesc the desc to set
	 * @throws WCMException 
	 */
	public boolean setDesc(String sDesc) throws WCMException {
		return this.setProperty("PAGETASKDESC", sDesc);
	}
	
	/**
	 * @return
	 */
	public String getErrorDetail(){
		return this.getPropertyAsString("ERRORDETAIL");
	}
	
	/**
	 * @param errorContent
	 * @return
	 * @throws WCMException 
	 */
	public boolean setErrorDetail(String errorContent) throws WCMException{
		
		// Details longer than 2000 characters are cut to the first 2000; null is passed through
		// unchanged.
		if(errorContent != null && errorContent.length() > 2000)
			errorContent = errorContent.substring(0, 2000);
		return this.setProperty("ERRORDETAIL", errorContent);
	}

	public boolean isValid() throws WCMException {
		
		if(isAddMode()) {
			// Content fields are not required here because insert fills them with 0 when absent.
			if(this.getAllProperty().get("PUBLISHTASKID")==null)
				throw new WCMException(1106,"Property of PublishTaskId required!");
			
			if(this.getAllProperty().get("FOLDERTYPE")==null)
				throw new WCMException(1106,"Property of FolderTypeConfig required!");
			
			if(this.getAllProperty().get("FOLDERID")==null)
				throw new WCMException(1106,"Property of FolderId required!");
			
			if(this.getAllProperty().get("EXERESULT")==null)
				throw new WCMException(1106,"Property of Result required!");
		}else{
			if(!isModified()){
				throw new WCMException(1107,I18NMessage.get(PublishErrorLog.class,"PublishErrorLog.label1","对象属性没有更改"));
			}
		}
		
		return true;
	}

	/**   
	 * @param loginUser
	 * @throws WCMException
	 */
	public void insert(User loginUser) throws WCMException {
		// Does nothing for objects already saved or holding no properties.
		if (!isAddMode() || getAllProperty() == null)
			return;
		
		Hashtable propertyTable = this.getAllProperty();
		// If either content field is missing, both are reset to 0 so the pair stays consistent.
		if(propertyTable.get("CONTENTTYPE")==null || propertyTable.get("CONTENTID")==null)
			this.setContent(null);
		
		// Creator and creation time default to the inserting user and now, but only when not
		// already set.
		if(propertyTable.get("CRUSER")==null)
			this.setCrUser(loginUser);
		
		if(propertyTable.get("CRTIME")==null)
			this.setCrTime();
		
		super.insert(loginUser);
	}
	
	/**
	 * @param nId
	 * @return
	 * @throws WCMException
	 */
	public static final PublishErrorLog findById(int nId) throws WCMException {
		if (nId <= 0){
			return null;
		}
		
		return (PublishErrorLog) BaseObj.findById(PublishErrorLog.class, nId);
	}
	
	/**
	 * @return
	 * @throws WCMException
	 */
	public static final PublishErrorLog createNewInstance()
			throws WCMException {
		return (PublishErrorLog) BaseObj
				.createNewInstance(PublishErrorLog.class);
	}
	
	public static final PublishErrorLog findByKey(Object oKey)
			throws WCMException {
		return (PublishErrorLog) BaseObj.findByKey(PublishErrorLog.class, oKey);
	}
}
