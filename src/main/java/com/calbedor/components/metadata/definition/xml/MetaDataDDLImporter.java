/*
 * Imports metadata table, database-field, view and view-field definitions from an XML file and
 * saves them as the current user. Each table element is handled in order: first the table is found
 * by name or saved, then its fields, whose saved objects are cached in m_hCurrDBFields; after that
 * its views are saved and their view fields are bound to those cached fields by database name. The
 * cache is cleared after each table element, so a view field can only refer to a field of its own
 * table element. importRSFromXML applies the conflict mode to tables and views, while
 * importFromXML applies it only to views and reuses any existing table of the same name. Per-view
 * results and the resulting view ids are written to the caller's Reports object, which must not be
 * null.
 */
package com.calbedor.components.metadata.definition.xml;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.definition.IMetaDataDefMgr;
import com.calbedor.components.metadata.definition.MetaDBField;
import com.calbedor.components.metadata.definition.MetaDBFields;
import com.calbedor.components.metadata.definition.MetaDBTable;
import com.calbedor.components.metadata.definition.MetaDBTables;
import com.calbedor.components.metadata.definition.MetaDataDefMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViewFields;
import com.calbedor.components.metadata.definition.MetaViews;
import com.calbedor.components.metadata.service.MetaDataDefServiceProvider;
import com.calbedor.components.wcm.util.INameGenerator;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;

import java.util.HashMap;

/**
 * 数据定义导入，包括导入数据库结构和视图
 */
public class MetaDataDDLImporter {
	
	/**
	 * 当前用户对解析到的对象进行保存的操作基于当前用户身份
	 */
	private User m_oCurrUser = null;

	/**
	 * Every save of a table, field, view or view field goes through this manager, which is
	 * obtained from the factory by its id.
	 */
	private IMetaDataDefMgr m_oMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");

	/**
	 * 存放当前解析的MetaDBTable的所有MetaDBField对象
	 */
	private HashMap m_hCurrDBFields = new HashMap();
	/**
	 * Each view that processView saves or reuses is appended here for the importer's lifetime;
	 * unlike m_hCurrDBFields it is not cleared between tables.
	 */
	private MetaViews m_oMetaViews = MetaViews.createNewInstance(null);

	/**
	 * The user drives every lookup and save, and conflict mode 1 stamps its name as CRUSER.
	 */
	public MetaDataDDLImporter(User oCurrUser) {
		this.m_oCurrUser = oCurrUser;
	}

	/**
	 * Processes one table element with no conflict handling for the table itself. Each
	 * XWCMDBFIELDINFOS child is resolved by processDBField and cached so that processViewField can
	 * look it up; a later field with the same normalised name replaces an earlier one in the
	 * cache.
	 */
	private void processMetaDB(XmlObject oMetaDBXml) throws WCMException {
		MetaDBTable oTable = processMetaDBTable(oMetaDBXml);
		XmlObject ois[] = oMetaDBXml.getChild("XWCMDBFIELDINFOS");
		for (int i = 0; i < ois.length; i++) {
			MetaDBField oField = processDBField(oTable, ois[i]);
			// The key is trimmed and upper-cased, so a view field whose DB name is " title" finds
			// a field named "TITLE".
			m_hCurrDBFields.put(oField.getName().trim().toUpperCase(), oField);
		}
	}
	
	/**
	 * 导入的时候要进行一些判断来防止覆盖原有数据
	 * @param oMetaDBXml
	 */
	private void processRSMetaDB(XmlObject oMetaDBXml, int nMode, Reports oReposts ) throws WCMException {
		// The table step honours the conflict mode. In mode 1 the existing table is returned, so
		// fields that already exist on it by name are reused and new ones are added to it.
		MetaDBTable oTable = processRSMetaDBTable(oMetaDBXml, nMode, oReposts);
		XmlObject ois[] = oMetaDBXml.getChild("XWCMDBFIELDINFOS");
		for (int i = 0; i < ois.length; i++) {
			MetaDBField oField = processDBField(oTable, ois[i]);
			m_hCurrDBFields.put(oField.getName().trim().toUpperCase(), oField);
		}
	}
	
	private MetaDBTable processRSMetaDBTable(XmlObject oTableXml, int nMode, Reports oReports) throws WCMException {
		// A null current object means the element did not parse as a table, and the whole import
		// stops here.
		MetaDBTable oTable = (MetaDBTable) oTableXml.getCurrentObj();
		if (oTable == null) {
			throw new WCMException(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label14", "导入的数据不正确,XML文件不是一个有效的视图文件."));
		}
		// Drops the exported id, creator, time and owner so these values from the exported data
		// are not carried into the saved record.
		oTable.removeProperty("TABLEINFOID");
		oTable.removeProperty("CRUSER");
		oTable.removeProperty("CRTIME");
		oTable.removeProperty("OWNERTYPE");
		oTable.removeProperty("OWNERID");
		// The lookup is by exact TableName and takes the first match.
		MetaDBTable oExist = findMetaDBTableByName(oTable.getName());
		if (oExist == null) {
			oTable = m_oMetaDataDefMgr.save(m_oCurrUser, oTable);
		}
		else {
			// 0: 重名时报错
			if (0 == nMode) {
				// importRSFromXML does not catch this exception, so tables handled before this one
				// stay saved and later ones are not processed.
				throw new WCMException(I18NMessage.get(MetaDataDDLImporter.class, "MetaDataDDLImporter.label18", "已经存在相同名称的元数据."));
			}
			else if (1 == nMode) { // 覆盖
				try {
					// Mode 1 keeps the existing record and only re-stamps its creator and time;
					// the imported table's other properties are not applied. A failure of this
					// save is printed and does not stop the import.
					oExist.setProperty("CRUSER", m_oCurrUser.getName());
					oExist.setProperty("CRTIME", CMyDateTime.now());
					oExist.save(m_oCurrUser);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				/**
				 * 允许导入重命名的元数据表定义
				 */
				//生成一个表名称
				INameGenerator oNameGenerator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");
				//更新表名称
				String strTableName = oTable.getName();
				// Any mode other than 0 or 1 saves the imported table under a name made by the
				// generator from the original name.
				strTableName = oNameGenerator.generate(oTable, "TABLENAME", strTableName);
				oTable.setName(strTableName);
				
				// The saved copy is stored in oExist so that the shared assignment below returns
				// it.
				oExist = m_oMetaDataDefMgr.save(m_oCurrUser, oTable);
			}
			oTable = oExist;
		}
		return oTable;
	}
	
	/**
	 * Returns the ids of the saved or reused views as a comma-separated string. Each view is
	 * handled in its own try block, so a WCMException for one view is reported and the rest still
	 * run; any other exception leaves the method.
	 */
	private String processMetaView (XmlObject oXml, int iMode, Reports oReports) throws WCMException {
		XmlObject[] ois = oXml.getChild("XWCMVIEWINFOS");
		// This table is always looked up by name and reused if found, whatever the conflict mode.
		MetaDBTable oTable = processMetaDBTable(oXml);
		String strViewIds = "";
		for (int i = 0; i < ois.length; i++) {
			boolean bError = false;
			try {
				MetaView oView = processView(oTable, ois[i], iMode);
				if (oView != null){
					// For example, views with ids 12 and then 15 give "12,15".
					strViewIds = CMyString.isEmpty(strViewIds) ? oView.getId() + "" : strViewIds
							+ "," + oView.getId();
				}
			}catch(WCMException e) {
				bError = true;
				// 错误号0表示视图重名冲突
				if(e.getErrNo() == 0){
					oReports.addWarnedReport(I18NMessage.get(MetaDataDDLImporter.class, "MetaDataDDLImporter.label15", "处理视图失败！"), e);
				}else{
					oReports.addFailedReport(I18NMessage.get(MetaDataDDLImporter.class, "MetaDataDDLImporter.label15", "处理视图失败！"), e);
				}
			}
			// Success is reported once for each view that raised no WCMException.
			if (!bError) {
				oReports.addSucessedReport(I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDDLImporter.label17", "视图导入成功！"));
			}
		}
		return strViewIds;
	}
	
	/**
	 * 从XML文件导入元数据表和视图定义
	 * @param dwConflictMode 重名时的处理方式
	 * @throws WCMException
	 */
	public void importRSFromXML(String strXMLFilename, int dwConflictMode, Reports oReports) throws WCMException {
		String strFilePath = strXMLFilename;
		/**
		 * 查找文件时先以绝对路径检查然后以相对路径检查
		 */
		if (!CMyFile.fileExists(strFilePath)) {
			FilesMan oFilesMan = FilesMan.getFilesMan();
			// mapFilePath is given the name with type 0, and the name is appended to the prefix it
			// returns.
			strFilePath = oFilesMan.mapFilePath(strXMLFilename, 0) + strXMLFilename;
		}
		if (!CMyFile.fileExists(strFilePath)) {
			// The report names both the given name and the mapped path that was tried.
			oReports.addFailedReport(I18NMessage.get(MetaDataDDLImporter.class, "MetaDataDDLImporter.label14", "定义元数据结构的XML文件不存在！[") + strXMLFilename + "][" + strFilePath + "]", null);
		}
		
		XMLToMetaDBTablesConvertor oMetaDBTablesConvertor = new XMLToMetaDBTablesConvertor(1);
		// Each returned XmlObject is one table element and carries its field and view children.
		XmlObject[] oXmlMetaDBTables = oMetaDBTablesConvertor.convertXml(strFilePath, null, null);
		
		for (int i = 0; i < oXmlMetaDBTables.length; i++) {
			XmlObject oMetaDBXml = oXmlMetaDBTables[i];
			
			// The table goes through the conflict mode before its views are imported.
			processRSMetaDB(oMetaDBXml, dwConflictMode, oReports);
			String strViewIds = processMetaView(oMetaDBXml, dwConflictMode, oReports);
			// An empty id string splits to one empty item, which becomes "0", so a table with no
			// views reports [0].
			String[] strView = strViewIds.split(",");
			int[] dwViewIds = new int[strView.length];
			for (int j = 0; j < strView.length; j++) {
				if (CMyString.isEmpty(strView[j])) {
					strView[j] = "0";
				}
				dwViewIds[j] = Integer.parseInt(strView[j]);
			}
			// This is called once per table element with that element's view ids.
			oReports.setResultIds(dwViewIds);
			// Cleared so that view fields of the next table cannot match fields cached from this
			// one.
			m_hCurrDBFields.clear();
		}
	}
	
	/**
	 * 从XML文件导入元数据表和视图定义
	 * @param dwConflictMode 重名时的处理方式
	 * @throws WCMException
	 */
	public void importFromXML(String strXMLFilename, int dwConflictMode, Reports oReports) throws WCMException {
		String strFilePath = strXMLFilename;
		/**
		 * 查找文件时先以绝对路径检查然后以相对路径检查
		 */
		if (!CMyFile.fileExists(strFilePath)) {
			FilesMan oFilesMan = FilesMan.getFilesMan();
			strFilePath = oFilesMan.mapFilePath(strXMLFilename, 0) + strXMLFilename;
		}
		if (!CMyFile.fileExists(strFilePath)) {
			oReports.addFailedReport(I18NMessage.get(MetaDataDDLImporter.class, "MetaDataDDLImporter.label14", "定义元数据结构的XML文件不存在！[") + strXMLFilename + "][" + strFilePath + "]", null);
		}
		
		XMLToMetaDBTablesConvertor oMetaDBTablesConvertor = new XMLToMetaDBTablesConvertor(1);
		XmlObject[] oXmlMetaDBTables = oMetaDBTablesConvertor.convertXml(strFilePath, null, null);
		
		for (int i = 0; i < oXmlMetaDBTables.length; i++) {
			XmlObject oMetaDBXml = oXmlMetaDBTables[i];
			
			processMetaDB(oMetaDBXml);
			String strViewIds = processMetaView(oMetaDBXml, dwConflictMode, oReports);
			String[] strView = strViewIds.split(",");
			int[] dwViewIds = new int[strView.length];
			for (int j = 0; j < strView.length; j++) {
				if (CMyString.isEmpty(strView[j])) {
					strView[j] = "0";
				}
				dwViewIds[j] = Integer.parseInt(strView[j]);
			}
			oReports.setResultIds(dwViewIds);
			m_hCurrDBFields.clear();
		}
	}
	
	private MetaView processView(MetaDBTable oMainTable, XmlObject oXmlView, int iMode) throws WCMException {
		// MainTableId is dropped along with the id and owner fields; the link to a table is set
		// again below from the table resolved in this import.
		MetaView oView = (MetaView) oXmlView.getCurrentObj();
		oView.removeProperty("VIEWINFOID");
		oView.removeProperty("MainTableId");
		oView.removeProperty("CRUSER");
		oView.removeProperty("CRTIME");
		oView.removeProperty("OWNERTYPE");
		oView.removeProperty("OWNERID");
		// A clash is detected by the main table name stored in the view plus the view name, not by
		// the id of the table just resolved.
		MetaView oExist = findViewByName(oView.getMainTableName(), oView.getName());
		if (oExist == null) {
			oView.setMainTable(oMainTable);
			oView = m_oMetaDataDefMgr.save(m_oCurrUser, oView);
		}
		else {
			/**
			 * 重名时以冲突错误号0报错
			 */
			if (0 == iMode) {
				// The error number 0 is what processMetaView tests to report this as a warning.
				throw new WCMException(0, I18NMessage.get(MetaDataDefServiceProvider.class, "MetaDataDDLImporter.label16", "已经存在相同的英文名称的视图."));
			}
			else if (1 == iMode) { // 覆盖
				try {
					oExist.setProperty("CRUSER", m_oCurrUser.getName());
					oExist.setProperty("CRTIME", CMyDateTime.now());
					oExist.save(m_oCurrUser);
					// This assignment runs only if the save succeeds; otherwise the printed
					// exception leaves oView as the imported object.
					oView = oExist;			
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				/**
				 * 允许导入重命名的视图定义
				 */
				//生成一个视图名称
				INameGenerator oNameGenerator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");
				//更新视图英文名称
				String strViewName = oView.getName();
				// Both the English name and the description get generated values, so the copy
				// differs from the existing view in both.
				strViewName = oNameGenerator.generate(oView, "VIEWNAME", strViewName);
				oView.setName(strViewName);
				//更新视图中文名称
				String strViewDesc = oView.getDesc();
				strViewDesc = oNameGenerator.generate(oView, "VIEWDESC", strViewDesc);
				oView.setDesc(strViewDesc);
				oView.setMainTable(oMainTable);
				oView = m_oMetaDataDefMgr.save(m_oCurrUser, oView);
			}			
		}
		// The view is recorded even when an existing view was reused.
		m_oMetaViews.addElement(oView);

		// The fields are attached to oView, which in mode 1 is the existing view, so fields it
		// already has by name are skipped.
		XmlObject[] ois = oXmlView.getChild("XWCMVIEWFIELDINFOS");
		for (int i = 0; i < ois.length; i++) {
			processViewField(oView, ois[i]);
		}
		// This runs only after every view field has been processed; a field error throws first,
		// and the application is then not created.
		m_oMetaDataDefMgr.createViewApplication(oView);
		return oView;
	}

	/**
	 * Saves a view field only if the view has none with the same name; otherwise the existing
	 * field is left unchanged. A new field must name a database field cached from the current
	 * table element, or the view fails with an exception that processMetaView reports.
	 */
	private void processViewField(MetaView oView, XmlObject oXmlViewField) throws WCMException {
		MetaViewField oViewField = (MetaViewField) oXmlViewField.getCurrentObj();
		oViewField.removeProperty("VIEWFIELDINFOID");
		oViewField.removeProperty("CRUSER");
		oViewField.removeProperty("CRTIME");
		oViewField.removeProperty("TABLEID");
		oViewField.removeProperty("ViewId");
		// The exported database-field link and group are dropped; the link is rebuilt from the
		// cache below.
		oViewField.removeProperty("DBFIELD");
		oViewField.removeProperty("FIELDGROUPID");
		
	    String strName = oViewField.getName();
	    MetaViewField oExist = findMetaViewFieldByName(oView.getId(), strName);
	    if (oExist == null) {
	        MetaDBField oDBField = (MetaDBField) m_hCurrDBFields.get(oViewField.getDBName().trim().toUpperCase());
	        if (oDBField == null) {
	            throw new WCMException(I18NMessage.get(MetaDataDDLImporter.class, "MetaDataDDLImporter.label19", "指定的物理字段不存在！[") + oViewField.getDBName() + "]");
	        }
	        // Both the field id and its table id come from the saved database field, so they are
	        // the target system's ids.
	        oViewField.setDBField(oDBField.getId());
	        oViewField.setTableId(oDBField.getTableId());
	        m_oMetaDataDefMgr.save(m_oCurrUser, oView, oViewField);
	    }
	    else {
	        oViewField = oExist; 
	    }
	}

	/**
	 * Fields are matched by the saved table's id and the field name. An existing field is returned
	 * unchanged, and a new one is saved under oCurrTable. The table must already be saved so that
	 * its id is valid.
	 */
	private MetaDBField processDBField(MetaDBTable oCurrTable, XmlObject oXmlDBField) throws WCMException {
		MetaDBField oDBField = (MetaDBField) oXmlDBField.getCurrentObj();
        oDBField.removeProperty("DBFIELDINFOID");
        oDBField.removeProperty("CRUSER");
        oDBField.removeProperty("CRTIME");
        oDBField.removeProperty("TABLEID");
        String strName = oDBField.getName();
        MetaDBField oExist = findMetaDBFieldByName(oCurrTable.getId(), strName);
        if (oExist == null) {
            oDBField = m_oMetaDataDefMgr.save(m_oCurrUser, oCurrTable, oDBField);
        }
        else {
            oDBField = oExist; 
        }
        return oDBField;
    }

	/**
	 * The table resolver used by the view path and by importFromXML: it ignores the conflict mode
	 * and reuses any table that has the same name.
	 */
	private MetaDBTable processMetaDBTable(XmlObject oTableXml) throws WCMException {
		MetaDBTable oTable = (MetaDBTable) oTableXml.getCurrentObj();
		if (oTable == null) {
			throw new WCMException(I18NMessage.get(MetaDataDefMgr.class, "MetaDataDefMgr.label14", "导入的数据不正确,XML文件不是一个有效的视图文件."));
		}
		oTable.removeProperty("TABLEINFOID");
		oTable.removeProperty("CRUSER");
		oTable.removeProperty("CRTIME");
		oTable.removeProperty("OWNERTYPE");
		oTable.removeProperty("OWNERID");
		MetaDBTable oExist = findMetaDBTableByName(oTable.getName());
		if (oExist == null) {
			oTable = m_oMetaDataDefMgr.save(m_oCurrUser, oTable);
		}
		else {
			oTable = oExist;
		}
		return oTable;
	}
	
	private MetaDBTable findMetaDBTableByName(String strTableName) throws WCMException {
        MetaDBTable oResult = null;
        // The name is bound as a parameter in the "TableName=?" condition rather than joined into
        // the text.
        WCMFilter oFilter = new WCMFilter("", "TableName=?", "");
        oFilter.addSearchValues(strTableName);
        MetaDBTables oTables = MetaDBTables.openWCMObjs(m_oCurrUser, oFilter);
        if (oTables != null && !oTables.isEmpty()) {
            oResult = (MetaDBTable) oTables.getAt(0);
        }
        return oResult;
    }
	
	/**
	 * Scoped by table id, so fields with the same name on different tables do not clash.
	 */
	private MetaDBField findMetaDBFieldByName(int nTableId, String strFieldName) throws WCMException {
        MetaDBField oResult = null;
        WCMFilter oFilter = new WCMFilter("", "TableId=? and FieldName=?", "");
        oFilter.addSearchValues(nTableId);
        oFilter.addSearchValues(strFieldName);
        MetaDBFields oFields = MetaDBFields.openWCMObjs(m_oCurrUser, oFilter);
        if (oFields != null && !oFields.isEmpty()) {
            oResult = (MetaDBField) oFields.getAt(0);
        }
        return oResult;
    }
	
	/**
	 * Scoped by view id, so a new view never matches fields of another view.
	 */
	private MetaViewField findMetaViewFieldByName(int nViewId, String strFieldName) throws WCMException {
        MetaViewField oResult = null;
        WCMFilter oFilter = new WCMFilter("", "ViewId=? and FieldName=?", "");
        oFilter.addSearchValues(nViewId);
        oFilter.addSearchValues(strFieldName);
        MetaViewFields oFields = MetaViewFields.openWCMObjs(m_oCurrUser, oFilter);
        if (oFields != null && !oFields.isEmpty()) {
            oResult = (MetaViewField) oFields.getAt(0);
        }
        return oResult;
    }
	
	/**
     * 根据MainTableName和ViewName查找对应视图定义
     * 
     * @param strMainTableName
     * @param strViewName
     * @return
     * @throws WCMException
     */
    private MetaView findViewByName(String strMainTableName, String strViewName) throws WCMException {
        MetaView oResult = null;
		// Only the first view is returned if several match the table and view name.
		WCMFilter oFilter = new WCMFilter("", "MainTableName=? and ViewName=?", "");
	    oFilter.addSearchValues(strMainTableName);
		oFilter.addSearchValues(strViewName);
		MetaViews oViews = MetaViews.openWCMObjs(m_oCurrUser, oFilter);
		if (oViews != null && !oViews.isEmpty()) {
			oResult = (MetaView) oViews.getAt(0);
		}
		return oResult;
	}
}
