/*
 * Keeps the stored file of file-type documents (type 40) in line with their DOCFILENAME property.
 * Deleting such a document deletes its file. When a modification changes DOCFILENAME to a name
 * beginning with "U0", the old file is removed unless a WCMDOCBAK row for the same document still
 * names it. The upload is then copied to a freshly generated name, DOCFILENAME is set to that
 * name, the document is updated, and the upload is deleted. Documents of other types, and other
 * objects, are ignored.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;

/**
 * <p>
 * Title: 监听文档对象及改变
 * </p>
 * <p>
 * Description: 监听文档对象及改变
 * </p>
 * 
 */
public class DocumentLCListenerForExternalFile implements
		IObjectLCListenerOnDel, IObjectLCListenerOnModify {	
	//产生文件路径的对象
	private FilesMan	m_filesman	= FilesMan.getFilesMan();		
	
    /**
     * 将指定文件复制为文档的新文件并更新文档
     * 
     * @param oObj
     *            BaseObj
     * @param filepath
     *            String
     */
    private void setDocFile(BaseObj oObj, String filepath) throws WCMException {
        // The target name is produced by the file manager with the "P0" prefix and the source
        // file's extension, and serves as the copy destination.
        String relativePath = m_filesman.getNextFileName("P0", CMyFile
                .extractFileExt(filepath), null, true);
        User loginUser = ContextHelper.getLoginUser();
        Document oDocument = (Document) oObj;
        try {
        	CMyFile.copyFile(filepath, relativePath);
        	// The edit check for the login user runs before DOCFILENAME is changed and the
        	// document is updated as that user.
        	oDocument.canEdit(loginUser);
            
            oObj.setProperty("DOCFILENAME", CMyFile
                    .extractFileName(relativePath));
            oDocument.update(loginUser);
        } catch (CMyException e) {
            // Only CMyException from the file and document calls is wrapped here, as code 1100; a
            // WCMException passes through unchanged.
            throw new WCMException(1100, I18NMessage.get(DocumentLCListenerForExternalFile.class,"DocumentLCListenerForExternalFile.label1","处理文件失败!"), e);
        } finally {
            // 清除上传的中间文件
            if (CMyFile.extractFileName(filepath).indexOf("U0") == 0) {
                // This runs in finally, so an upload whose file name starts with "U0" is deleted
                // whether or not the copy and update succeeded; other source files are kept.
                CMyFile.deleteFile(filepath);
            }
        }
    }

	/**
	 * 当文档对象被删除时将被调用
	 * 
	 * @param oObj
	 *            BaseObj
	 */
	public void notifyOnDelObj(BaseObj oObj, int nEventType)
	        throws WCMException {
	    if (!this.isListening(oObj))
	        return;
	    // 删除DocFile
	    String docFile = getDocFile(oObj);
	    // getDocFile returns an empty string when DOCFILENAME is blank, and the existence check
	    // guards the delete.
	    if (CMyFile.fileExists(docFile)) {
	        CMyFile.deleteFile(docFile);
	    }
    }

    public void notifyOnModifyObj(BaseObj oObj, int nEventType) throws WCMException {
		if (!this.isListening(oObj))
			return;
		if (!oObj.isChangeProperty("DOCFILENAME"))
			return;
		String docFile = getDocFile(oObj);		
		// Only new names that start with "U0" are acted on; any other new file name is left as it
		// is.
		String files = oObj.getNewPropertyAsString("DOCFILENAME");
		// 新文件名不是上传的中间文件(U0开头)时不处理
		if (files.indexOf("U0") != 0)
		    return;
		// 根据 id 查询 DOCBAK 中有无文件名为 docFile 的行，没有则删除原路径下的文件docFile
		if (CMyFile.fileExists(docFile) && this.unUsedByDocBak(oObj.getId(), docFile)) {
		    // The old file is deleted only when it exists and no backup row of this document
		    // refers to it by name, so backups keep their files.
		    CMyFile.deleteFile(docFile);
		}
		
		// The upload's directory comes from the file manager and is joined with the name to form
		// the full source path for setDocFile.
		String path = m_filesman.mapFilePath(files, 0); 
		setDocFile(oObj, path + files);
	}
	
	/** 
	 * 判断文件是否没有被文档备份使用
	 * @param docId
	 * @param docFile
	 * @throws WCMException
	 */
	private boolean unUsedByDocBak(int docId, String docFile) throws WCMException
	{
	    // Single quotes in the file name are doubled so the name can sit inside the SQL string
	    // literal; only the name part of the path is compared, and a count of 0 means no backup
	    // uses it.
	    String sql = "SELECT COUNT(DocId) FROM WCMDOCBAK WHERE DocId="+docId+" AND DocFileName='"+CMyFile.extractFileName(docFile).replace("'", "''")+"'";
	    int count = DBManager.getDBManager().sqlExecuteIntQuery(sql);
	    return count == 0;
	}
	
	/** 
	 * 取得DocFile 
	 * @param oObj
	 * @return
	 * @throws WCMException
	 */
	private String getDocFile(BaseObj oObj) throws WCMException
	{
	    String docFileName = oObj.getPropertyAsString("DOCFILENAME");
	    if(docFileName==null || docFileName.trim().length()==0)
	        return "";
		// The stored name is mapped to its directory and joined to it, giving the full path used
		// for the existence check and the delete.
		String path = m_filesman.mapFilePath(docFileName, 0);
		return path + docFileName;
	}
	
	private boolean isListening(BaseObj oObj) {
		if (oObj == null || !(oObj instanceof Document))
			return false;
		// Only Document objects of type 40 are handled; null or any other object is ignored
		// without logging.
		return ((Document) oObj).getType() == 40;
	}
}
