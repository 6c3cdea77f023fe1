/*
 * Maintains the link between documents and attachment records, where each Appendix carries a
 * document id, a flag and a set of version bits telling which document versions use it. Saving a
 * list works in two passes: the document's attachments missing from the list are detached first,
 * then each listed one is inserted by addAppendix or updated by editAppendix according to its add
 * mode. Detaching clears the bit of the document's current version and deletes the record once no
 * bit remains. Queries by document load rows by AppDocId ordered by APPSERN, then drop those the
 * current version does not use. copyAppendixes clones one version's attachments to another
 * document and can also rewrite the XML content's attachment fields.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.infoview.db.InfoviewXMLDataUpdator;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <b>概述：</b>
 * 该类是附件管理器实现类。用于处理文档附件的保存、查询、复制和删除等操作；
 * 
 */
public class AppendixMgr{
	private static Logger s_oLogger = Logger.getLogger(AppendixMgr.class.getName());
	
	/**	    
	 * 保存文档与附件之间的关系记录
	 * 	        
	 * @param oDocument 
	 *                 文档对象
	 * @param oAppendixes 
	 *                 附件集合
	 */
	public void saveAppendixes(Document oDocument, List oAppendixes) throws WCMException {
		int i;
		// A null list returns before the document is checked, so a null document with a null list
		// raises no error.
		if (oAppendixes == null)
			return;
		if (oDocument == null){
			throw new WCMException(10,
	                 I18NMessage.get(AppendixMgr.class, "AppendixMgr.label1","\u6587\u6863\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u5904\u7406\u9644\u4ef6\uff01"));
		}
		Appendixes oUnusedAppendixes = getUnusedAppendixes(oDocument, oAppendixes);		
		// An empty list passed in yields every attachment of the current version except flag 30
		// here, so all of them are detached.
		for(i=0; i < oUnusedAppendixes.size(); i++) {
			Appendix oAppendix = (Appendix)oUnusedAppendixes.getAt(i) ;
		    deleteAppendixFromDocument(oDocument, oAppendix);
		}

		// Runs after the detach pass, so an attachment is never detached after being saved. A null
		// entry makes saveAppendix throw code 20.
		for(i=0; i < oAppendixes.size(); i++) {
			Appendix oAppendix = (Appendix)oAppendixes.get(i) ;
		    saveAppendix(oDocument, oAppendix);
		}
	}
	    
	/**
	 * 保存文档与指定标志的附件之间的关系记录：只删除该标志（-1为除30以外的全部）下不在列表中的附件，
	 * 列表中新增的附件以该标志保存
	 * 
	 * @param oDocument 文档对象
	 * @param oAppendixes 附件集合
	 * @param nAppendixFlag 附件标志
	 */
	public void saveAppendixes(Document oDocument, List oAppendixes, int nAppendixFlag) throws WCMException {
		if (oAppendixes == null)
			return;
		if (oDocument == null){
			throw new WCMException(10,
	                 I18NMessage.get(AppendixMgr.class, "AppendixMgr.label1","\u6587\u6863\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u5904\u7406\u9644\u4ef6\uff01"));
		}
		// Only attachments with the given flag can be detached here, so attachments under other
		// flags survive even when absent from the list.
		Appendixes oUnusedAppendixes = getUnusedAppendixes(oDocument, oAppendixes, nAppendixFlag);
		for (int i = 0; i < oUnusedAppendixes.size(); i++) {
			deleteAppendixFromDocument(oDocument, (Appendix) oUnusedAppendixes.getAt(i));
		}
		for (int i = 0; i < oAppendixes.size(); i++) {
			// The flag is applied only to new attachments; existing ones keep their stored flag,
			// as saveAppendix with a flag shows.
			saveAppendix(oDocument, (Appendix) oAppendixes.get(i), nAppendixFlag);
		}
	}

	/**
	 * 保存文档与附件之间的关系记录，新增的附件以指定标志保存，已有附件保留原标志
	 * 
	 * @param oDocument 文档对象
	 * @param oAppendix 附件
	 * @param nAppendixFlag 新增附件的标志
	 */
	public void saveAppendix(Document oDocument, Appendix oAppendix, int nAppendixFlag) throws WCMException {
		if (oAppendix == null)
			throw new WCMException(20,
					I18NMessage.get(AppendixMgr.class, "AppendixMgr.label2","\u9644\u4ef6\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u4fdd\u5b58\uff01"));
		// Only add-mode attachments take the flag before insertion; the edit path leaves the flag
		// untouched.
		if (oAppendix.isAddMode()) {
			oAppendix.setFlag(nAppendixFlag);
			addAppendix(oDocument, oAppendix);
		} else {
			editAppendix(oDocument, oAppendix);
		}
	}

	/**
	 * 按逗号分隔的附件ID序列取附件，按APPSERN排序；序列为空时返回空集合
	 * 
	 * @param sAppendixIds 附件ID序列
	 */
	public Appendixes getAppendixesByIds(String sAppendixIds) throws WCMException {
		// An empty or missing id string yields an empty collection without querying.
		if (CMyString.isEmpty(sAppendixIds)) {
			return Appendixes.createNewInstance(ContextHelper.getLoginUser());
		}
		WCMFilter oFilter = new WCMFilter();
		// Each comma-separated part becomes one bound placeholder. For example, "3, 7" gives the
		// condition APPENDIXID in (?,?) with the trimmed values "3" and "7", and the substring
		// drops the trailing comma.
		String[] arIds = sAppendixIds.split(",");
		StringBuilder sbWhere = new StringBuilder();
		for (int i = 0; i < arIds.length; i++) {
			sbWhere.append("?,");
			oFilter.addSearchValues(arIds[i].trim());
		}
		oFilter.setWhere("APPENDIXID in (" + sbWhere.substring(0, sbWhere.length() - 1) + ")");
		oFilter.setOrder("APPSERN asc");
		return Appendixes.openWCMObjs(ContextHelper.getLoginUser(), oFilter);
	}

	/**
	 * 找出指定标志（-1为除30以外的全部）下不在列表中的附件
	 */
	private Appendixes getUnusedAppendixes(Document oDocument, List oAppendixes, int nAppendixFlag) throws WCMException {
		// Flag -1 means every flag but 30, which the two-argument overload covers.
		if (nAppendixFlag == -1)
			return getUnusedAppendixes(oDocument, oAppendixes);
		// With an empty list, every attachment the current version uses under this flag counts as
		// unused.
		if (oAppendixes.size() == 0)
			return getAppendixes(oDocument, nAppendixFlag);
		// Seeding with "0" keeps the NOT IN list non-empty. For example, ids 5 and 9 give "0,5,9",
		// and null entries are skipped.
		StringBuffer sbIds = new StringBuffer("0");
		for (int i = 0; i < oAppendixes.size(); i++) {
			Appendix oAppendix = (Appendix) oAppendixes.get(i);
			if (oAppendix != null)
				sbIds.append(",").append(oAppendix.getId());
		}
		// Only the flag and document id are bound; the ids are joined from integer getId values.
		// This lookup does not filter by version.
		WCMFilter oFilter = new WCMFilter("", "AppFlag=? and APPENDIXID not in (" + sbIds + ") AND APPDOCID=?", "", "");
		oFilter.addSearchValues(nAppendixFlag);
		oFilter.addSearchValues(oDocument.getId());
		return getAppendixes(oFilter);
	}

	/**	    
	 * 保存文档与附件之间的关系记录
	 * 	        
	 * @param oDocument 
	 *                 文档对象
	 * @param oAppendix
	 *                 附件
	 */
	void saveAppendix(Document oDocument, Appendix oAppendix) throws WCMException {
		/* 如果附件为空，则抛出异常 */
		if (oAppendix == null)
			throw new WCMException(20,
					I18NMessage.get(AppendixMgr.class, "AppendixMgr.label2","\u9644\u4ef6\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u4fdd\u5b58\uff01"));

		// Unlike the flagged overload, a new attachment is inserted with whatever flag it already
		// has.
		if (oAppendix.isAddMode())
			addAppendix(oDocument, oAppendix);
		else
			editAppendix(oDocument, oAppendix);
	}
    
    /**
     * 新增文档附件
     * 
     * @param oDocument 文档对象
     * @param oAppendix 附件对象
     * @returns void
     */
	public void addAppendix(Document oDocument, Appendix oAppendix) throws WCMException {
		/* 如果文档ID为0, 则返回失败处理 */
		if (oDocument.getId() == 0)
			throw new WCMException(10,
											 I18NMessage.get(AppendixMgr.class, "AppendixMgr.label3","\u6587\u6863ID\u4e3a0\uff0c\u65e0\u6cd5\u6dfb\u52a0\u9644\u4ef6\uff01"));

		/* 设置附件所属的文档ID */
		oAppendix.setDocId(oDocument.getId());
		/* 获取附件实际存储的路径URL */
		String sAppendixURL = oAppendix.getFile();

		/*
		 * 如果附件实际存储路径URL为空，说明附件无法正确保存 则跳过该附件
		 */
		if (sAppendixURL == null) {
			s_oLogger
					.debug(I18NMessage.get(AppendixMgr.class,"AppendixMgr.label4","\u4fdd\u5b58\u9644\u4ef6\u65f6\uff0c\u9047\u5230\u65e0\u6548\u7684\u9644\u4ef6\u6587\u4ef6\uff0c\u8df3\u8fc7\u8be5\u9644\u4ef6"));
			// The attachment is skipped without insert or error, so a caller saving a list gets no
			// signal that this entry was lost.
			return;
		}
        /* 获取附件存储类型 */
        int nAppendixFlag = oAppendix.getFlag();
		
        s_oLogger.debug(sAppendixURL);
		// Flag-40 attachments and names that already contain '/' are stored as given. Other bare
		// names are moved into storage, into personal space when the flag is 10.
		if (nAppendixFlag != 40
                && sAppendixURL.indexOf('/') < 0) {
			/* 不是文件资源且不含路径时，移动到相应的位置 */
			sAppendixURL = moveAppendixFile(sAppendixURL, 10 == nAppendixFlag);
			// A null result means the file flag was unknown, and the attachment is skipped like a
			// missing file.
			if (sAppendixURL == null)
				return;
			// The extension and name are derived again from the moved path, since moving can
			// change the stored file name.
			oAppendix.setFileExt(CMyFile.extractFileExt(sAppendixURL));
			oAppendix.setFile(CMyFile.extractFileName(sAppendixURL));
		}

		// A new attachment is marked as used by the document's current version only; the insert is
		// done as the login user.
		oAppendix.setUsedByVersion(oDocument.getVersion(), true);
        oAppendix.insert(ContextHelper.getLoginUser());
	}

	/**
	 * 保存修改过的附件；附件来自其它文档时，复制一份新附件。
     * 
     * @param oDocument 文档对象
     * @param oAppendix 附件对象
	 * @returns void
	 */
	public void editAppendix(Document oDocument, Appendix oAppendix) throws WCMException {
		/* 如果附件被锁定，则返回失败处理 */
		if (!oAppendix.canEdit(ContextHelper.getLoginUser()) )
			throw new WCMException(1013,
                                         I18NMessage.get(AppendixMgr.class, "AppendixMgr.label5","\u9644\u4ef6\u5bf9\u8c61\u5df2\u9501\u5b9a\uff0c\u65e0\u6cd5\u4fdd\u5b58\uff01"));
  
		/* 如果附件属于该文档，则只要使其使用相应的版本 */
		if (oAppendix.getDocId() == oDocument.getDocId()) {
			// While the document's DOCVERSION is being changed in the same save, the new version
			// number is used instead of the current one. This is how ApdHostLCListener carries
			// attachments forward.
			oAppendix.setUsedByVersion(
                               oDocument.isChangeProperty("DOCVERSION") 
                                   ? oDocument.getNewPropertyAsInt("DOCVERSION", 0)
                                   : oDocument.getVersion(), 
                                true);
			oAppendix.update(ContextHelper.getLoginUser());
		} else {
			/* 处理录入的附件是来自其它文档的，则实际上是要复制一份 */
			Appendix oNewAppendix = new Appendix();
			// An attachment owned by another document is never changed; a new record with its
			// properties is given this document's id instead.
			oNewAppendix.setProperties(oAppendix.getAllProperty());
			oNewAppendix.setDocId(oDocument.getDocId());
            /* 复制对应的附件文件 */
            FilesMan oFilesMan = FilesMan.getFilesMan();
            String sAppendixURL = oNewAppendix.getFile();
            // Only when the source file exists is it copied and the version marked. Otherwise the
            // new record is inserted still pointing at the original file name.
            if (oFilesMan.fileExists(sAppendixURL)) {
                // 取出附件对应的物理路径
                String sSrcFile = oFilesMan.mapFilePath(sAppendixURL, 0);
                // 解析物理路径
                sSrcFile = CMyString.setStrEndWith(sSrcFile, File.separatorChar);
                // 复制文件 
                oNewAppendix.setFile(oFilesMan.copyFile(sSrcFile + sAppendixURL , oFilesMan.getFileFlag(sAppendixURL), false));
                oNewAppendix.setUsedByVersion(
                                   oDocument.getVersion(), true);
            }
            oNewAppendix.insert();
		}
	}
    
    /**
     * 移动附件资源位置。
     * 
     * @param sFileName 附件实际存储的文件名
     * @param bIsPersonal 文件是否采用个人空间存储
     * @return 移动之后的附件URL
     */
	private String moveAppendixFile(String sFileName, boolean bIsPersonal) {
		// Returns null only when the file flag is empty; any other outcome returns a name, moved
		// or not.
		FilesMan oFilesMan = FilesMan.getFilesMan();
		String sFileFlag = oFilesMan.getFileFlag(sFileName);
		/* 如果文件标志为空，则做异常处理 */
		if ("".equals(sFileFlag)) {
			s_oLogger.error(I18NMessage.get(AppendixMgr.class,
									"AppendixMgr.label6","\u627e\u4e0d\u5230\u6587\u4ef6\u5bf9\u5e94\u7684FileFlag\uff0c\u672a\u77e5\u6587\u4ef6\uff0c\u65e0\u6cd5\u79fb\u52a8\uff01")
									+ sFileName);
			// addAppendix skips the attachment when null is returned.
			return null;
		}
		
		/* 根据存储类型处理附件的存储路径 */
		String sDestFileName = sFileName;
		/* 获取文件的存储类型 */
		sFileFlag = oFilesMan.getFileFlag(sFileName);
		// Files whose flag is already W0 or P0 stay where they are. Others go to P0 when
		// bIsPersonal is true, otherwise to W0.
		boolean bIsNeedMove = !"W0".equals(sFileFlag) && !"P0".equals(sFileFlag);
		/* 附件需要移动的情况 */
        if (bIsNeedMove) {
        	try{
	            // 个人空间存储则移动到P0目录，否则移动到W0目录
	            if(bIsPersonal){
	            	sDestFileName = oFilesMan.moveWCMFile(sFileName, "P0", false);
	            }else{
	            	sDestFileName = oFilesMan.moveWCMFile(sFileName, "W0", false);
	            }
        	}catch(Exception e){
        		// A failed move is only logged, and the original name is returned, so addAppendix
        		// goes on to insert the unmoved file.
        		s_oLogger.error(I18NMessage.get(AppendixMgr.class,"AppendixMgr.label7","\u79fb\u52a8\u6587\u4ef6\u5931\u8d25\uff01")
        				+ sFileName,e);
        	}
		}
		return sDestFileName;
	}

	/**
	 * Returns the rows matching the filter as they are, with no filtering by version; a null
	 * filter throws code 20.
	 */
	public Appendixes getAppendixes(WCMFilter objFilter) throws WCMException {
		if (objFilter == null) {
			throw new WCMException(20,
                                               I18NMessage.get(AppendixMgr.class, "AppendixMgr.label8","\u6761\u4ef6\u4e0d\u80fd\u4e3a\u7a7a\uff01"));
		}
		return Appendixes.openWCMObjs(ContextHelper.getLoginUser(), objFilter);
	}

	/**
	 * The id is joined into the condition as an integer; the method returns null when no row
	 * matches.
	 */
	public Appendix getAppendixById(int appendixId) throws WCMException {
		WCMFilter objFilter = new WCMFilter("WCMAPPENDIX"
				,"WCMAPPENDIX.APPENDIXID=" + appendixId,"","");
		Appendixes objAppendixes = new Appendixes(ContextHelper.getLoginUser());
		objAppendixes.open(objFilter);
		if (objAppendixes == null 	|| objAppendixes.size() == 0) {
			return null;
		}
		return (Appendix) objAppendixes.getAt(0);
	}

	/**
     * 删除 文档与附件 的关联, 要满足条件才允许进行删除
     * 
     * @param oDocument 文档对象
     * @param oAppendix 附件对象
     * @returns void
	 */
	void deleteAppendixFromDocument(Document oDocument, Appendix oAppendix) throws WCMException {
		/* 如果文档或附件为空，则返回失败处理 */
		if (oDocument == null || oAppendix == null)
			throw new WCMException(20,
						I18NMessage.get(AppendixMgr.class, "AppendixMgr.label9","\u6587\u6863\u6216\u9644\u4ef6\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u5220\u9664\u9644\u4ef6\uff01"));

        /* 否则，从该文档版本中删除附件,返回uAppVersions中的版本号 */
        CMyBitsValue uAppVersions = oAppendix.getUsedVersions();
        // Clears the bit of the document's current version. An attachment used by two versions
        // keeps a non-zero value and is updated; with no bit left, the value is 0 and the record
        // is deleted.
        uAppVersions.setBit(oDocument.getVersion(), false);
        if( uAppVersions.getValue() == 0) {
			/* 如果附件已经不再被任何版本使用，则直接删除该附件 */
            oAppendix.delete(ContextHelper.getLoginUser());
            // The delete happens before the canEdit check, so a locked attachment is still deleted
            // once no version uses it.
            return;
        }
        /* 如果附件无法编辑，则不更新 */
		if (!oAppendix.canEdit(ContextHelper.getLoginUser()) )
			return;
        /* 去掉该版本号后更新附件对应的使用版本 */
        oAppendix.setUsedVersions(uAppVersions.getValue());
        // When the attachment cannot be edited, the early return above leaves its stored version
        // bits unchanged without error.
        oAppendix.update(ContextHelper.getLoginUser());
    }
    
	/**
	 * 当且仅当文档对象已保存之后，拷贝源文档的附件复制到目标文档中<br>
	 * @param oSrcDoc
	 * @param oDestDoc
	 * @throws WCMException
	 */
	public void copyAppendixes(Document oSrcDoc, Document oDestDoc) throws WCMException {
		if (oSrcDoc == null)
			throw new WCMException(10,
                                          I18NMessage.get(AppendixMgr.class, "AppendixMgr.label10","\u6587\u6863\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u590d\u5236\u5176\u9644\u4ef6\uff01"));
		if (oDestDoc == null)
			throw new WCMException(10,
                                  		  I18NMessage.get(AppendixMgr.class, "AppendixMgr.label11","\u76ee\u6807\u6587\u6863\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u590d\u5236\u9644\u4ef6\uff01"));
		// Loads every attachment of the source regardless of version; the loop below keeps only
		// those the source's current version uses.
		Appendixes oAppendixes = Appendixes.findAppendixesByObj(oSrcDoc);
		// A positive attachment-picture value is copied and the target saved before any attachment
		// is cloned.
		if(oSrcDoc.getAttachPic()>0){
			oDestDoc.canEdit(ContextHelper.getLoginUser());
			oDestDoc.setAttachPic(oSrcDoc.getAttachPic());
			oDestDoc.save();
		}
		int nFrmVersion = oSrcDoc.getVersion();
		//处理WebInfoview的附件问题
		int docFlag = oDestDoc.getPropertyAsInt("DocFlag", 0);
		InfoviewXMLDataUpdator dataUpdator = null ;
		HashMap mNums = new HashMap();
		// A positive DocFlag marks content whose attachment fields must point at the copied files,
		// so that content is parsed once up front.
		if (docFlag > 0){
			dataUpdator = new  InfoviewXMLDataUpdator(oDestDoc.getContent());
		}
		for (int i = 0; i < oAppendixes.size() ; i++) {
			Appendix oApp = (Appendix) oAppendixes.getAt(i);
			if(oApp != null){
				if (!oApp.isUsedByVersion(nFrmVersion))
					continue;
				Appendix oNewApp = (Appendix)oApp.cloneToNewWCMObj();
				oNewApp.setDocId(oDestDoc.getId());
				// Each clone is given the used-versions value 1 rather than the source's bits, and
				// is inserted as the login user.
				oNewApp.setUsedVersions(1L);
				oNewApp.insert(ContextHelper.getLoginUser());
				//在信息视点文档中更新附件字段
				if(dataUpdator != null){
					String strAppendixColumn = oNewApp.getRelatedColumn() ;
					// Counts attachments per related column, stored as strings. The first
					// attachment of a column gets position 0, the second 1, and so on.
					if(!mNums.containsKey(strAppendixColumn)){
						// first copy 
						mNums.put(strAppendixColumn,"0");
					}else{
						mNums.put(strAppendixColumn,String.valueOf(Integer.parseInt((String)mNums.get(strAppendixColumn))+1));
					}
					int nPointer = Integer.parseInt((String)mNums.get(strAppendixColumn)) ;
					//按该字段中附件的序号设置附件文件
					if(nPointer < dataUpdator.getAppenDixFieldSize(strAppendixColumn)){
						dataUpdator.setAppendixField(strAppendixColumn,
								oNewApp.getFile(),
								nPointer);
					}
				}
			}
		}
		// The rewritten content is saved once after all clones exist, so every file name set above
		// is included.
		if( docFlag > 0 && dataUpdator != null){
			String newDocContent = dataUpdator.update(null);
			oDestDoc.canEdit(ContextHelper.getLoginUser());
			oDestDoc.setContent(newDocContent);
			oDestDoc.save(ContextHelper.getLoginUser());
		}
	}
	
	/**
     * <B>描述：</B>按附件标志获取文档当前版本使用的附件，-1表示全部
     */
    public Appendixes getAppendixes(Document docObj, int appFlag) throws WCMException {
    	// Flag -1 places no condition on AppFlag, and 50 means every flag except 30; the
    	// current-version filter always applies.
    	return this.getAppendixes(docObj, appFlag, null);
    }
    
	/**
     * <B>描述：</B>按附件标志及附加条件获取文档当前版本使用的附件
     */
    public Appendixes getAppendixes(Document docObj, int appFlag, WCMFilter objFilter) throws WCMException {
    	WCMFilter myFilter = new WCMFilter("", "", "");
    	String whereFilter = "";
    	
    	//50表示取除标志为30以外的附件，-1表示不限标志
		if (appFlag == 50) {
			whereFilter += "AppFlag<>?";
			// The flag value goes in at search-value index 0 of this filter, ahead of any values
			// merged from the caller's filter.
			myFilter.addSearchValues(0,30);
		} else if (appFlag != -1) {
			whereFilter += "AppFlag=?";			
			myFilter.addSearchValues(0,appFlag);
		}
		
		// With -1, the condition stays empty, so only the document condition and the caller's
		// filter narrow the query.
		myFilter.setWhere(whereFilter);
		myFilter.mergeWith(objFilter);
		return getAppendixes(docObj, myFilter);
    }
    
    public Appendixes getAppendixes(Document docObj, WCMFilter objFilter) throws WCMException {
		if (docObj == null) {
			throw new WCMException(10,
                                  I18NMessage.get(AppendixMgr.class, "AppendixMgr.label12","\u65e0\u6548\u7684\u6587\u6863\u5bf9\u8c61,\u65e0\u6cd5\u53d6\u5f97\u9644\u4ef6"));
		}
		
		WCMFilter oFilter = new WCMFilter("", "AppDocId=?", "APPSERN");
		// A document whose id is 0 gets null rather than an empty collection, and no query is run.
		if (docObj.getDocId() == 0) {
			return null;
		}
		oFilter.addSearchValues(0, docObj.getDocId());
		oFilter.mergeWith(objFilter);
		//先载入所有，需要再过滤掉一些
		Appendixes oAppendixes = Appendixes.openWCMObjs(ContextHelper.getLoginUser(), oFilter);
		try {
			int nVersion = docObj.getVersion();
			// Walking backwards keeps removeAt from shifting indices that have not been visited
			// yet.
			for (int i=oAppendixes.size()-1; i>=0; i--) {
				Appendix oAppendix = (Appendix)oAppendixes.getAt(i);
				if (oAppendix == null || oAppendix.isUsedByVersion(nVersion) == false) {
					// 只从集合中移除不被当前版本使用的附件
					oAppendixes.removeAt(i,false);
				}
			}
		} catch(WCMException e) {
			s_oLogger.debug(e.getMessage());
			// On failure, the partly filtered collection is cleared and the error rethrown as code
			// 1100.
			oAppendixes.clear();
			throw new WCMException(1100,
					I18NMessage.get(AppendixMgr.class, "AppendixMgr.label13","\u83b7\u53d6\u5f53\u524d\u6587\u6863\u4f7f\u7528\u7684\u9644\u4ef6\u96c6\u5408\u5931\u8d25!"), e);
		}
		return oAppendixes;
    }
	
	/**
	 * 找出未使用的附件
	 * 
	 * @param objDocument
	 *            文档对象
	 * @param appendixes
	 *            仍在使用的附件集合
	 */
	private Appendixes getUnusedAppendixes(Document objDocument,
			List appendixes) throws WCMException {
		// Returns null for a null list, unlike the flagged overload, which would fail on it.
		if (appendixes == null)
			return null;
		if (objDocument == null)
			throw new WCMException(20,
                                  I18NMessage.get(AppendixMgr.class, "AppendixMgr.label14","\u6587\u6863\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u53d6\u51fa\u9644\u4ef6\uff01"));

		// Flag 50 selects all current-version attachments except those with flag 30.
		if (appendixes.size() == 0)
            return getAppendixes(objDocument, 50);

		String sSerns = "0";

		Appendix objAppendix = new Appendix();
		for (int i = 0; i < appendixes.size(); i++) {
			objAppendix = (Appendix) appendixes.get(i);
			if (objAppendix != null) {
				sSerns += "," + objAppendix.getId();
			}
		}
		// Flag-30 attachments are never reported unused, and this query does not filter by
		// version.
		String sWhere = "AppFlag <> 30" +
                " and  APPENDIXID not in (" + sSerns + ") AND " 
                + "APPDOCID=" + objDocument.getId();
		WCMFilter oFilter = new WCMFilter("", sWhere, "", "");
		return getAppendixes(oFilter);
	}
    
	/**
	 * 删除未被使用的附件,即删除以下记录对象 <b> APPDOCID=? AND APPFLAG=? AND APPENDIXID NOT IN (?)
	 * </b>
	 * <p>
	 * 实现：组装相应过滤条件，获取附件对象集合，再循环删除该集合中各对象与文档的关联。
	 * @param aDoc
	 * @param aSerns
	 * @param aAppendixFlag
	 * @throws WCMException
	 * @see WCMFilter
	 * @see Appendixes
	 * @see AppendixMgr#deleteAppendixFromDocument(Document, Appendix)
	 */
	public void deleteUnuseAppendixes(Document aDoc, String aSerns, int aAppendixFlag) throws WCMException{
		String sSerns = aSerns;
		// A null or empty id list does nothing; it does not mean that everything is unused.
		if(sSerns == null || sSerns.length() == 0){
			return ;
		}
		
		if(aDoc == null){
			throw new WCMException(20,
					I18NMessage.get(AppendixMgr.class, "AppendixMgr.label14","\u6587\u6863\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u53d6\u51fa\u9644\u4ef6\uff01"));
		}
        
		String sWhere = "APPDOCID=? and APPFLAG =?" ;
		// The value "0" means no exclusion, so every attachment under the given flag is detached
		// from the document.
		if(!"0".equals(sSerns)){
			// 只允许数字ID拼入SQL
			StringBuffer sbSerns = new StringBuffer();
			String[] arSerns = sSerns.split(",");
			// Each part is parsed as an integer before being joined. For example, " 4, 12" becomes
			// "4,12", and a non-numeric part throws code 20.
			for (int i = 0; i < arSerns.length; i++) {
				try {
					if (i > 0)
						sbSerns.append(',');
					sbSerns.append(Integer.parseInt(arSerns[i].trim()));
				} catch (NumberFormatException e) {
					throw new WCMException(20, "\u65e0\u6548\u7684\u9644\u4ef6ID\u5217\u8868\uff1a" + sSerns, e);
				}
			}
			sWhere += " and APPENDIXID not in ("+ sbSerns + ")"; 
		}
		
		WCMFilter objFilter = new WCMFilter("",sWhere, "","");
		objFilter.addSearchValues(aDoc.getDocId());
		objFilter.addSearchValues(aAppendixFlag);
		
		Appendixes oAppendixes = new Appendixes(ContextHelper.getLoginUser());
		oAppendixes.open(objFilter);
		
		// The size is read once before the loop; each detach can update or delete the record.
		for (int i = 0, n = oAppendixes.size(); i < n; i++) {
			deleteAppendixFromDocument(aDoc, (Appendix)oAppendixes.getAt(i));
		}
	}    
}
