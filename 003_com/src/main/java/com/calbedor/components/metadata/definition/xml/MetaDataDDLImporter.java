/*
 * Imports metadata definitions from an XML file into the metadata store for the current user:
 * database tables, their fields, views, view field groups and view fields. Each entry point
 * resolves the file path and converts the file with XMLToMetaDBTablesConvertor into one XmlObject
 * per table. For each table it saves the table and its fields first, then each view, then that
 * view's groups, then its fields. Several fields carry state between these steps. m_hCurrDBFields
 * maps upper-cased field names to stored fields so view fields can be linked, and it is cleared
 * after each table. m_hCurrMetaViewFieldGroup maps old group IDs to new ones so view fields point
 * at the re-created groups. m_convertor must be assigned before groups are processed, because
 * group handling reads its object-to-old-ID mapping.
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
import com.calbedor.components.metadata.definition.MetaViewFieldGroup;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 从XML文件导入生成相应的元数据数据库表定义信息和视图定义信息
 */
public class MetaDataDDLImporter
{
	/**
	 * Passed to every save and every lookup query, so imported objects are created and found under
	 * this user.
	 */
	private User m_oCurrUser = null;
	/**
	 * Does the saves of tables, fields, views and view fields, and creates the view application
	 * once a view is complete.
	 */
	private IMetaDataDefMgr m_oMetaDataDefMgr = (IMetaDataDefMgr)DreamFactory.createObjectById("IMetaDataDefMgr");
	//当前处理过的数据字段
	private HashMap m_hCurrDBFields = new HashMap();
	//从XML文件中导入的视图
	private MetaViews m_oMetaViews = MetaViews.createNewInstance(null);

	/**
	 * 记录之前处理过的视图字段分组信息，其中key是之前的分组ID，
	 * value是现在的分组ID
	 */
	private HashMap m_hCurrMetaViewFieldGroup = new HashMap();

	/**
	 * Set by importFromXML and importRSFromXML; processMetaGroup and getKey read it.
	 */
	private XMLToMetaDBTablesConvertor m_convertor = null;
	
	//构造函数
	public MetaDataDDLImporter(User oCurrUser)
	{
		this.m_oCurrUser = oCurrUser;
	}
	
	//处理元数据
	private void processMetaDB(XmlObject xmlObject) throws WCMException
	{
		// Reuses an existing table with the same name unchanged, so the duplicate mode never
		// applies to tables on this path.
		MetaDBTable oMetaTable = processMetaDBTable(xmlObject);
		//处理数据字段
		XmlObject []dbfields = xmlObject.getChild("XWCMDBFIELDINFOS");
		MetaDBField dbField;
		
		// Keys are trimmed and upper-cased so processViewField matches database names without
		// regard to case; for example " title " and "Title" both become "TITLE". A later field
		// with the same key replaces the earlier one.
		for (int i = 0;i < dbfields.length;i++)
		{
			dbField = processDBField(oMetaTable,dbfields[i]);
			m_hCurrDBFields.put(dbField.getName().trim().toUpperCase(),dbField);
		}
	}

	/**
		* 导入转换到服务器端的元数据
		*/
	private void processRSMetaDB(XmlObject xmlObject,int duplicateMode,Reports reports) throws WCMException
	{
		//处理表定义
		MetaDBTable oMetaTable = processRSMetaDBTable(xmlObject,duplicateMode,reports);
		//处理数据字段
		XmlObject []dbfields = xmlObject.getChild("XWCMDBFIELDINFOS");
		MetaDBField dbField;
		
		// Same field registration as processMetaDB, but attached to whatever table the duplicate
		// handling returned.
		for (int i = 0;i < dbfields.length;i++)
		{
			dbField = processDBField(oMetaTable,dbfields[i]);
			m_hCurrDBFields.put(dbField.getName().trim().toUpperCase(),dbField);
		}
	}

	/**
		* 处理元数据库表
		* @param xmlObject
		* @return
		* @throws WCMException
		*/
	private MetaDBTable processRSMetaDBTable(XmlObject xmlObject, int duplicateMode, Reports reports) throws WCMException
	{
		// The object was built by the convertor from the table element; null means the root did
		// not describe a table.
		MetaDBTable oMetaTable = (MetaDBTable)xmlObject.getCurrentObj();
		if(oMetaTable==null)
			throw new WCMException(I18NMessage.get(MetaDataDefMgr.class,"MetaDataDefMgr.label14","导入的数据不正确,XML文件不是一个有效的视图文件."));
		//去掉在本地服务器上应该重新生成的属性
		oMetaTable.removeProperty("TABLEINFOID");
		oMetaTable.removeProperty("CRUSER");
		oMetaTable.removeProperty("CRTIME");
		oMetaTable.removeProperty("OWNERTYPE");
		oMetaTable.removeProperty("OWNERID");

		// Tables are matched by name. Mode 0 throws an error. Mode 1 only refreshes the creator
		// and time on the stored table; the imported properties are not copied onto it. Any other
		// mode saves a renamed copy.
		MetaDBTable oExistMetaDBTable = this.findMetaDBTableByName(oMetaTable.getName());
		MetaDBTable oReturnTalbe = null;
		if(oExistMetaDBTable == null)
			oReturnTalbe = this.m_oMetaDataDefMgr.save(this.m_oCurrUser,oMetaTable);
		else
		{
			//若有重复连接，并且提示用户手动处理
			if(duplicateMode==0)
				throw new WCMException(I18NMessage.get(MetaDataDDLImporter.class,"MetaDataDDLImporter.label18","已经存在相同名称的元数据."));
			//若有重复且覆盖已存在的元数据
			else if(duplicateMode == 1)
			{
				// A failure while overwriting is printed and then swallowed, so the existing table
				// is still returned and its fields are still imported.
				try{
					oExistMetaDBTable.setProperty("CRUSER",this.m_oCurrUser.getName());	//创建用户
					oExistMetaDBTable.setProperty("CRTIME",CMyDateTime.now());	//创建时间
					oExistMetaDBTable.save(this.m_oCurrUser);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else //修改元数据的名称，继续生成
			{
				// Any other mode saves a copy under a generated name, and the copy is returned,
				// so fields attach to it.
				INameGenerator nameGenerator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");
				// The generator is given the table, the property name and the current name, and
				// its result becomes the name of the new copy.
				String tablename = nameGenerator.generate(oMetaTable,"TABLENAME",oMetaTable.getName());
				
				oMetaTable.setName(tablename);
				oExistMetaDBTable = this.m_oMetaDataDefMgr.save(this.m_oCurrUser,oMetaTable);
			}
			// In mode 1 this is the stored table; in rename mode it is the newly saved copy.
			oReturnTalbe = oExistMetaDBTable;
		}
		return oReturnTalbe;
	}

	//处理视图和视图字段信息
	private String processMetaView(XmlObject xmlObject,int duplicateMode,Reports reports) throws WCMException
	{
		XmlObject []views = xmlObject.getChild("XWCMVIEWINFOS");
		
		MetaView oMetaView;
		// Runs after the table step for the same XmlObject, so the name lookup normally returns
		// the already stored table rather than saving it again.
		MetaDBTable oMetaTable = this.processMetaDBTable(xmlObject);
		String viewid = "";
		
		// Each view is handled on its own: a failure is reported and the loop moves on. The IDs of
		// stored views build a comma list, for example "12" and then "12,15".
		for (int i = 0;i < views.length;i++)
		{
			boolean isFailed = false;
			try
			{
				oMetaView = processView(oMetaTable,views[i],duplicateMode);
				if(oMetaView != null)
				{
					//记录导入后视图的ID
					if(CMyString.isEmpty(viewid))
						viewid = oMetaView.getId()+"";
					else
						viewid += ","+oMetaView.getId();
				}
			}catch(WCMException e)
			{
				isFailed = true;
				//视图已存在
				if(e.getErrNo()==0)
					reports.addWarnedReport(I18NMessage.get(MetaDataDDLImporter.class,"MetaDataDDLImporter.label15","处理视图失败！"),e);
				else
					reports.addFailedReport(I18NMessage.get(MetaDataDDLImporter.class,"MetaDataDDLImporter.label15","处理视图失败！"),e);
			}
			// A success is reported only when processView threw no WCMException.
			if(!isFailed)
			{
				reports.addSucessedReport(I18NMessage.get(MetaDataDefServiceProvider.class,"MetaDataDDLImporter.label17","视图导入成功！"));
			}
		}
		return viewid;
	}

	/**
		* 处理从服务器上传过来的XML文件
		* @param sFileFullPath
		* @param duplicateMode
		* @param reports
		*/
	public void importRSFromXML(String sFileFullPath, int duplicateMode, Reports reports) throws WCMException
	{
		// When the path does not exist as given, it is prefixed with the path FilesMan maps it to,
		// and the result is checked again.
		String strXMLFile = sFileFullPath;
		if(!CMyFile.fileExists(strXMLFile))
		{
			//此处是默认的一种文件转换路径
			FilesMan filesMan = FilesMan.getFilesMan();
			strXMLFile = filesMan.mapFilePath(sFileFullPath,0) + sFileFullPath;
		}
		if(!CMyFile.fileExists(strXMLFile))
		{
			// Only a failed report is added here; the method goes on and still attempts the
			// conversion.
			reports.addFailedReport(I18NMessage.get(MetaDataDDLImporter.class,"MetaDataDDLImporter.label14","定义元数据结构的XML文件不存在！[") + sFileFullPath + "][" + strXMLFile + "]",null);
		}
		XmlObject []metaDBObjs;
		// The convertor is kept in a field before any processing, because processMetaGroup and
		// getKey read its ID mapping.
		XMLToMetaDBTablesConvertor convertor = new XMLToMetaDBTablesConvertor(1);
		metaDBObjs = convertor.convertXml(strXMLFile,null,null);
		this.m_convertor = convertor;
		int []resultIDs;
		String []ss;
		// Each converted object is one table together with its fields and views.
		for(int i=0;i<metaDBObjs.length;i++)
		{
			XmlObject xmlObject = metaDBObjs[i];
			this.processRSMetaDB(xmlObject,duplicateMode,reports);//处理元数据表和字段
			String viewids = this.processMetaView(xmlObject,duplicateMode,reports);
			// An empty ID list splits to a single "" entry, which becomes 0, giving {0}; "12,15"
			// gives {12,15}. setResultIds is called once per table.
			ss = viewids.split(",");
			resultIDs = new int[ss.length];
			for(int j=0;j<ss.length;j++)
			{
				if(CMyString.isEmpty(ss[j]))
					ss[j] = "0";
				resultIDs[j] = Integer.parseInt(ss[j]);
			}
			reports.setResultIds(resultIDs);
			// Cleared so that the next table's view fields can only match that table's own fields.
			this.m_hCurrDBFields.clear();
		}
	}

	/**
		*从XML文件导入所有元素到数据库
		*@param sFileFullPath XML文件所在地址
		*/
	public void importFromXML(String sFileFullPath,int duplicateMode,Reports reports) throws WCMException
	{
		// Same flow as importRSFromXML, except tables go through processMetaDB, so duplicateMode
		// affects views only.
		String strXMLFile = sFileFullPath;
		if(!CMyFile.fileExists(strXMLFile))
		{
			//此处是默认的一种文件转换路径
			FilesMan filesMan = FilesMan.getFilesMan();
			strXMLFile = filesMan.mapFilePath(sFileFullPath,0) + sFileFullPath;
		}
		if(!CMyFile.fileExists(strXMLFile))
		{
			reports.addFailedReport(I18NMessage.get(MetaDataDDLImporter.class,"MetaDataDDLImporter.label14","定义元数据结构的XML文件不存在！[") + sFileFullPath + "][" + strXMLFile + "]",null);
		}
		XmlObject []metaDBObjs;
		XMLToMetaDBTablesConvertor convertor = new XMLToMetaDBTablesConvertor(1);
		metaDBObjs = convertor.convertXml(strXMLFile,null,null);
		this.m_convertor = convertor;
		XmlObject xmlObject;
		int []resultIDs;
		String []ss;
		for(int i=0;i<metaDBObjs.length;i++)
		{
			xmlObject = metaDBObjs[i];
			this.processMetaDB(xmlObject);//处理元数据表和字段
			String viewids = this.processMetaView(xmlObject,duplicateMode,reports);
			ss = viewids.split(",");
			resultIDs = new int[ss.length];
			for(int j=0;j<ss.length;j++)
			{
				if(CMyString.isEmpty(ss[j]))
					ss[j] = "0";
				resultIDs[j] = Integer.parseInt(ss[j]);
			}
			reports.setResultIds(resultIDs);
			this.m_hCurrDBFields.clear();
		}
	
	}

	//处理元数据视图
	private MetaView processView(MetaDBTable oMainTable,XmlObject xmlObject,int duplicateMode) throws WCMException
	{
		// Alongside identity and owner values, MainTableId is removed; the main table is set again
		// only when a view is saved new or renamed.
		MetaView oMetaView = (MetaView)xmlObject.getCurrentObj();
		MetaView oCurMetaView = oMetaView;

		//去掉在本地服务器上应该重新生成的属性
		oMetaView.removeProperty("VIEWINFOID");
		oMetaView.removeProperty("MainTableId");
		oMetaView.removeProperty("CRUSER");
		oMetaView.removeProperty("CRTIME");
		oMetaView.removeProperty("OWNERTYPE");
		oMetaView.removeProperty("OWNERID");

		// Views are matched by main table name together with view name.
		MetaView oExistMetaView = this.findViewByName(oMetaView.getMainTableName(),oMetaView.getName());
		if(oExistMetaView == null)
		{
			oMetaView.setMainTable(oMainTable);
			oCurMetaView = this.m_oMetaDataDefMgr.save(this.m_oCurrUser,oMetaView);
		}
		else
		{
			if (duplicateMode == 0)//若有重复连接，并且提示用户手动处理
			{
				// Error number 0 lets processMetaView report this duplicate as a warning instead
				// of a failure.
				throw new WCMException(0,I18NMessage.get(MetaDataDefServiceProvider.class,"MetaDataDDLImporter.label16","已经存在相同的英文名称的视图."));
			}
			//若有重复且覆盖已存在的元数据
			else if (duplicateMode == 1)
			{
				// If the overwrite throws, oCurMetaView stays the imported object, and groups and
				// fields are then applied to it.
				try
				{
					oExistMetaView.setProperty("CRUSER",this.m_oCurrUser.getName());	//创建用户
					oExistMetaView.setProperty("CRTIME",CMyDateTime.now());	//创建时间
					oExistMetaView.save(this.m_oCurrUser);
					oCurMetaView = oExistMetaView;
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else //修改元数据的名称，继续生成
			{
				INameGenerator nameGenerator = (INameGenerator) DreamFactory.createObjectById("INameGenerator");
				// Both the name and the description are regenerated for the copy.
				String structname = nameGenerator.generate(oMetaView,"VIEWNAME",oMetaView.getName());
				String structdesc = nameGenerator.generate(oMetaView,"VIEWDESC",oMetaView.getDesc());
				
				oMetaView.setName(structname);
				oMetaView.setDesc(structdesc);
				oMetaView.setMainTable(oMainTable);
				oCurMetaView = this.m_oMetaDataDefMgr.save(this.m_oCurrUser,oMetaView);
			}
		}

		this.m_oMetaViews.addElement(oCurMetaView);
		//处理分组信息
		XmlObject []metaViewFlieldGroups = xmlObject.getChild("XWCMMETAVIEWFIELDGROUPS");
		for(int i=0;i<metaViewFlieldGroups.length;i++)
			processMetaGroup(oCurMetaView,metaViewFlieldGroups[i]);
		//处理字段信息
		XmlObject []viewfileds = xmlObject.getChild("XWCMVIEWFIELDINFOS");
		for (int i = 0;i < viewfileds.length;i++)
			processViewField(oCurMetaView,viewfileds[i]);

		// Called only after all of the view's groups and fields have been handled.
		this.m_oMetaDataDefMgr.createViewApplication(oCurMetaView);
		return oCurMetaView;
	}

	/**
	 * Strips local identifiers, remaps the field's group ID, and saves the field only when the
	 * view has no field of that name. An existing field is left as it is. New fields are linked to
	 * the stored database field through m_hCurrDBFields.
	 */
	private void processViewField(MetaView oMetaView,XmlObject xmlObject) throws WCMException
	{
		MetaViewField oViewField = (MetaViewField)xmlObject.getCurrentObj();

		//去掉在本地服务器上应该重新生成的属性
		oViewField.removeProperty("VIEWFIELDINFOID");
		oViewField.removeProperty("CRUSER");
		oViewField.removeProperty("CRTIME");
		oViewField.removeProperty("TABLEID");
		oViewField.removeProperty("ViewId");
		oViewField.removeProperty("DBFIELD");
		//处理字段分组的id
		int currGroupId = oViewField.getPropertyAsInt("FIELDGROUPID",0);
		oViewField.removeProperty("FIELDGROUPID");
		//将现有元数据库中处理的分组id设置到当前字段引用的分组id上
		oViewField.setProperty("FIELDGROUPID",this.m_hCurrMetaViewFieldGroup.get(new Integer(currGroupId)));
		
		String sFiedlName = oViewField.getName();
		MetaViewField oExistViewField = this.findMetaViewFieldByName(oMetaView.getId(),sFiedlName);
		if (oExistViewField == null)
		{
			//设置字段表的关联
			MetaDBField oDBField = (MetaDBField)this.m_hCurrDBFields.get(oViewField.getDBName().trim().toUpperCase());
			if (oDBField == null)
				throw new WCMException(I18NMessage.get(MetaDataDDLImporter.class,"MetaDataDDLImporter.label19","指定的物理字段不存在！[") + oViewField.getDBName() + "]");
			// The database field ID and table ID both come from the stored field, not from the
			// XML.
			oViewField.setDBField(oDBField.getId());
			oViewField.setTableId(oDBField.getTableId());
			this.m_oMetaDataDefMgr.save(this.m_oCurrUser,oMetaView,oViewField);
		}
		else
		{
			oExistViewField = oExistViewField;
		}
	}

	/**
	 * Looks the field up by table ID and exact name and returns an existing match unchanged;
	 * otherwise it saves the field under the table and returns the saved result.
	 */
	private MetaDBField processDBField(MetaDBTable oMetaDBTable,XmlObject xmlObject) throws WCMException
	{
		MetaDBField oMetaDBField = (MetaDBField)xmlObject.getCurrentObj();
		//去掉在本地服务器上应该重新生成的属性
		oMetaDBField.removeProperty("DBFIELDINFOID");
		oMetaDBField.removeProperty("CRUSER");
		oMetaDBField.removeProperty("CRTIME");
		oMetaDBField.removeProperty("TABLEID");
		//end
		String sFieldName = oMetaDBField.getName();
		MetaDBField oExistDBField = this.findMetaDBFieldByName(oMetaDBTable.getId(),sFieldName);
		if (oExistDBField == null)
		{
			return this.m_oMetaDataDefMgr.save(this.m_oCurrUser,oMetaDBTable,oMetaDBField);
		}
		return oExistDBField;
	}

	//处理元数据库表
	private MetaDBTable processMetaDBTable(XmlObject xmlObject) throws WCMException
	{
		// Unlike processRSMetaDBTable, this has no duplicate handling: an existing table of the
		// same name is simply returned.
		MetaDBTable oMetaTable = (MetaDBTable)xmlObject.getCurrentObj();
		if(oMetaTable==null)
			throw new WCMException(I18NMessage.get(MetaDataDefMgr.class,"MetaDataDefMgr.label14","导入的数据不正确,XML文件不是一个有效的视图文件."));
		//去掉在本地服务器上应该重新生成的属性
		oMetaTable.removeProperty("TABLEINFOID");
		oMetaTable.removeProperty("CRUSER");
		oMetaTable.removeProperty("CRTIME");
		oMetaTable.removeProperty("OWNERTYPE");
		oMetaTable.removeProperty("OWNERID");
		//end

		MetaDBTable oExistMetaTable = this.findMetaDBTableByName(oMetaTable.getName());
		MetaDBTable oReturnTalbe = null;
		if(oExistMetaTable == null)
		{
			oReturnTalbe = this.m_oMetaDataDefMgr.save(this.m_oCurrUser,oMetaTable);
		}
		else
		{
			oReturnTalbe = oExistMetaTable;
		}
		return oReturnTalbe;
	}

	//根据表名查询元数据结构表
	private MetaDBTable findMetaDBTableByName(String sTableName) throws WCMException
	{
		// Returns the first match, or null when no table has that name.
		WCMFilter oFilter = new WCMFilter("","TableName=?","");
		oFilter.addSearchValues(sTableName);
		MetaDBTables oMetaTables = MetaDBTables.openWCMObjs(this.m_oCurrUser,oFilter);
		if(oMetaTables != null && !oMetaTables.isEmpty())
			return (MetaDBTable)oMetaTables.getAt(0);
		return null;
	}

	/**根据表ID和字段名称判断字段是否存在
		*@param iTableID 表ID
		*@param sFieldName 字段名称
		*@return 返回null或者元数据定义中已存在的对应的元数据字段
		*/
	private MetaDBField findMetaDBFieldByName(int iTableID,String sFieldName) throws WCMException
	{
		// Returns the first field of that table with that name, or null.
		WCMFilter oFilter = new WCMFilter("","TableId=? and FieldName=?","");
		oFilter.addSearchValues(iTableID);
		oFilter.addSearchValues(sFieldName);
		MetaDBFields oMetaFields = MetaDBFields.openWCMObjs(this.m_oCurrUser,oFilter);
		if(oMetaFields != null && !oMetaFields.isEmpty())
			return (MetaDBField)oMetaFields.getAt(0);
		return null;
	}

	/**根据视图ID和字段名称判断字段是否存在
		*@param iViewID 视图ID
		*@param sFieldName 字段名称
		*@return 返回null或者元数据定义中已存在的对应的元数据字段
		*/
	private MetaViewField findMetaViewFieldByName(int iViewID,String sFieldName) throws WCMException
	{
		// Returns the first view field of that view with that name, or null.
		WCMFilter oFilter = new WCMFilter("","ViewId=? and FieldName=?","");
		oFilter.addSearchValues(iViewID);
		oFilter.addSearchValues(sFieldName);
		MetaViewFields oViewFields = MetaViewFields.openWCMObjs(this.m_oCurrUser,oFilter);
		if(oViewFields != null && !oViewFields.isEmpty())
			return (MetaViewField)oViewFields.getAt(0);
		return null;
	}

	/**根据主数据表名称与视图名称查找视图
		* @param sMainTableName 元数据结构主数据表名
		* @param sViewName      元数据结构视图名称
		* @return 返回元数据结构视图
		*/
	private MetaView findViewByName(String sMainTableName,String sViewName) throws WCMException
	{
		// Returns the first view with that main table name and view name, or null.
		WCMFilter oFilter = new WCMFilter("","MainTableName=? and ViewName=?","");
		oFilter.addSearchValues(sMainTableName);
		oFilter.addSearchValues(sViewName);
		MetaViews oMetaViews = MetaViews.openWCMObjs(this.m_oCurrUser,oFilter);
		if(oMetaViews != null && !oMetaViews.isEmpty())
			return (MetaView)oMetaViews.getAt(0);
		return null;
	}

	/**处理分组信息
	 * */
	private void processMetaGroup(MetaView mv, XmlObject xmlObject) throws WCMException{
		int oldParentId = 0;
		int metaViewId = mv.getId();
		MetaViewFieldGroup group = (MetaViewFieldGroup)xmlObject.getCurrentObj();
		// The group's original ID comes from the convertor's mapping of converted objects to the
		// IDs they had in the XML.
		saveGroup(group,(Integer)m_convertor.getObjIdMapping().get(group),metaViewId);
	}

	/**
	 * Saves a group's ancestors first, recursively, so that a parent's new ID is known before the
	 * child is saved. It then records the old-to-new ID pair that processViewField relies on.
	 */
	private void saveGroup(MetaViewFieldGroup group,int oldId,int metaViewId) throws WCMException{
		int oldParentId = 0;
		oldParentId = group.getParentId();
		int groupId = 0;
		if(oldParentId!=0){
			// getKey returns every converted object whose old ID equals the parent's old ID, and
			// the first one is taken as the parent group.
			MetaViewFieldGroup oldParent = (MetaViewFieldGroup)(((ArrayList)getKey(new Integer(oldParentId))).get(0));
			oldId = (Integer)m_convertor.getObjIdMapping().get(group);
			saveGroup(oldParent,oldParentId,metaViewId);
		}
		// When the parent has already been stored, PARENTID is replaced by the parent's new ID.
		if(m_hCurrMetaViewFieldGroup.get(group.getParentId())!=null){
			group.setProperty("PARENTID",m_hCurrMetaViewFieldGroup.get(new Integer(group.getParentId())));
		}
		// A non-zero ID means the group was already saved, for example as the parent of an earlier
		// child, so it is not saved twice.
		if(group.getId() != 0)
			return;
		group.removeProperty("METAVIEWFIELDGROUPID");
		//去掉在本地服务器上应该重新生成的属性
		group.removeProperty("CRUSER");
		group.removeProperty("CRTIME");
		// The group is attached to the view being imported, not to the view ID from the XML.
		group.setProperty("METAVIEWID",metaViewId);
		group.save(m_oCurrUser);
		// The new ID is read after the save and stored against the old ID.
		groupId = group.getId();
		//把该项放到hashmap中。
		m_hCurrMetaViewFieldGroup.put(new Integer(oldId),new Integer(groupId));
	}

	/**根据value得到对应的key列表（可能有多个key，或者没有）
	 * */
	public Object getKey(Object value){
		// Searches the convertor's object-to-old-ID mapping.
		return getKey(null,value);
	}

	/**根据value得到对应的key列表（可能有多个key，或者没有）
	 * */
	public Object getKey(HashMap hm,Object value){
		// Scans every entry and returns an ArrayList of all keys whose value equals the argument;
		// the list is empty when none match. For example, {g1→5, g2→7} with 7 gives [g2]. Callers
		// cast the result.
		Object obj = null;
		if(hm==null)
			hm = (HashMap)m_convertor.getObjIdMapping();
		ArrayList al = new ArrayList();
		for(Iterator it =hm.entrySet().iterator();it.hasNext();){
			Map.Entry entry = (Map.Entry) it.next();
			if(entry.getValue().equals(value)){
				al.add(entry.getKey());
			}
		}
		return al;
	}
}
