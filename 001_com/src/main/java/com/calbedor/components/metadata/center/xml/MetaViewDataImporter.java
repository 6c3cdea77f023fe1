/*
 * Imports metadata records from an uploaded XML file or a ZIP archive of XML files into a target
 * view and channel, and reports each record's outcome in a Reports object. importFromFile resolves
 * the file names and picks the XML or ZIP path; importFromZip unpacks to a temp directory and
 * calls importFromXML for each qualifying XML file. importFromXML converts each XML element to a
 * MetaViewData, rewrites its HTML, class-info, appendix, date and enum fields, saves it, then
 * copies its attachments. State set by one step is read by later ones: m_sUnZIPTempPath and
 * m_oZIPUtil mark a ZIP import, and m_oCurrReports gathers results from every file.
 */
package com.calbedor.components.metadata.center.xml;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMProcessServiceHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaDataCenterClassInfoHelper;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.AbstractXmlToObjConverter;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.Reports;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>Title:元数据中心元数据导入类</p>
 * <p>Description: 提供将从文件中读取XML数据转化为元数据对象并保存的功能</p>
 */

public class MetaViewDataImporter {
    private static Logger logger = Logger.getLogger(MetaViewDataImporter.class);

    /**
     * View that records are bound to; when importing to the original channel it is replaced for
     * each record, and dowithOtherDatasOfOtherTable reads it.
     */
    private MetaView m_oDstView = null;
    private Channel m_oDstChannel = null;
    private User m_oCurrUser = null;
    /**
     * Absolute path of the file being imported, set by importFromFile before importFromXML or
     * importFromZip runs.
     */
    private String m_sCurrImportFile = null;
    /**
     * Absolute XSL path handed to the XML converter; stays empty when no XSL was given.
     */
    private String m_sCurrXSLFile = null;
    // Zip文件的提取文件的临时路径，同时辅助区分是否是Zip文件导入元数据数据
    private String m_sUnZIPTempPath = null;
    /**
     * True binds every record to m_oDstChannel and m_oDstView; false looks up each record's own
     * channel.
     */
    private boolean bImportToCurrChannel = true;
    /**
     * Only read when bImportToCurrChannel is false: true finds the channel by the record's
     * CHNLNAME within the target channel's site, false by its ChannelId.
     */
    private boolean bImportByChnlName = true;
    /**
     * Passed to the XMLToMetaViewData converter for each XML file.
     */
    private int m_nImportType = 1;
    /**
     * Created fresh by each importFromFile call and shared by every importFromXML call it makes,
     * so the final title reflects all files in a ZIP.
     */
    private Reports m_oCurrReports = null;

    /**
     * The two managers are static fields, so building any importer replaces the instances every
     * importer uses.
     */
    public MetaViewDataImporter(User _currUser, MetaView _dstView, Channel _dstChannel) {
    	m_oCurrUser = _currUser;
    	m_oDstView = _dstView;
    	m_oDstChannel = _dstChannel;
    	
    	m_oDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory.createObjectById("IMetaDataDefCacheMgr");
    	m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
    }
    
	/**
	 * Returns a report and does not throw for bad input, except when no record succeeded and none
	 * failed. Either file may be a path that already exists or a stored file name that FilesMan
	 * maps to a path; the extension, upper-cased, picks XML or ZIP handling.
	 */
	public Reports importFromFile(int _nImportType, String _sImportFile, String _sXslFile) throws WCMException {
		m_oCurrReports = new Reports(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label2", "导入记录!"));
		
		String sFileExt = CMyFile.extractFileExt(_sImportFile);
		// A name with no extension or only blanks after the dot fails here, before any path
		// lookup.
		if (sFileExt == null || (sFileExt = sFileExt.trim()).length() == 0) {
			m_oCurrReports.addFailedReport(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label3", "参数[ImportFile=") + _sImportFile + I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label4", "]不正确！没有后缀名"), null);
			return m_oCurrReports;
		}
		sFileExt = sFileExt.toUpperCase();
		String sAbsolutXMLFileName = null;
		String sAbsolutXSLFileName;
		try {
			// The XML name goes through converToAbsoluteFileName first, so a missing file fails
			// here instead of inside the converter.
			sAbsolutXMLFileName = converToAbsoluteFileName(_sImportFile);
			sAbsolutXSLFileName = _sXslFile;
		} catch(Exception e) {
			m_oCurrReports.addFailedReport(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label5", "导入的文件有误！（不存在或者文件名规则不对）"), e);
			return m_oCurrReports;
		}
		
		try {
			// The XSL file is optional; it is resolved and checked only when one was given.
			if (!CMyString.isEmpty(sAbsolutXSLFileName)) {
				sAbsolutXSLFileName = converToAbsoluteFileName(sAbsolutXSLFileName);
			}
		} catch(Exception e) {
			m_oCurrReports.addFailedReport(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label6", "XSL文件有误！（不存在或者文件名规则不对）"), e);
			return m_oCurrReports;
		}
		
		// These fields must be set before importFromXML or importFromZip, which read them instead
		// of taking parameters.
		m_sCurrImportFile = sAbsolutXMLFileName;
		m_sCurrXSLFile = sAbsolutXSLFileName;
		m_nImportType = _nImportType;

		// 如果导入文件是XML,则直接导入，如果是Zip，则先解压，再导入Zip内的XML
		if (sFileExt.equals("XML")) {
			importFromXML(sAbsolutXMLFileName);
		} else if (sFileExt.equals("ZIP")) {
			importFromZip();
		} else {
			m_oCurrReports.addFailedReport(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label7", "不支持的文件类型[FileExt=") + sFileExt + I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label8", "]不正确！"), null);
			return m_oCurrReports;
		}

		// Success needs at least one saved record and no failures; only then is the import file
		// deleted, e.g. 3 saved and 0 failed deletes it, 3 saved and 1 failed keeps it.
		if (m_oCurrReports.getSucessedReporter().size() > 0 && m_oCurrReports.getFailedReporter().isEmpty()) {
			m_oCurrReports.setTitle(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label9", "导入记录成功!"));
			CMyFile.deleteDir(sAbsolutXMLFileName);
		} else {
			m_oCurrReports.setTitle(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label10", "导入记录时出现错误!"));
		    // No successes and no failures means nothing was imported, for example a ZIP with no
		    // usable XML, and this is raised as an exception instead of returned.
		    if(m_oCurrReports.getFailedReporter().isEmpty()){
			    throw new WCMException(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label21", "导入的操作方式选择错误。"));
		    }
		}
		
		return m_oCurrReports;
	}
	
    /**
     * 设定是否导入到当前栏目，否则，导入到原栏目
     * @param bImportToCurrChannel
     */
    public void setImportToCurrChannel(boolean bImportToCurrChannel){
    	this.bImportToCurrChannel = bImportToCurrChannel;
    }
    /**
     * 是否导入到当前栏目，否则导入到原栏目
     * @return bImportToCurrChannel
     */
    public boolean isImportToCurrChannel(){
    	return this.bImportToCurrChannel;
    }
    
    /**
     * 导入到原栏目时，设定是否按栏目名称查找栏目，否则按栏目ID查找
     * @param _bImportByChnlName
     */
    public void setImportByChnlName(boolean _bImportByChnlName){
    	bImportByChnlName = _bImportByChnlName;
    }
    /**
     * 导入到原栏目时，是否按栏目名称查找栏目
     * @return bImportByChnlName
     */
    public boolean isImportByChnlName(){
    	return this.bImportByChnlName;
    }
    
	/**
	 * 从XML文件导入数据
	 * @param _sImportXMLFile
	 */
	private void importFromXML(String _sImportXMLFile) {
		// Converter built per file with the current import type; WCMAPPENDIX elements become
		// Appendix objects that processAppendix reads later.
		AbstractXmlToObjConverter oCurrXMLToObjConvertor = new XMLToMetaViewData(m_nImportType);
		oCurrXMLToObjConvertor.registPersistentObj("WCMAPPENDIX", Appendix.class);

		XmlObject[] pXMLObjects = null;
		try {
			// Any conversion error, including Throwable, becomes one failed entry for the whole
			// file and no record of it is saved.
			pXMLObjects = oCurrXMLToObjConvertor.convertXml(_sImportXMLFile, m_sCurrXSLFile, null);
		} catch (Throwable e) {
			m_oCurrReports.addFailedReport(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label11", "将XML转换成Obj失败！[XML=") + _sImportXMLFile + "]", e);
			return;
		}
		
		int nSize = pXMLObjects.length;
		// Non-XML entries of the unpacked ZIP, keyed by lower-cased name, used to rewrite HTML
		// field references; the map stays empty for a plain XML import.
		HashMap hmOutfiles = new HashMap(10, (float) 1.0);
		if (m_oZIPUtil != null) {
			Hashtable hNames = m_oZIPUtil.getAllFileNameIndex();
			Enumeration enKeys = hNames.keys();
			while (enKeys.hasMoreElements()) {
				String sFileName = (String) enKeys.nextElement();
				String sExt = CMyFile.extractFileExt(sFileName);
				if (sExt.equalsIgnoreCase("xml")) {
					continue;
				}
				hmOutfiles.put(sFileName.toLowerCase(), hNames.get(sFileName));
			}
		}
		//导入时，不再考虑主键问题，所有记录全部生成新记录。
		for (int i = nSize - 1; i >= 0; i--) {
			try {
				MetaViewData viewData = (MetaViewData) pXMLObjects[i].getCurrentObj();
    			// Clearing the id makes save create a new record instead of updating an existing
    			// one.
    			viewData.removeProperty("MetaDataId");
    			viewData.setMetaDataId(0);
    			
				if (isImportToCurrChannel()) {
					// 将当前记录导入到当前栏目
	    			viewData.setProperty("CHANNELID", m_oDstChannel.getId());
					viewData.setView(m_oDstView);
				} else {
					// 将当前记录导入到原栏目
					Channel desChnl = null;
					if(isImportByChnlName()){
						// 通过根据栏目名称获取导入的栏目
						int nSiteId = m_oDstChannel.getSiteId();
						String sChnlName = (String)viewData.getPropertyAsString("CHNLNAME");
						desChnl = Channel.findByName(nSiteId, sChnlName);
					}else{
						// 通过根据栏目ID获取导入的栏目
						int nChnlId = (int)viewData.getPropertyAsInt("ChannelId", 0);
						desChnl = Channel.findById(nChnlId);
					}
										
	    			// An unknown channel adds a failed entry with the record's channel name,
	    			// channel id and the type name for 101, then moves on.
	    			if (desChnl == null) {
	    				logger.warn("omited a metaviewdata import because the original channel do not existed!");
	    				m_oCurrReports.addFailedReport(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label13", "将第[") + (i + 1) + I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label15", "]条记录入库时出现错误！"), 
	    							new WCMException(I18NMessage.makeObjectNotFound(new String[]{String.valueOf(viewData.getPropertyAsString("CHNLNAME")),String.valueOf(viewData.getPropertyAsInt("ChannelId", 0)),WCMTypes.getLowerObjName(101)})));
	    				continue;
	    			}

	    			// The view is taken from the found channel, so later steps and later records
	    			// use that channel's view.
	    			m_oDstView = m_oMetaViewEmployerMgr.getViewOfEmployer(desChnl);
	    			viewData.setProperty("CHANNELID", desChnl.getId());
					viewData.setView(m_oDstView);
				}

				// Multi-table handling must run before the other render steps because it removes
				// non-main-table properties and sets the ids of related rows.
				if (m_oDstView.isMultiTable()) {
					this.dowithOtherDatasOfOtherTable(viewData);
				}

				// HTML, class-info, appendix, date and enum rewriting all happen before
				// translateFields and save, so the saved values are the rewritten ones.
				rendHtmlFields(viewData, hmOutfiles);
				MetaDataCenterClassInfoHelper.renderClassInfoFields(viewData);
				rendAppendixFields(viewData);
				rendDateFields(viewData);
				// 对于来自Excel文件的枚举字段数据进行处理
				this.rendSpecialFields4Excel(viewData);
				
				viewData.translateFields();
				
				// Saved as the current user; the new id is needed by processAppendix just below.
				viewData.save(m_oCurrUser);
				m_oCurrReports.addSucessedReport(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label13", "将第[") + (i + 1) + I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label14", "]条记录入库成功！"));
				
				// Attachments are handled only after a successful save; a failure here is caught
				// below as a failed record, although the save itself already succeeded and was
				// reported.
				processAppendix(pXMLObjects[i], viewData.getId());
				// 是否进工作流，默认为false
				String sDocIntoFlow = ConfigServer.getServer().getSysConfigValue("DOCIMPORT_INTO_FLOW", "false");
				if ("true".equalsIgnoreCase(sDocIntoFlow)) {
					Document documentNew = (Document)viewData.getDocument();
					WCMProcessServiceHelper.startDocumentInFlow(documentNew.getCrUser(), documentNew, true);
				}
			} catch (Throwable e) {
				m_oCurrReports.addFailedReport(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label13", "将第[") + (i + 1) + I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label15", "]条记录入库时出现错误！"), e);
			}
		}
		// Called once after the loop, after renderClassInfoFields has run for each record.
		MetaDataCenterClassInfoHelper.destory();
	}
	
	/**
	 * 多表视图时，根据其它表字段的值查找其它表记录的ID，并设置到当前记录中
	 * @param _viewData 导入的元数据对象（通过xml对象转换获取）
	 * @throws WCMException 
	 * @throws CMyException 
	 */
	private void dowithOtherDatasOfOtherTable(MetaViewData _viewData) throws WCMException, CMyException {
		HashMap hQueryOtherMetaDataIdFilters = new HashMap();
		HashMap hFields = m_oDataDefCacheMgr.getMetaViewFields(m_oDstView.getId());
		
		boolean clearFlag = false;
		Iterator iter = hFields.values().iterator();
		while (iter.hasNext()) {
			MetaViewField field = (MetaViewField) iter.next();
			// Only fields outside the main table are handled; for each one the value either
			// becomes part of a lookup on its own table or is dropped from the record.
			if (field == null || field.isFromMainTable()) {
				continue;
			}
			if (clearFlag) {
				_viewData.removeProperty(field.getName());
				continue;
			}
			int nFieldType = field.getType();
			// 长字段及特殊类型字段不参与查找，直接移除
			if (field.getLength() >= 500 || nFieldType == 12
					|| nFieldType == 16
					|| nFieldType == 8) {
				_viewData.removeProperty(field.getName());
				continue;
			}
			
			// CLOB fields are neither searched on nor removed, so their values stay on the record.
			if (field.getDBType() == Types.CLOB) {
				continue;
			}

			String sOtherTableName = field.getTableName().toUpperCase();
			WCMFilter filter = (WCMFilter) hQueryOtherMetaDataIdFilters.get(sOtherTableName);
			// One filter per upper-cased table, each field adding an AND condition. A null result,
			// which comes from a value that does not parse for its column type or from an empty
			// value before the table has a filter, sets clearFlag so no table is searched and
			// every remaining non-main-table field is removed.
			filter = makeQueryOtherDataIdFilter(field, filter, _viewData);
			if (filter != null) {
				hQueryOtherMetaDataIdFilters.put(sOtherTableName, filter);
			} else {
				// 无法构造查询条件，则不再查找其它表的记录
				clearFlag = true;
			}
			_viewData.removeProperty(field.getName());
		}
		// Once any filter failed, lookups are skipped for all tables, not only the one that
		// failed.
		if (clearFlag)
			hQueryOtherMetaDataIdFilters.clear();
		
		// 查找其它表的ID，并设置到本记录中
		Iterator itKeys = hQueryOtherMetaDataIdFilters.keySet().iterator();
		DBManager dbManager = DBManager.getDBManager();
		while (itKeys.hasNext()) {
			String sTableName = (String) itKeys.next();
			WCMFilter filter = (WCMFilter) hQueryOtherMetaDataIdFilters.get(sTableName);
			int nOtherMetaDataId = dbManager.sqlExecuteIntQuery(filter);
			// Each query returns the MetaDataId of a matching row; zero or less counts as no match
			// and sets nothing.
			if (nOtherMetaDataId <= 0) {
				continue;
			}
			// The id goes into a property named by the filter's FROM table plus ID, e.g. a table
			// TAB_A gives TAB_AID.
			_viewData.setProperty(filter.getFrom() + "ID", nOtherMetaDataId);
		}
	}
	
	/**
	 * Adds one condition for this field to the table's filter, creating the filter on the first
	 * field. Example: an INTEGER field with value 5 and then a text field with x give where F1=?
	 * and F2=? with values 5 and x, selecting MetaDataId. Returns the filter unchanged when the
	 * value is empty and null when the value cannot be parsed.
	 */
	private WCMFilter makeQueryOtherDataIdFilter(MetaViewField _field, WCMFilter _filter, MetaViewData _viewData) throws CMyException {
		String sViewFieldName = _field.getName();
		String sValue = _viewData.getPropertyAsString(sViewFieldName);
		// An empty value adds no condition; when no filter exists yet this returns null.
		if (CMyString.isEmpty(sValue)) {
			return _filter;
		}
		String sWhere = null;
		// The where clause is built before the value is parsed, so on a parse failure the filter
		// may already hold a condition without its value; the caller then drops all filters.
		if (_filter == null) {
			sWhere = _field.getDBName() + "=?";
			_filter = new WCMFilter(MetaDataConstants.makeTrueTableName(_field.getTableName()).toUpperCase(), sWhere, "", "MetaDataId");
		} else {
			sWhere = _filter.getWhere() + " and " + _field.getDBName() + "=?";
		}
		_filter.setWhere(sWhere);
		
		// The search value is bound with the Java type of the column: INTEGER, FLOAT, DOUBLE or
		// TIMESTAMP parsed, every other type passed as text.
		switch (_field.getDBType()) {
			case Types.INTEGER	:
				int intSearchValue;
				try {
					intSearchValue = Integer.parseInt(sValue);
				} catch (Throwable e) {
					return null;
				}
				_filter.addSearchValues(intSearchValue);
		        break;
			case Types.FLOAT    :
				float floatSearchValue;
			    try {
			        floatSearchValue = Float.parseFloat(sValue);
			    } catch (Throwable e) {
			        return null;
			    }
			    _filter.addSearchValues(floatSearchValue);
			    break;
			case Types.DOUBLE :
			    double doubleSearchValue;
			    try {
			        doubleSearchValue = Double.parseDouble(sValue);
			    } catch (Throwable e) {
			        return null;
			    }
			    _filter.addSearchValues(doubleSearchValue);
	            break;
			case Types.TIMESTAMP :
				CMyDateTime dtValue = new CMyDateTime();
	            if (dtValue.testDateFormat(sValue)) {
	                dtValue.setDateTimeWithString(sValue);
	                _filter.addSearchValues(dtValue);
	            } else {
	                return null;
	            }
	            break;
			default :
				_filter.addSearchValues(sValue);
		}
		return _filter;
	}

	/**
	 * ZIP imports only: for type 8 fields, each file named in the field value is copied from the
	 * temp directory into storage under a new name, and the value is rewritten with those names.
	 */
	private void rendAppendixFields(MetaViewData oViewData) throws WCMException {
		if (m_sUnZIPTempPath == null) {
    		// 如果m_sUnZIPTempPath没有值说明导入的文件不是ZIP文件
    		return;
    	}

		Map hFields = m_oDataDefCacheMgr.getMetaViewFields(oViewData.getMetaView().getId());
		Iterator iter = hFields.values().iterator();
		while (iter.hasNext()) {
			MetaViewField field = (MetaViewField) iter.next();
			if (field == null || field.getType() != 8) {
				continue;
			}
			String sFieldName = field.getName();
			String sFieldValue = oViewData.getFinalPropertyAsString(sFieldName);
			if (CMyString.isEmpty(sFieldValue)) {
				continue;
			}
			sFieldValue = sFieldValue.trim();
			// The value is parsed into a list of entries, changed in place, then serialized back
			// at the end.
			MetaViewData.FieldAppendix[] oFieldAppendixes = MetaViewData.getFieldAppendixes(sFieldValue);
			for (int i = 0; i < oFieldAppendixes.length; i++) {
				String sFileName = oFieldAppendixes[i].getName();
				// A name that resolves outside the temp directory or does not exist is blanked in
				// the value instead of copied.
				if (!isInsideUnZipPath(sFileName) || !CMyFile.fileExists(m_sUnZIPTempPath + sFileName)) {
					logger.debug(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label16", "附件[") + m_sUnZIPTempPath + sFieldValue + I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label17", "]不存在，所以忽略"));
					oFieldAppendixes[i].setName("");
				} else {
					FilesMan filesMan = FilesMan.getFilesMan();
					// A fresh P0 storage name is made with the original extension, and the file is
					// copied to the path FilesMan maps for it.
					String sNewFileName = filesMan.getNextFileName("P0", CMyFile.extractFileExt(sFileName));
					String sPathInfo = filesMan.mapFilePath(sNewFileName, 0);
					try {
						CMyFile.copyFile(m_sUnZIPTempPath + sFileName, sPathInfo + sNewFileName);
						oFieldAppendixes[i].setName(sNewFileName);
					} catch (CMyException e) {
						// A failed copy only adds a warning and leaves the entry's original name
						// in place.
						m_oCurrReports.addWarnedReport(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label18", "处理附件失败！[DocId=") + m_sUnZIPTempPath + sFileName + "]", e);
					}
				}
			}
			oViewData.setPropertyWithString(sFieldName, MetaViewData.getTransformFieldAppendixes(oFieldAppendixes));
		}
	}
	
	/**
	 * For type 11 fields holding a whole number, the value is read as a day count counted from
	 * 1900-01-01 minus 2, as the Excel comment says; e.g. 2 gives an offset of 0 and 45000 gives
	 * 44998. The first value that is not an integer ends the method, so later type 11 fields are
	 * left untouched.
	 */
	private void rendDateFields(MetaViewData oViewData) throws CMyException {
		Map hFields = m_oDataDefCacheMgr.getMetaViewFields(oViewData.getMetaView().getId());
		Iterator iter = hFields.values().iterator();
		while (iter.hasNext()) {
			MetaViewField field = (MetaViewField) iter.next();
			
			if (field == null || field.getType() != 11) {
				continue;
			}
			String sFieldName = field.getName();
			String sFieldValue = oViewData.getFinalPropertyAsString(sFieldName);
			if (CMyString.isEmpty(sFieldValue)) {
				continue;
			}
			sFieldValue = sFieldValue.trim();
			int nFieldValue = 0;
			try {
				nFieldValue = Integer.parseInt(sFieldValue);
			} catch(NumberFormatException e){
				return;
			}
			
			oViewData.setPropertyWithString(sFieldName, "1900-01-01"); // Excel格式
			oViewData.getPropertyAsDateTime(sFieldName).dateAdd(3, nFieldValue - 2);
		}
		
	}
	
	/**
	 * 处理来自Excel的枚举字段及是/否字段的值，Excel中的枚举值可能不是源元数据的枚举值
	 * @param _oViewData
	 * @throws WCMException 
	 */
	private void rendSpecialFields4Excel(MetaViewData _oViewData) throws WCMException {
		// Every non-empty main-table value is written back trimmed, even when no mapping applies.
		Map hFields = m_oDataDefCacheMgr.getMetaViewFields(_oViewData.getMetaView().getId());
		Iterator iter = hFields.values().iterator();
		while (iter.hasNext()) {
			MetaViewField field = (MetaViewField) iter.next();
			
			if (field == null || !field.isFromMainTable()){
				continue;
			}
			String sFieldName = field.getName();
			String sFieldValue = _oViewData.getFinalPropertyAsString(sFieldName);
			if (CMyString.isEmpty(sFieldValue)) {
				continue;
			}
			sFieldValue = sFieldValue.trim();
			
			// formatOfEnumValue picks the handling from the field type: -1 maps enum labels to
			// stored values, 5 maps yes/no words to 1/0, and any other result keeps the value.
			switch(MetaDataConstants.formatOfEnumValue(field.getType())){
				case -1: {
					HashMap hashLabelKey = field.getEnmValueMap(false);
					
					// Values are comma separated; each item is replaced when it is a key of the
					// map and not also a value, so {"A" -> "1"} turns "A,B" into "1,B" and a
					// stored value that is also a label is kept.
					String[] arrLabelOrValue = sFieldValue.split(",");
					if (arrLabelOrValue != null && arrLabelOrValue.length > 0) {
						for (int i = 0; i < arrLabelOrValue.length; i++) {
							String iv = arrLabelOrValue[i];
							if (hashLabelKey.containsKey(iv) && (!hashLabelKey.containsValue(iv))) {
								// 导入的是显示值，转换为存储值
								arrLabelOrValue[i] = (String)hashLabelKey.get(iv);
							}
						}
					}
					sFieldValue = CMyString.join(arrLabelOrValue,",");
					break;
				}
				// Numeric values are kept; otherwise the localized yes becomes "1" and no becomes
				// "0", and any other text passes through.
				case 5: {
					try {
						Integer.parseInt(sFieldValue);
					} catch(NumberFormatException e){
						if (sFieldValue.equals(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label23", "是"))) {
							sFieldValue = "1";
						}
						if (sFieldValue.equals(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label24", "否"))) {
							sFieldValue = "0";
						}
						
					}
					break;
				}
				default: {
					
				}
			}
			
			_oViewData.setProperty(sFieldName, sFieldValue);
		}
	}
	
	/**
	 * Rewrites HTML fields of types 12 and 16. With no files from a ZIP, each non-empty value is
	 * only set again as a string; otherwise saveHTMLContentFromOut rewrites it with the map of
	 * unpacked files.
	 */
	private void rendHtmlFields(MetaViewData _oViewData, HashMap _hmOutFiles) throws WCMException {
		Map hFields = m_oDataDefCacheMgr.getMetaViewFields(_oViewData.getMetaView().getId());
		Iterator iter = hFields.values().iterator();
		if (_hmOutFiles.isEmpty()) {
			while (iter.hasNext()) {
				MetaViewField field = (MetaViewField) iter.next();
				
				if (field == null || (field.getType() != 12 && field.getType() != 16)) {
					continue;
				}
				String sFieldName = field.getName();
				String sFieldValue = _oViewData.getFinalPropertyAsString(sFieldName);
				if (CMyString.isEmpty(sFieldValue)) {
					continue;
				}
				_oViewData.setPropertyWithString(sFieldName, sFieldValue);
			}
		} else {
			while (iter.hasNext()) {
				MetaViewField field = (MetaViewField) iter.next();
				
				if (field == null || (field.getType() != 12 && field.getType() != 16)) {
					continue;
				}
				String sFieldName = field.getName();
				String sFieldValue = _oViewData.getFinalPropertyAsString(sFieldName);
				if (CMyString.isEmpty(sFieldValue)) {
					continue;
				}
				
				sFieldValue = HTMLContent.saveHTMLContentFromOut(sFieldValue, _hmOutFiles);
				_oViewData.setPropertyWithString(sFieldName, sFieldValue);
			}
		}
	}

	/**
	 * Does the same HTML rewriting as rendHtmlFields but builds its own map of files from
	 * m_oZIPUtil, and returns at once for a non-ZIP import or when the archive holds only XML
	 * files.
	 */
	void rendHTMLFields(MetaViewData oViewData) throws WCMException {
		if (m_oZIPUtil == null) {
			// 如果m_oZIPUtil为空说明导入的文件不是ZIP文件
			return;
		}

		Hashtable hNames = m_oZIPUtil.getAllFileNameIndex();
		HashMap hmOutFiles = new HashMap(hNames.size());
		Enumeration enKeys = hNames.keys();
		while (enKeys.hasMoreElements()) {
			String sFileName = (String) enKeys.nextElement();
			String sExt = CMyFile.extractFileExt(sFileName);
			if (sExt.equalsIgnoreCase("xml")) {
				continue;
			}
			hmOutFiles.put(sFileName.toLowerCase(), hNames.get(sFileName));
		}
		if (hmOutFiles.isEmpty()) {
			return;
		}
		Map hFields = m_oDataDefCacheMgr.getMetaViewFields(oViewData.getMetaView().getId());
		Iterator iter = hFields.values().iterator();
		while (iter.hasNext()) {
			MetaViewField field = (MetaViewField) iter.next();
			
			if (field == null || (field.getType() != 12 && field.getType() != 16)) {
				continue;
			}
			String sFieldName = field.getName();
			String sFieldValue = oViewData.getFinalPropertyAsString(sFieldName);
			if (CMyString.isEmpty(sFieldValue)) {
				continue;
			}
			sFieldValue = HTMLContent.saveHTMLContentFromOut(sFieldValue, hmOutFiles);
			oViewData.setPropertyWithString(sFieldName, sFieldValue);
		}
	}

	/**
	 * Set by importFromZip; importFromXML and rendHTMLFields treat a null value as a plain XML
	 * import.
	 */
	private CMyUnZipFile m_oZIPUtil = null;
	/**
	 * 从Zip文件中导入数据
	 */
	private void importFromZip() {
		// 创建解压缩文件临时路径
		m_sUnZIPTempPath = CMyFile.extractFilePath(m_sCurrImportFile);
		m_sUnZIPTempPath += "temp" + System.currentTimeMillis() + File.separator;
		try {
			m_oZIPUtil = new CMyUnZipFile(m_sCurrImportFile, m_sUnZIPTempPath);
			try {
				// Only entries with the XML extension are listed as filtered files; the other
				// entries stay available through the file name index used for HTML and attachment
				// handling.
				m_oZIPUtil.addFileExtFilters("XML");
				m_oZIPUtil.doUnZipAnd();
			} catch (CMyException e) {
				m_sUnZIPTempPath = null;
				m_oCurrReports.addFailedReport(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label19", "Zip文件解压失败![File=") + m_sCurrImportFile + ",DstPath=" + m_sUnZIPTempPath + "]", e);
				return;
			}
			// No XML files in the archive adds no report entry, so importFromFile then throws
			// because nothing was imported.
			List allXmlFiles = m_oZIPUtil.getFilteredFiles();
			if (allXmlFiles == null || allXmlFiles.isEmpty()) {
				return;
			}
			String sXmlFile = null;
			// XML files are imported from last to first; all add to the same report.
			for (int i = allXmlFiles.size() - 1; i >= 0; i--) {
				sXmlFile = (String) allXmlFiles.get(i);
				// 针对离线发布的情况，以下几个文件不做处理
				if (isExportedFileForOfflineView(CMyFile.extractFileName(sXmlFile))) {
					continue;
				}
				// XML files whose names FilesMan accepts as P0 files are skipped; only the others
				// are imported as data.
				if (!FilesMan.isValidFile(CMyFile.extractFileName(sXmlFile), "P0")) {
					importFromXML(sXmlFile);
				}
			}
		} finally {
			// The ZIP and temp directory are deleted only when no failure was reported and debug
			// logging is off, so the files stay for inspection in debug mode.
			if (m_oCurrReports.getFailedReporter() == null || m_oCurrReports.getFailedReporter().isEmpty()) {
				if (!logger.isDebugEnabled()) {
					CMyFile.deleteFile(m_sCurrImportFile);
					if (m_sUnZIPTempPath != null) {
						CMyFile.deleteDir(m_sUnZIPTempPath);
					}
				}
			}
		}
	}
	
	/**
	 * 即把文件名字，转换成绝对文件名。
	 * Exception:
	 * 			WCMException: 不存在指定文件	
	 * @param _sFileName
	 * @return String sAbsolutFileName
	 * @throws WCMException 
	 */
	public static String converToAbsoluteFileName(String _sFileName) throws WCMException {
		// A name that FileService finds as it stands is returned as its absolute path; otherwise
		// it is tried as a stored file name with flag U0, then ST, and the first valid flag
		// decides the mapped directory. Throws WCMException when no flag matches or the mapped
		// file is missing.
		String sAbsolutFileName = null;
	    FileStore file = new FileService(_sFileName);//若为绝对路径，file.exists()就会返回true
		
	   if (!file.exists()) {//非绝对路径
		    FilesMan filesMan = FilesMan.getFilesMan();
			String[] pFlag = {"U0", "ST"};
			for (int i = 0; i < pFlag.length; i++) {
				if (FilesMan.isValidFile(_sFileName, pFlag[i])) {
					sAbsolutFileName = filesMan.mapFilePath(_sFileName, 0) + _sFileName;
					break;
				}
	        }
			
			if (sAbsolutFileName == null) {
				throw new WCMException(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label20", "文件不存在！[FileName=") + _sFileName + "]");
			}
			// A matching flag only means the name is well formed, so the mapped file is checked to
			// exist.
			if (!CMyFile.fileExists(sAbsolutFileName)) {//检查文件是否存在
				throw new WCMException(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label20", "文件不存在！[FileName=") + sAbsolutFileName + "]");
			}
			
			return sAbsolutFileName;
	    } else {//绝对路径
	    	sAbsolutFileName = file.getAbsolutePath();
	    }
		 
	    return sAbsolutFileName;
	}
	
	// 判断文件是否位于Zip解压的临时目录之内
	private boolean isInsideUnZipPath(String _sFileName) {
		// Both paths are made canonical so that ".." parts are resolved before comparing. Example:
		// with base /d/temp1, "a/b.doc" gives /d/temp1/a/b.doc and passes, while "../x.doc" gives
		// /d/x.doc and fails.
		try {
			File oBase = new File(m_sUnZIPTempPath).getCanonicalFile();
			File oTarget = new File(m_sUnZIPTempPath + _sFileName).getCanonicalFile();
			// The separator is added so that a sibling such as /d/temp10 does not match /d/temp1,
			// and the base itself does not count as inside.
			return oTarget.getPath().startsWith(oBase.getPath() + File.separator);
		} catch (IOException e) {
			// Any error while resolving is treated as outside.
			return false;
		}
	}
	
	// 是否是离线发布时导出的文件
	private boolean isExportedFileForOfflineView(String _sFileName) {
		// Exact, case-sensitive match against four fixed names that are not imported as data.
		boolean lsbRet = false;
		if ("trs_wcm_viewer_index.htm".equals(_sFileName) || "trs_wcm_viewer_doview.htm".equals(_sFileName) 
			|| "resource.xml".equals(_sFileName) || "reference.xml".equals(_sFileName)) {
			lsbRet = true;
		}
		return lsbRet;
	}
	
	/**
	 * Static, so shared by all importers and replaced by each constructor call.
	 */
	private static IMetaDataDefCacheMgr m_oDataDefCacheMgr = null;
	private static IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;
	/**
	 * Child element under each record that holds its attachment entries.
	 */
	private static final String CHILD_TAG_APPENDIXES = "WCMAPPENDIXS";
	/**
     * 附件处理（把解压的Zip中包含的附件复制到附件目录并保存附件对象）
     * @param _xmlObj
     * @param _nDocId
     * @throws WCMException
     */
    private void processAppendix(XmlObject _xmlObj, int _nDocId) throws WCMException {
		// Attachments are only copied for ZIP imports, since only then do the files exist in the
		// temp directory.
		if (m_sUnZIPTempPath == null) {
    		// 如果m_sUnZIPTempPath没有值说明导入的文件不是ZIP文件
    		return;
    	}
		XmlObject[] children = _xmlObj.getChild(CHILD_TAG_APPENDIXES);
		if (children == null || children.length == 0) {
			return;
		}

		Appendix appendix = null;
		String sNewFileName = null, sPathInfo = null;
		FilesMan filesMan = FilesMan.getFilesMan();
		String sPath = this.m_sUnZIPTempPath;
		String sFile;
		int nFlag;
		boolean hasPicAppendix = false;
		// Each attachment is linked to the saved record id before its flag decides how it is
		// handled.
		for (int i = 0; i < children.length; i++) {
			appendix = (Appendix)children[i].getCurrentObj();			
			appendix.setDocId(_nDocId);
			nFlag = appendix.getFlag();
			// Flag 40 entries are saved with no file copy, flag 30 entries are skipped, and every
			// other flag needs a file inside the temp directory.
			if (nFlag == 40) {
				// 流媒体附件
			} else if (nFlag == 30) {
				// 导出矢量图附件，不导入
				continue;
			} else {
				sFile = appendix.getFile();
				// An entry whose file is missing or resolves outside the temp directory is skipped
				// and not saved.
				if (!isInsideUnZipPath(sFile) || !CMyFile.fileExists(m_sUnZIPTempPath + sFile)) {
					continue;
				}
				// 二进制附件
				appendix.setSrcFile(sFile);
				appendix.setFileExt(CMyFile.extractFileExt(sFile));
				String strDesc = appendix.getDesc();
				if (strDesc == null || strDesc.length() == 0) {
					appendix.setDesc(appendix.getFile());
				}
				// 如果是图片附件
				if (nFlag == 20) {
					// Picture attachments get a W0 storage name, other files a P0 name, each with
					// the original extension.
					sNewFileName = filesMan.getNextFileName("W0", appendix.getFileExt());
					hasPicAppendix = true;
				} else {
					sNewFileName = filesMan.getNextFileName("P0", appendix.getFileExt());
				}
				appendix.setUsedVersions(1L);
				sPathInfo = filesMan.mapFilePath(sNewFileName, 0);
				try {
					// A failed copy adds a warning and skips saving that attachment, so no record
					// points to a missing file.
					CMyFile.copyFile(sPath + sFile, sPathInfo + sNewFileName);
				} catch (CMyException e) {
					m_oCurrReports.addWarnedReport(I18NMessage.get(MetaViewDataImporter.class, "MetaViewDataImporter.label18", "处理附件失败！[DocId=") + _nDocId + ",File=" + sFile + "]", e);
					continue;
				}
				appendix.setFile(sNewFileName);
			}			
			// The saved file name is the new storage name set just above, not the name from the
			// archive.
			appendix.save(m_oCurrUser);
		}
		// 将docid的attachpic字段增加
		if (hasPicAppendix) {
			// Once any picture attachment was seen, ATTACHPIC is set to 1 on the document row, and
			// on the WCMCHNLDOC row only when that table has the column. Errors from these updates
			// are caught and ignored, so they never reach the report.
			DBManager dbman = DBManager.getDBManager();
			String sql = "update WCMDOCUMENT set ATTACHPIC=? where DOCID=?";
			Connection conn = null;
			PreparedStatement pstmt = null;
			try {
				conn = dbman.getConnection();
				pstmt = conn.prepareStatement(sql);
				pstmt.setInt(1, 1);
				pstmt.setInt(2, _nDocId);
				pstmt.executeUpdate();
				
				if (dbman.getFieldInfo("WCMCHNLDOC", "ATTACHPIC") != null) {
					sql = "update WCMCHNLDOC set ATTACHPIC=? where DOCID=?";
					pstmt.close();
					pstmt =conn.prepareStatement(sql);
					pstmt.setInt(1, 1);
					pstmt.setInt(2, _nDocId);
					pstmt.executeUpdate();
				}
			} catch (Exception e) {				
			}finally {
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (Exception e) {
					}
				}
				// The connection goes back to DBManager whatever happened above.
				if (conn != null) {
					dbman.freeConnection(conn);
				}
			}
		}
		return;
	}
    
}
