package com.calbedor.components.metadata.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.common.ExceptionNumber;
import com.calbedor.components.metadata.definition.IMetaDataDefMgr;
import com.calbedor.components.metadata.definition.IMetaViewFieldGroupMgr;
import com.calbedor.components.metadata.definition.MetaDBField;
import com.calbedor.components.metadata.definition.MetaDBFields;
import com.calbedor.components.metadata.definition.MetaDBTable;
import com.calbedor.components.metadata.definition.MetaDBTables;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViewFieldGroup;
import com.calbedor.components.metadata.definition.MetaViewFields;
import com.calbedor.components.metadata.definition.xml.XMLToMetaDBTablesConvertor;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>从XML内容导入一个视图定义（视图、字段分组、视图字段）</p>
 * XML是MetaViewXMLConvertor输出的视图元素（XWCMVIEWINFO，其下为XWCMVIEWFIELDINFOS和
 * XWCMMETAVIEWFIELDGROUPS），也可以是MetaViewExporter导出的库表元素（XWCMTABLEINFO，其下为
 * XWCMDBFIELDINFOS和XWCMVIEWINFOS），此时取其中的第一个视图，并先导入库表的物理字段。<br>
 * 构造时指定了视图，则字段和分组导入到该视图中（已有的同名字段、同名分组保持不变）；
 * 否则新建视图，主表按XML中的主表名称查找，没有时新建。
 */
public class MetaViewImporter
{
	private static final Logger s_logger = Logger.getLogger(MetaViewImporter.class);

	/** 导入操作基于的用户 */
	private User m_oCurrUser = null;

	/** 导入到的视图，为null时新建视图 */
	private MetaView m_oTargetView = null;

	private IMetaDataDefMgr m_oMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");

	private IMetaViewFieldGroupMgr m_oFieldGroupMgr = (IMetaViewFieldGroupMgr) DreamFactory.createObjectById("IMetaViewFieldGroupMgr");

	/** XML中分组的ID到本地分组ID的对应 */
	private Map m_mGroupIds = new HashMap();

	/**
	 * This is set by parseXml. The group steps read its object-to-source-ID mapping, so parseXml
	 * must run first.
	 */
	private XMLToMetaDBTablesConvertor m_oConvertor = null;

	/**
	 * @param _oCurrUser 当前用户
	 * @param _oTargetView 导入到的视图，为null时新建视图
	 */
	public MetaViewImporter(User _oCurrUser, MetaView _oTargetView)
	{
		m_oCurrUser = _oCurrUser;
		m_oTargetView = _oTargetView;
	}

	/**
	 * 导入XML内容描述的视图定义
	 * @param _sXml XML内容
	 * @return 导入后的视图（新建的视图或构造时指定的视图）
	 * @throws WCMException XML无效或保存失败时
	 */
	public MetaView importFromXML(String _sXml) throws WCMException
	{
		if (CMyString.isEmpty(_sXml))
		{
			throw new WCMException(ExceptionNumber.ERR_PARAM_INVALID, I18NMessage.get(MetaViewImporter.class,
					"MetaViewImporter.label1", "没有传入视图定义的XML内容！"));
		}
		XmlObject[] arXmlObjs = parseXml(_sXml);

		// 找到视图节点，若是库表节点，记下库表节点
		XmlObject oXmlTable = null;
		XmlObject oXmlView = null;
		// The loop stops at the first view. A table node counts only if it has a view child, and
		// only its first view is used.
		for (int i = 0; oXmlView == null && i < arXmlObjs.length; i++)
		{
			Object oCurr = arXmlObjs[i].getCurrentObj();
			if (oCurr instanceof MetaView)
			{
				oXmlView = arXmlObjs[i];
			}
			else if (oCurr instanceof MetaDBTable)
			{
				XmlObject[] arViews = arXmlObjs[i].getChild("XWCMVIEWINFOS");
				if (arViews != null && arViews.length > 0)
				{
					oXmlTable = arXmlObjs[i];
					oXmlView = arViews[0];
				}
			}
		}
		// The first view child of a table node may hold another kind of object, so the type is
		// checked again here.
		if (oXmlView == null || !(oXmlView.getCurrentObj() instanceof MetaView))
		{
			throw new WCMException(ExceptionNumber.ERR_XMLELEMENT_NOTFOUND, I18NMessage.get(MetaViewImporter.class,
					"MetaViewImporter.label2", "导入的数据不正确,XML内容不是一个有效的视图定义."));
		}
		MetaView oSrcView = (MetaView) oXmlView.getCurrentObj();

		// 1 视图
		MetaView oView = m_oTargetView;
		MetaDBTable oMainTable = null;
		if (oView == null)
		{
			oMainTable = findOrCreateMainTable(oSrcView, oXmlTable);
			// These removals keep the source system's IDs, creator and owner off the saved view.
			// The main table is then set to the local one.
			oSrcView.removeProperty("VIEWINFOID");
			oSrcView.removeProperty("MainTableId");
			oSrcView.removeProperty("CRUSER");
			oSrcView.removeProperty("CRTIME");
			oSrcView.removeProperty("OWNERTYPE");
			oSrcView.removeProperty("OWNERID");
			oSrcView.setMainTable(oMainTable);
			oView = m_oMetaDataDefMgr.save(m_oCurrUser, oSrcView);
		}
		else
		{
			// An existing target view keeps its own properties; only its main table receives
			// missing physical fields.
			oMainTable = oView.getMainTable();
			if (oMainTable == null)
			{
				throw new WCMException(ExceptionNumber.ERR_OBJ_NULL, I18NMessage.get(MetaViewImporter.class,
						"MetaViewImporter.label3", "视图的主表没有找到！[ViewId=") + oView.getId() + "]");
			}
			// 库表中描述的物理字段先补充到已有视图的主表上
			if (oXmlTable != null)
				importDBFields(oMainTable, oXmlTable);
		}

		// 2 分组：先于字段处理，字段的分组ID要转换为本地的分组ID
		XmlObject[] arGroups = oXmlView.getChild("XWCMMETAVIEWFIELDGROUPS");
		// The first pass indexes every group by its source ID, so a child can import its parent
		// even when the parent comes later in the XML.
		Map mGroupsByOldId = new HashMap();
		for (int i = 0; arGroups != null && i < arGroups.length; i++)
		{
			MetaViewFieldGroup oGroup = (MetaViewFieldGroup) arGroups[i].getCurrentObj();
			// Groups without a recorded source ID are not indexed and never enter m_mGroupIds, so
			// fields cannot map to them.
			Integer oOldId = (Integer) m_oConvertor.getObjIdMapping().get(oGroup);
			if (oGroup != null && oOldId != null)
				mGroupsByOldId.put(oOldId, oGroup);
		}
		for (int i = 0; arGroups != null && i < arGroups.length; i++)
		{
			MetaViewFieldGroup oGroup = (MetaViewFieldGroup) arGroups[i].getCurrentObj();
			if (oGroup != null)
				importGroup(oView, oGroup, mGroupsByOldId, 0);
		}

		// 3 视图字段
		XmlObject[] arFields = oXmlView.getChild("XWCMVIEWFIELDINFOS");
		for (int i = 0; arFields != null && i < arFields.length; i++)
		{
			importViewField(oView, oMainTable, (MetaViewField) arFields[i].getCurrentObj());
		}

		// This runs after all fields are saved, also for an existing target view.
		m_oMetaDataDefMgr.createViewApplication(oView);
		return oView;
	}

	/**
	 * 把XML内容写入临时文件并转换为对象
	 */
	private XmlObject[] parseXml(String _sXml) throws WCMException
	{
		// The temp file is deleted on success and failure, and a failed delete only logs a
		// warning. Only CMyException is converted to ERR_FILEOP_WRITE.
		String sTempFile = FilesMan.getFilesMan().getNextFilePathName("ST", "xml");
		try
		{
			CMyFile.writeFile(sTempFile, _sXml, "UTF-8");
			m_oConvertor = new XMLToMetaDBTablesConvertor(1);
			return m_oConvertor.convertXml(sTempFile, null, null);
		}
		catch (CMyException e)
		{
			throw new WCMException(ExceptionNumber.ERR_FILEOP_WRITE, I18NMessage.get(MetaViewImporter.class,
					"MetaViewImporter.label4", "保存视图定义的XML内容失败！"), e);
		}
		finally
		{
			if (!CMyFile.deleteFile(sTempFile))
				s_logger.warn("Failed to delete the temporary file " + sTempFile);
		}
	}

	/**
	 * 按名称查找新视图的主表，没有找到时按XML（库表节点或视图的主表名称）新建
	 */
	private MetaDBTable findOrCreateMainTable(MetaView _oSrcView, XmlObject _oXmlTable) throws WCMException
	{
		MetaDBTable oSrcTable = _oXmlTable == null ? null : (MetaDBTable) _oXmlTable.getCurrentObj();
		// A table node's name takes precedence over the view's main table name.
		String sTableName = oSrcTable != null ? oSrcTable.getName() : _oSrcView.getMainTableName();
		if (CMyString.isEmpty(sTableName))
		{
			throw new WCMException(ExceptionNumber.ERR_XML_PROPERTY_REQUIRED, I18NMessage.get(MetaViewImporter.class,
					"MetaViewImporter.label5", "视图定义中没有指定主表名称！"));
		}
		MetaDBTable oTable = findMetaDBTableByName(sTableName);
		if (oTable == null)
		{
			if (oSrcTable == null)
			{
				// Without a table node, the new table carries only the name and the view's
				// description.
				oSrcTable = MetaDBTable.createNewInstance();
				oSrcTable.setName(sTableName);
				oSrcTable.setAnotherName(_oSrcView.getDesc());
			}
			oSrcTable.removeProperty("TABLEINFOID");
			oSrcTable.removeProperty("CRUSER");
			oSrcTable.removeProperty("CRTIME");
			oSrcTable.removeProperty("OWNERTYPE");
			oSrcTable.removeProperty("OWNERID");
			oTable = m_oMetaDataDefMgr.save(m_oCurrUser, oSrcTable);
		}
		// Physical fields are added whether the table was found or newly created.
		if (_oXmlTable != null)
			importDBFields(oTable, _oXmlTable);
		return oTable;
	}

	/**
	 * 把库表节点中的物理字段补充到本地库表上（已有的同名字段保持不变）
	 */
	private void importDBFields(MetaDBTable _oTable, XmlObject _oXmlTable) throws WCMException
	{
		XmlObject[] arDBFields = _oXmlTable.getChild("XWCMDBFIELDINFOS");
		for (int i = 0; arDBFields != null && i < arDBFields.length; i++)
		{
			MetaDBField oDBField = (MetaDBField) arDBFields[i].getCurrentObj();
			// Null entries and names already on the table are skipped; existing fields are never
			// changed.
			if (oDBField == null || findMetaDBFieldByName(_oTable.getId(), oDBField.getName()) != null)
				continue;
			oDBField.removeProperty("DBFIELDINFOID");
			oDBField.removeProperty("CRUSER");
			oDBField.removeProperty("CRTIME");
			oDBField.removeProperty("TABLEID");
			m_oMetaDataDefMgr.save(m_oCurrUser, _oTable, oDBField);
		}
	}

	/**
	 * 保存分组，父分组先保存；视图中已有同名分组时沿用
	 * @return 本地分组ID
	 */
	private int importGroup(MetaView _oView, MetaViewFieldGroup _oGroup, Map _mGroupsByOldId, int _nDepth)
			throws WCMException
	{
		// A group already imported by this instance, for example as the parent of an earlier
		// group, reuses its local ID, so each source group is saved only once.
		Integer oOldId = (Integer) m_oConvertor.getObjIdMapping().get(_oGroup);
		if (oOldId != null && m_mGroupIds.containsKey(oOldId))
			return ((Integer) m_mGroupIds.get(oOldId)).intValue();

		// 父分组
		int nParentId = 0;
		int nOldParentId = _oGroup.getParentId();
		MetaViewFieldGroup oOldParent = (MetaViewFieldGroup) _mGroupsByOldId.get(new Integer(nOldParentId));
		// The depth limit stops parent cycles. With three groups forming the cycle A→B→C→A,
		// recursion runs at depths 0, 1 and 2 and stops at 3. A group naming itself, or a parent
		// not in the XML, leaves it at the top level (0).
		if (nOldParentId > 0 && oOldParent != null && oOldParent != _oGroup && _nDepth < _mGroupsByOldId.size())
			nParentId = importGroup(_oView, oOldParent, _mGroupsByOldId, _nDepth + 1);

		// Name matching applies only when importing into a given view, so a new view always gets
		// fresh groups. A matched group keeps its own parent.
		MetaViewFieldGroup oLocal = m_oTargetView == null ? null : m_oFieldGroupMgr.findGroup(_oView, _oGroup.getGroupName());
		if (oLocal == null)
		{
			_oGroup.removeProperty("METAVIEWFIELDGROUPID");
			_oGroup.removeProperty("CRUSER");
			_oGroup.removeProperty("CRTIME");
			_oGroup.setMetaViewId(_oView.getId());
			_oGroup.setParentId(nParentId);
			_oGroup.save(m_oCurrUser);
			oLocal = _oGroup;
		}
		if (oOldId != null)
			m_mGroupIds.put(oOldId, new Integer(oLocal.getId()));
		return oLocal.getId();
	}

	/**
	 * 保存视图字段：视图中已有同名字段时不变；对应的物理字段按名称在主表中查找，
	 * 没有时由保存过程在主表中创建
	 */
	private void importViewField(MetaView _oView, MetaDBTable _oMainTable, MetaViewField _oField) throws WCMException
	{
		if (_oField == null || findMetaViewFieldByName(_oView.getId(), _oField.getName()) != null)
			return;

		// These are read before their properties are removed below.
		int nOldGroupId = _oField.getPropertyAsInt("FIELDGROUPID", 0);
		String sDBName = _oField.getDBName();
		_oField.removeProperty("VIEWFIELDINFOID");
		_oField.removeProperty("CRUSER");
		_oField.removeProperty("CRTIME");
		_oField.removeProperty("TABLEID");
		_oField.removeProperty("ViewId");
		_oField.removeProperty("DBFIELD");
		_oField.removeProperty("FIELDGROUPID");
		// A field whose source group was not mapped, or had group 0, ends with group 0.
		Integer oGroupId = (Integer) m_mGroupIds.get(new Integer(nOldGroupId));
		_oField.setFieldGroupId(oGroupId == null ? 0 : oGroupId.intValue());

		// The physical field is matched by name in the main table only. With no match, DBField and
		// TableId stay unset.
		MetaDBField oDBField = CMyString.isEmpty(sDBName) ? null : findMetaDBFieldByName(_oMainTable.getId(), sDBName);
		if (oDBField != null)
		{
			_oField.setDBField(oDBField.getId());
			_oField.setTableId(oDBField.getTableId());
		}
		m_oMetaDataDefMgr.save(m_oCurrUser, _oView, _oField);
	}

	private MetaDBTable findMetaDBTableByName(String _sTableName) throws WCMException
	{
		WCMFilter oFilter = new WCMFilter("", "TableName=?", "");
		oFilter.addSearchValues(_sTableName);
		MetaDBTables oTables = MetaDBTables.openWCMObjs(m_oCurrUser, oFilter);
		if (oTables != null && !oTables.isEmpty())
			return (MetaDBTable) oTables.getAt(0);
		return null;
	}

	private MetaDBField findMetaDBFieldByName(int _nTableId, String _sFieldName) throws WCMException
	{
		WCMFilter oFilter = new WCMFilter("", "TableId=? and FieldName=?", "");
		oFilter.addSearchValues(_nTableId);
		oFilter.addSearchValues(_sFieldName);
		MetaDBFields oFields = MetaDBFields.openWCMObjs(m_oCurrUser, oFilter);
		if (oFields != null && !oFields.isEmpty())
			return (MetaDBField) oFields.getAt(0);
		return null;
	}

	private MetaViewField findMetaViewFieldByName(int _nViewId, String _sFieldName) throws WCMException
	{
		WCMFilter oFilter = new WCMFilter("", "ViewId=? and FieldName=?", "");
		oFilter.addSearchValues(_nViewId);
		oFilter.addSearchValues(_sFieldName);
		MetaViewFields oFields = MetaViewFields.openWCMObjs(m_oCurrUser, oFilter);
		if (oFields != null && !oFields.isEmpty())
			return (MetaViewField) oFields.getAt(0);
		return null;
	}
}
