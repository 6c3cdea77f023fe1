/*
 * Imports content records into a metadata view from an XML file or from a ZIP that holds XML files
 * plus the files they reference. importFromFile resolves the paths, stores them in instance fields
 * and sends XML to importFromXML; a ZIP goes to importFromZip, which unzips to a temp directory
 * and calls importFromXML once per XML file. Each converted record is assigned a channel, has its
 * non-main-table, HTML, appendix, date and enum/flag fields rewritten, and is saved. Its appendix
 * children are then copied out of the temp directory. Every outcome goes into the shared Reports
 * object, which the caller gets back.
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

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 元数据正文的导入器
 * <p>
 * 
 */
public class MetaViewDataImporter {

	/**
	 * Shared by every instance; used to log records that are skipped for lack of a channel.
	 */
	private static Logger logger = Logger.getLogger(MetaViewDataImporter.class);

	// 构造函数传入的属性
	private MetaView m_oDstView =  null;

	/**
	 * Target channel when importing into the current channel; otherwise only its site id is used,
	 * to look channels up by name.
	 */
	private Channel m_oDstChannel = null;

	private User m_oCurrUser = null;

	/**
	 * Absolute path set by importFromFile before dispatch; importFromZip reads it both to unzip
	 * and to delete the ZIP.
	 */
	private String m_sCurrImportFile = null;
	
	private String m_sCurrXSLFile = null;
	
	/**
	 * Stays null except during a ZIP import whose unzip succeeded; rendAppendixFields and
	 * processAppendix return at once while it is null, so plain XML imports copy no files.
	 */
	private String m_sUnZIPTempPath = null;

	/**
	 * When true every record goes to m_oDstChannel and m_oDstView; when false each record's own
	 * channel is looked up.
	 */
	private boolean bImportToCurrChannel = true;

	/**
	 * Used only when bImportToCurrChannel is false: true looks the channel up by the record's
	 * CHNLNAME, false by its ChannelId.
	 */
	private boolean bImportByChnlName = true;
	
	/**
	 * Passed to XMLToMetaViewData on each conversion.
	 */
	private int m_nImportType = 1;
	
	private Reports m_oCurrReports = null; //导入记录

	/**
	 * Static, yet the constructor assigns it, so each new importer replaces the manager seen by
	 * all instances.
	 */
	private static IMetaDataDefCacheMgr m_oDataDefCacheMgr = null;
	
	private static IMetaViewEmployerMgr m_oMetaViewEmployerMgr = null;
	
	private static final String CHILD_TAG_APPENDIXES = "WCMAPPENDIXS";	

	/**
	 * All three arguments are kept as given; m_oDstView may later be replaced per record when
	 * records are routed to their own channels.
	 */
	public MetaViewDataImporter(User oCurrUser, MetaView oDstView, Channel oDstChannel) {
		//必须要传入当前操作用户
		m_oCurrUser = oCurrUser;

		//所要导入的数据到底属于哪个元数据，
		//当然和当前导入记录的栏目是一致的
		m_oDstView = oDstView;

		m_oDstChannel = oDstChannel;

		//得到元数据关联的表结构的定义缓存管理类
		m_oDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory.createObjectById("IMetaDataDefCacheMgr");

		m_oMetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
	}

	/**
	 * 信息导入函数<br>
	 * 成功则将导入文件删除，
	 * 但是失败不会将文件删除
	 * <p>
	 * @param xslFile 
	 *        xls到xml的xsl文件
	 * @throws WCMException
	 */
	public Reports importFromFile(int nImportType, String sImportFile, String xslFile)throws WCMException {
		// A fresh Reports per call, so results from an earlier import on the same instance are not
		// carried over.
		m_oCurrReports = new Reports(I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label2","导入记录!"));
		String sFileType = CMyFile.extractFileExt(sImportFile);
		// A name with no extension is reported as a failure and returned without throwing.
		if (sFileType == null || (sFileType = sFileType.trim()).length() == 0) {
			m_oCurrReports.addFailedReport(I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label3","参数[ImportFile=")+sImportFile+I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label4","]不正确！没有后缀名"), null);
			return m_oCurrReports; //文件类型不正确
		}
		//统一转换成大写的扩展名字符串
		sFileType = sFileType.toUpperCase();
		String sCurrImportFile = null, sCurrXSLFile = null;
		try {
			// Throws when the file can be neither found as given nor mapped as a managed file;
			// that is turned into a failed report.
			sCurrImportFile = converToAbsoluteFileName(sImportFile);
			sCurrXSLFile = xslFile;
		} catch (Exception e) {
			//文件没有找到，使用导入记录把错误记录下来
			m_oCurrReports.addFailedReport(I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label5","导入的文件有误！（不存在或者文件名规则不对）"), e);
			return m_oCurrReports;
		}
		try {
			// An empty XSL name is left as is and handed on to the converter unchanged.
			if(!CMyString.isEmpty(sCurrXSLFile)){
				sCurrXSLFile = converToAbsoluteFileName(sCurrXSLFile);
			}
		} catch (Exception e) {
			//文件没有找到，使用导入记录把错误记录下来
			m_oCurrReports.addFailedReport(I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label6","XSL文件有误！（不存在或者文件名规则不对）"), e);
			return m_oCurrReports;
		}
		
		// Set only after both paths resolve, because importFromXML and importFromZip read these
		// fields rather than parameters.
		m_sCurrImportFile = sCurrImportFile;
		m_sCurrXSLFile = sCurrXSLFile;
		m_nImportType = nImportType;

		//根据后缀名，使用不同的方法
		if (sFileType.equals("XML")) {
			importFromXML(sCurrImportFile);
		} else if (sFileType.equals("ZIP")) {
			importFromZip();
		} else {
			//不支持的文件
			m_oCurrReports.addFailedReport(I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label7","不支持的文件类型[FileExt=")+sFileType+ I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label8","]不正确！"), null);
			return m_oCurrReports;	//文件类型不支持
		}
		// 只要失败接收器结果不为空就不删除，
		// 如果失败接收器为空则成功接收器为导入成功的条目数
		if (m_oCurrReports.getSucessedReporter().size() > 0 && m_oCurrReports.getFailedReporter().isEmpty()) {
			m_oCurrReports.setTitle(I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label9","导入记录成功!"));
			CMyFile.deleteDir(sCurrImportFile);
		} else {
			m_oCurrReports.setTitle(I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label10","导入记录时出现错误!"));
			// No successes and no failures, for example a ZIP with no usable XML file, ends in an
			// exception instead of a report.
			if(m_oCurrReports.getFailedReporter().isEmpty()) {
				throw new WCMException(I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label21","导入的操作方式选择错误。"));
			}
		}
		return m_oCurrReports;
	}

	/**
	 * 设置是否把数据导入到当前栏目
	 */
	public void setImportToCurrChannel(boolean bImportToCurrChannel) {
		this.bImportToCurrChannel = bImportToCurrChannel;
	}

	public boolean isImportToCurrChannel() {
		return bImportToCurrChannel;
	}

	/**
	 * 设置是否按匹配的名称来导入<br>
	 * 否则按照原来的栏目ID导入到原来栏目<br>
	 */
	public void setImportByChnlName(boolean bImportByChnlName) {
		this.bImportByChnlName = bImportByChnlName;
	}

	public boolean isImportByChnlName() {
		return bImportByChnlName;
	}

	/**
	 * 从XML文件中导入
	 * <p>
	 * @param sXMLFile
	 */
	private void importFromXML(String sXMLFile) {
		// Appendix child elements are registered so processAppendix can read them as Appendix
		// objects.
		AbstractXmlToObjConverter oXMLAnal = new XMLToMetaViewData(m_nImportType);
		oXMLAnal.registPersistentObj("WCMAPPENDIX", Appendix.class);
		XmlObject[] aXmlObjs = null;
		try {
			aXmlObjs = oXMLAnal.convertXml(sXMLFile, m_sCurrXSLFile, null);
		} catch (Throwable e) { // 不管出现什么样的错误都将其记录
			m_oCurrReports.addFailedReport(
					I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label11","将XML转换成Obj失败！[XML=")+sXMLFile+"]",
					e);
			return;
		}
		int nLen = aXmlObjs.length;
		MetaViewData oCurrMetaViewData = null;
		// Maps lowercased non-XML entry names from the ZIP index to their index values; it stays
		// empty for a plain XML import, so rendHtmlFields then leaves HTML unchanged.
		HashMap oFiles = new HashMap(10, 1.0f);
		if (m_oZIPUtil != null) {
			Hashtable oAllFilesTable = m_oZIPUtil.getAllFileNameIndex();
			Enumeration oEnum = oAllFilesTable.keys();
			String sKey = null;
			while (oEnum.hasMoreElements()) {
				sKey = ((String) oEnum.nextElement());
				if(CMyFile.extractFileExt(sKey).equalsIgnoreCase("xml")){
					continue;
				}
				oFiles.put(sKey.toLowerCase(), oAllFilesTable.get(sKey));
			} // end while hasMoreElements
		}
		// Records run from last to first, but reports use i + 1, so with three records the first
		// report is for record 3.
		for (int i = nLen - 1; i >= 0; i--) { // end for
			try {
				// Each record is in its own try block, so one failure is reported and the loop
				// moves on to the next record.
				oCurrMetaViewData = (MetaViewData) aXmlObjs[i].getCurrentObj();
				//导入的数据去掉一些数据，
				//恢复为插入的时候再自动生成，不能使用导出的值，
				oCurrMetaViewData.removeProperty("MetaDataId");
				// The exported id is dropped so save inserts a new row with an id generated then.
				oCurrMetaViewData.setMetaDataId(0);	
				// 导入到当前栏目
				if (isImportToCurrChannel()) {
					oCurrMetaViewData.setProperty("CHANNELID",
							this.m_oDstChannel.getId());
					oCurrMetaViewData.setView(m_oDstView);
				} else { 
					Channel oCurrChannel = null;
					//先按照栏目名称张导入			
					if (isImportByChnlName()) {
						// Looks the name up only in the target channel's site.
						oCurrChannel = Channel.findByName(m_oDstChannel.getSiteId(), oCurrMetaViewData.getPropertyAsString("CHNLNAME") );
					} else {
						oCurrChannel = Channel.findById(oCurrMetaViewData.getPropertyAsInt("ChannelId",0));
					}
					//没有找到对应的栏目，按照退回处理！不导入该正文
					if (oCurrChannel == null) {
						logger.warn("omited a metaviewdata import because the original channel do not existed!");
						m_oCurrReports
								.addFailedReport(
								I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label13","将第[")+ (i + 1) + I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label15","]条记录入库时出现错误！"),
										new WCMException(
												I18NMessage.makeObjectNotFound(
														new String[] { String.valueOf(oCurrMetaViewData.getPropertyAsString("CHNLNAME")), 
																	   String.valueOf(oCurrMetaViewData.getPropertyAsInt("ChannelId",0)),
																	   WCMTypes.getLowerObjName(Channel.OBJ_TYPE)
																	 }
												)
										)
								);
						continue;
					}
					// Replaces the instance field, so the view picked for this record is the one
					// dowithOtherDatasOfOtherTable reads next.
					m_oDstView = m_oMetaViewEmployerMgr.getViewOfEmployer(oCurrChannel);
					oCurrMetaViewData.setProperty("CHANNELID", oCurrChannel.getId());
					oCurrMetaViewData.setView(m_oDstView);
				}
				// Must run before the render steps: it strips the fields stored outside the main
				// table and puts the looked-up table ids in their place.
				if(m_oDstView.isMultiTable()){
					dowithOtherDatasOfOtherTable(oCurrMetaViewData);
				}
				// The render steps read the field definitions of the view set just above, so
				// setView must already have been called.
				this.rendHtmlFields(oCurrMetaViewData, oFiles);
				MetaDataCenterClassInfoHelper.renderClassInfoFields(oCurrMetaViewData);
				this.rendAppendixFields(oCurrMetaViewData);
				this.rendDateFields(oCurrMetaViewData);
				this.rendSpecialFields4Excel(oCurrMetaViewData);
				//在保存之前先把所有的国际化字段翻译好
				oCurrMetaViewData.translateFields();
				//设置创建者,修改者
				oCurrMetaViewData.save(m_oCurrUser);
				m_oCurrReports.addSucessedReport(I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label13","将第[")+(i+1) + I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label14","]条记录入库成功！"));
				// Needs the id produced by save, so it must follow it; a failure here or in the
				// flow start adds a failed report for a record already counted as saved.
				processAppendix(aXmlObjs[i], oCurrMetaViewData.getId());
				// The workflow start depends on the system setting DOCIMPORT_INTO_FLOW, "false"
				// when unset, and runs as the document's creator.
				if(	"true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("DOCIMPORT_INTO_FLOW","false"))){
					Document oDocument = oCurrMetaViewData.getDocument();
					WCMProcessServiceHelper.startDocumentInFlow(oDocument.getCrUser(), oDocument, true);
				}
			} catch (Throwable err) {
				m_oCurrReports.addFailedReport(
						I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label13","将第[")+(i+1) + I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label15","]条记录入库时出现错误！"),
						err);
			} // end try{}
		} // end for
		// Not reached when XML conversion fails, since that path returns earlier.
		MetaDataCenterClassInfoHelper.destory();
	}

	/**
	 * 对除主表之外的所有表的数据进行处理, 
	 * 实际上就是把除主表之外的表ID连入主表ID中,
	 * 不过需要确定新的表ID是否存在, 如果存在, 主表就使用新的Id<br>
	 * 另外, 如果除主表之外的其它表, 
	 * 出现任何一个字段的值不能用于查询时, 
	 * 其它表将被忽略<br>
	 * 在函数的最后需要构造对应的SQL语句, 查询到除主表外每个表的主键ID，
	 *然后根据是否查到来为oCrtMetaViewData赋值<br>
	 * 而且如果除主表的外多个额外表的实体字段都没有值，
	 *则跳过，不会赋值<br>
	 * 函数中引用的表数据的ID字段都为表名+ID
	 * @throws WCMException
	 * @throws CMyException
	 */
	private void dowithOtherDatasOfOtherTable(MetaViewData oCrtMetaViewData)
			throws WCMException, CMyException {
		//key为表名,value为查询表ID的Filter
		HashMap oTableQueryFilterMap = new HashMap();
		//得到关联元数据包含的各个字段的定义
		HashMap oColInfos = m_oDataDefCacheMgr.getMetaViewFields(m_oDstView.getId());
		//如果有某个字段的值不能用于查询时,放弃查询其它表的ID
		boolean bSkipInsert = false;
		// Field order follows HashMap iteration, so which fields come before one that sets
		// bSkipInsert is not fixed.
		for (Iterator it = oColInfos.values().iterator(); it.hasNext(); ) {
			MetaViewField oCurrField = (MetaViewField) it.next();
			if (oCurrField == null || oCurrField.isFromMainTable()) {
				continue;
			}
			if (bSkipInsert) {
				//也要把对应的字段的值从对象中删除掉，
				//省得到了入库的时候仍然出现错误
				oCrtMetaViewData.removeProperty(oCurrField.getName());
				continue;
			}
			int nCurrColType = oCurrField.getType();
			// Fields of type codes 8, 12 or 16, or of length 500 or more, are removed and never
			// used to match rows.
			if(oCurrField.getLength() >= 500 || nCurrColType == 8 
					|| nCurrColType == 16 
					|| nCurrColType == 12){
				oCrtMetaViewData.removeProperty(oCurrField.getName());
				continue;
			}
			//处理一下，把大数据类型的字段忽略不算
			if (oCurrField.getDBType() == java.sql.Types.CLOB) {
				continue;
			}

			// Filters are keyed by upper-case table name, so all fields of one table are ANDed
			// into one query.
			String sCurrTable = oCurrField.getTableName().toUpperCase();
			WCMFilter oNewFilter = makeQueryOtherDataIdFilter(oCurrField, (WCMFilter) oTableQueryFilterMap.get(sCurrTable) , oCrtMetaViewData);
			// A null comes back when a value cannot be parsed for its DB type, or when the value
			// is empty and the table has no filter yet; either sets bSkipInsert.
			if (oNewFilter != null) {
				oTableQueryFilterMap.put(sCurrTable, oNewFilter);
			} else {
				bSkipInsert = true;
			}

			// 删除掉当前数据，这些字段不属于主表，
			// 不能直接插入
			oCrtMetaViewData.removeProperty(oCurrField.getName());
		} //end for getMetaViewFields()
		// Once any value is unusable, no table id is looked up at all; since each visited field
		// was removed, every non-main field except CLOB ones ends up gone.
		if (bSkipInsert) {
			//有不能用于查询的值时,清掉所有的查询条件
			oTableQueryFilterMap.clear();
		}
		//根据关联的表以及Filter查询出除主表外的表ID
		String sCurrTable = null;
		WCMFilter oCurrFilter = null;
		int nTableId;
		Iterator it = oTableQueryFilterMap.keySet().iterator();
		DBManager oDBMgr = DBManager.getDBManager();
		for (; it.hasNext(); ) {
			sCurrTable = (String) it.next();
			oCurrFilter = (WCMFilter) oTableQueryFilterMap.get(sCurrTable);
			// Runs the filter as a query that returns one int; zero or less means no matching row,
			// and then no id is set.
			nTableId = oDBMgr.sqlExecuteIntQuery(oCurrFilter);
			if (nTableId <= 0) {
				continue;
			}
			//把ID设置到正文的对应字段当中
			oCrtMetaViewData.setProperty(oCurrFilter.getFrom() + "ID", nTableId);
		}
	}

	private WCMFilter makeQueryOtherDataIdFilter(MetaViewField oCurrField,
			WCMFilter oFilter, MetaViewData oCrtMetaViewData)
			throws CMyException {
		// Appends one "column=?" clause and its typed value to the table's filter, creating the
		// filter on the first usable field.
		String sValue = oCrtMetaViewData.getPropertyAsString(oCurrField.getName());
		if (CMyString.isEmpty(sValue)) {
			return oFilter;
		}
		String sWhere = null;
		// For a table whose first field is COL1 with value "12" the where becomes "COL1=?"; a
		// second field COL2 makes it "COL1=? and COL2=?".
		if (oFilter == null) {
			sWhere = oCurrField.getDBName() + "=?";
			oFilter = new WCMFilter(
					MetaDataConstants.makeTrueTableName(oCurrField.getTableName()).toUpperCase(), 
					sWhere, "", "MetaDataId");
		} else {
			sWhere = oFilter.getWhere() + " and " + oCurrField.getDBName() + "=?";
		}
		oFilter.setWhere(sWhere);
		switch (oCurrField.getDBType()) {
		case java.sql.Types.INTEGER:
			int nValue;
			// A non-numeric value like "12a" gives null, which makes the caller drop all table
			// lookups for this record.
			try {
				nValue = Integer.parseInt(sValue);
			} catch (Throwable err) {
				return null;
			}
			oFilter.addSearchValues(nValue);
			break;
		case java.sql.Types.FLOAT: {
			float fValue;
			try {
				fValue = Float.parseFloat(sValue);
			} catch (Throwable err) {
				return null;
			}
			oFilter.addSearchValues(fValue);
			break;
		}
		case java.sql.Types.DOUBLE:
			double dValue;
			try {
				dValue = Double.parseDouble(sValue);
			} catch (Throwable err) {
				return null;
			}
			oFilter.addSearchValues(dValue);
			break;
		// Dates must pass testDateFormat; otherwise null is returned, as for numbers that fail to
		// parse.
		case java.sql.Types.TIMESTAMP:
			CMyDateTime oTmpTime = new CMyDateTime();
			if (oTmpTime.testDateFormat(sValue)) {
				oTmpTime.setDateTimeWithString(sValue);
				oFilter.addSearchValues(oTmpTime);
			} else {
				return null;
			}
			break;
		default:
			oFilter.addSearchValues(sValue);
			break;
		// end switch()
		}
		return oFilter;
	}

	/**
	 * 对附件进行处理, 把附件保存到相应的位置
	 * <p>
	 * （不关心附件是否有效之类的东东)
	 * @param oCrtMetaViewData
	 * @throws WCMException
	 */
	private void rendAppendixFields(MetaViewData oCrtMetaViewData)
			throws WCMException {
		// Appendix files exist only in an unzipped ZIP, so a plain XML import leaves these fields
		// as they are.
		if (m_sUnZIPTempPath == null) {
			return ;
		}
		//得到元数据关联的各个字段定义的缓存
		HashMap oColInfos = m_oDataDefCacheMgr.getMetaViewFields(oCrtMetaViewData
				.getMetaView().getId());
		for (Iterator it = oColInfos.values().iterator(); it.hasNext(); ) {
			MetaViewField oCurrField = (MetaViewField) it.next();
			if (oCurrField == null) {
				continue;
			}
			if (oCurrField.getType() != 8) {
				continue;
			}
			String sCurrColName = oCurrField.getName();
			String sValue = oCrtMetaViewData.getFinalPropertyAsString(sCurrColName);
			if (CMyString.isEmpty(sValue)) {
				continue;
			}
			sValue = sValue.trim();
			// The field value encodes a list of appendixes; each entry's name is rewritten in
			// place, then the list is encoded back.
			MetaViewData.FieldAppendix oAppendixes[] = MetaViewData.getFieldAppendixes(sValue);
			String sCurrFile = null, sNewFile = null;
			for (int n = 0; n < oAppendixes.length; n++) {
				sCurrFile = oAppendixes[n].getName();
				// The name must resolve inside the temp directory and exist there; otherwise it is
				// set to an empty string and nothing is copied.
				if (!isFileInDir(m_sUnZIPTempPath, sCurrFile)
						|| !CMyFile.fileExists(m_sUnZIPTempPath + sCurrFile)) {
					logger.debug(
							I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label16","附件[")+m_sUnZIPTempPath + sValue+ I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label17","]不存在，所以忽略"));
					oAppendixes[n].setName("");
					continue;
				}
				FilesMan oFM = FilesMan
						.getFilesMan();
				// Each kept file gets a new managed name under the P0 type, with its extension
				// kept, and is copied to the path mapped for that name.
				sNewFile = oFM.getNextFileName("P0",
						CMyFile.extractFileExt(sCurrFile));
				String sRenderedFile = oFM.mapFilePath(
						sNewFile, 0);
				// On a copy failure the entry keeps its original name and only a warning is
				// recorded.
				try {
					CMyFile.copyFile(m_sUnZIPTempPath + sCurrFile,
							sRenderedFile + sNewFile);
					oAppendixes[n].setName(sNewFile);
				} catch (CMyException e) {
					m_oCurrReports.addWarnedReport(I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label18","处理附件失败！[DocId=")+ m_sUnZIPTempPath + sCurrFile + "]", e);
					continue;
				}
			}
			// Written back even when no entry changed, so every non-empty value of type code 8 is
			// re-encoded.
			oCrtMetaViewData.setPropertyWithString(sCurrColName, MetaViewData.getTransformFieldAppendixes(oAppendixes));
		}
	}

	/**
	 * 把从Excel中导出的时间的值，转换成人们能看得懂的时间
	 * @param oCrtMetaViewData
	 * @throws CMyException 
	 */
	private void rendDateFields(MetaViewData oCrtMetaViewData)
			throws  CMyException{
		HashMap oColInfos = m_oDataDefCacheMgr.
				getMetaViewFields(oCrtMetaViewData.getMetaView().getId());
		Iterator it = oColInfos.values().iterator();
		for (; it.hasNext(); ) {
			MetaViewField oCurrField = (MetaViewField) it.next();
			if (oCurrField == null) {
				continue;
			}
			if (oCurrField.getType() != 11) {
				continue;
			}
			String sCurrColName = oCurrField.getName();
			String sValue = oCrtMetaViewData.getFinalPropertyAsString(sCurrColName);
			if (CMyString.isEmpty(sValue)) {
				continue;
			}
			sValue = sValue.trim();
			// Only values of type code 11 that parse as integers are converted; the first value
			// that does not parse ends the method at once.
			int nDays = 0;
			try{
				nDays = Integer.parseInt(sValue);
			}catch(NumberFormatException e){
				return; //不是数字，表示不需要转换
			}
			//通过计算天数，来填充获得当前处理的字段的日期值
			oCrtMetaViewData.setPropertyWithString(sCurrColName,"1900-01-01");
			// The field is set to 1900-01-01 and read back as a date to get a base to add to; a
			// value of 45000 adds 44998 through dateAdd(3, nDays - 2).
			CMyDateTime oDate = oCrtMetaViewData.getPropertyAsDateTime(sCurrColName);
			oCrtMetaViewData.setProperty(sCurrColName, oDate.dateAdd(3, nDays-2));
		}
	}
	
	/**
	 * 把Excel中的枚举字段及数字字段特别的转换处理一下<br>
	 * 
	 * @param oCrtMetaViewData
	 * @throws WCMException
	 */
	private void rendSpecialFields4Excel(MetaViewData oCrtMetaViewData)
			throws WCMException {
		//得到元数据关联的各个字段定义的缓存
		HashMap oColInfos = m_oDataDefCacheMgr.getMetaViewFields(oCrtMetaViewData
				.getMetaView().getId());
		for (Iterator it = oColInfos.values().iterator(); it.hasNext(); ) {
			MetaViewField oCurrField = (MetaViewField) it.next();
			if (oCurrField == null || !oCurrField.isFromMainTable()) {
				continue;
			}
			String sCurrColName = oCurrField.getName();
			String sValue = oCrtMetaViewData.getFinalPropertyAsString(sCurrColName);
			if (CMyString.isEmpty(sValue)) {
				continue;
			}
			sValue = sValue.trim();
			
			// Only main-table fields are rewritten; formatOfEnumValue picks the handling from the
			// field's type code.
			switch(MetaDataConstants.formatOfEnumValue(oCurrField.getType())) {
			case -1 :		
				// Each comma-separated part that is a key of this map and not also one of its
				// values is replaced by its mapped value; with "Red" mapped to "1", "Red,Blue"
				// becomes "1,Blue".
				HashMap oEnmValues = oCurrField.getEnmValueMap(false);
				String sValues [] = sValue.split(",");
				if(sValues != null && sValues.length > 0){
					for(int n=0;n < sValues.length;n++) {
						String sCurr = sValues[n];
						if((!oEnmValues.containsKey(sCurr))
								|| oEnmValues.containsValue(sCurr))
								{
							continue;
						} else {
							sValues[n] = (String) oEnmValues.get(sCurr);
						}
					}
				}
				sValue = CMyString.join(sValues,",");
				break;		
			// An integer value is kept; otherwise the localized labels for yes and no become "1"
			// and "0", and any other text is kept as is.
			case 5 :    //INT值不是数字时，把“是”/“否”转换成1/0
				try {
					Integer.parseInt(sValue);
				}catch (NumberFormatException oE) {
					if(sValue.equals(I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label23","是")))
						sValue = "1";
					if(sValue.equals(I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label24","否")))
						sValue = "0";
					
				}
				break;
			default:
				break;
			}
			// Every non-empty main-table value is written back trimmed, even when no case above
			// changed it.
			oCrtMetaViewData.setProperty(sCurrColName, sValue);
		}
	}
	/*********************************************************************
	 * 处理所有的HTML格式的字段, 替换其中引用的ZIP包内的文件<br>
	 * @param oCrtMetaViewData
	 *************************************************************************/
	private void rendHtmlFields(MetaViewData oCrtMetaViewData, HashMap oFile)
			throws WCMException {
		//得到元数据关联的各个字段定义的缓存
		HashMap oColInfos = m_oDataDefCacheMgr.getMetaViewFields(oCrtMetaViewData
				.getMetaView().getId());
		// Without ZIP entries to resolve, HTML values are only written back unchanged.
		boolean bHasContent = !oFile.isEmpty();
		for (Iterator it = oColInfos.values().iterator(); it.hasNext(); ) {
			MetaViewField oCurrField = (MetaViewField) it.next();
			if (oCurrField == null) {
				continue;
			}
			if (oCurrField.getType() != 12 && oCurrField.getType() != 16) {
				continue;
			}
			String sCurrColName = oCurrField.getName();
			String sValue = oCrtMetaViewData.getFinalPropertyAsString(sCurrColName);
			if (CMyString.isEmpty(sValue)) {
				continue;
			}
			// saveHTMLContentFromOut gets the lowercased entry-name map built in importFromXML.
			if(bHasContent){
				sValue = HTMLContent.saveHTMLContentFromOut(sValue,oFile);
			}
			oCrtMetaViewData.setPropertyWithString(sCurrColName, sValue);
		}
	}

	/**
	 *  *******************************************************************<br>
	 *  处理所有的HTML格式的字段, 替换其中引用的ZIP包内的文件<br>
	 *  *******************************************************************<BR>
	 *  @param oCrtMetaViewData
	 */
	void rendHTMLFields(MetaViewData oCrtMetaViewData)
			throws WCMException {
		// Builds its own lowercased entry map from the ZIP index, the same way importFromXML does,
		// and returns when no ZIP was opened or it has no non-XML entries.
		if (m_oZIPUtil == null) {
			return;
		}
		Hashtable oAllFilesTable = m_oZIPUtil.getAllFileNameIndex();
		HashMap oFiles = new HashMap(oAllFilesTable.size());
		Enumeration oEnum = oAllFilesTable.keys();
		String sKey = null;
		while (oEnum.hasMoreElements()) {
			sKey = ((String) oEnum.nextElement());
			if(CMyFile.extractFileExt(sKey).equalsIgnoreCase("xml")){
				continue;
			}
			oFiles.put(sKey.toLowerCase(), oAllFilesTable.get(sKey));
		} // end while hasMoreElements
		if(oFiles.isEmpty()){
			return ;
		}		
		//得到元数据关联的各个字段定义的缓存
		HashMap oColInfos = m_oDataDefCacheMgr.getMetaViewFields(oCrtMetaViewData
				.getMetaView().getId());
		for (Iterator it = oColInfos.values().iterator(); it.hasNext(); ) {
			MetaViewField oCurrField = (MetaViewField) it.next();
			if (oCurrField == null) {
				continue;
			}
			if (oCurrField.getType() != 12 && oCurrField.getType() != 16) {
				continue;
			}
			String sCurrColName = oCurrField.getName();
			String sValue = oCrtMetaViewData.getFinalPropertyAsString(sCurrColName);
			if (CMyString.isEmpty(sValue)) {
				continue;
			}
			sValue = HTMLContent.saveHTMLContentFromOut(sValue,oFiles);
			oCrtMetaViewData.setPropertyWithString(sCurrColName, sValue);
		}
	}

	/**
	 * Set by importFromZip and read by importFromXML to build the entry map; it keeps pointing to
	 * the last ZIP after the import ends.
	 */
	private CMyUnZipFile m_oZIPUtil = null;

	/**
	 * 使用ZIP包中的XML导入的函数<br>
	 * 解压到导入文件所在目录下以当前时间命名的临时目录中
	 */
	private void importFromZip() {
		// The temp directory sits beside the ZIP and is named from the current time in
		// milliseconds, with a trailing separator so names can be appended straight to it.
		m_sUnZIPTempPath = CMyFile.extractFilePath(m_sCurrImportFile);
		m_sUnZIPTempPath = m_sUnZIPTempPath+ "temp"+ System.currentTimeMillis()+ File.separator;
		try {
			// Only XML entries are filtered; doUnZipAnd unpacks into the temp directory and keeps
			// the list of filtered files.
			m_oZIPUtil = new CMyUnZipFile(m_sCurrImportFile , m_sUnZIPTempPath);
			try {
				m_oZIPUtil.addFileExtFilters("XML");
				m_oZIPUtil.doUnZipAnd();
			} catch (CMyException oEx) {
				m_oCurrReports
						.addFailedReport(
								I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label19","Zip文件解压失败![File=")
										+ m_sCurrImportFile
										+ ",DstPath="
										+ m_sUnZIPTempPath + "]", oEx);
				// Cleared so the appendix steps skip file copying; the finally block still runs
				// but, with a failure recorded, deletes nothing.
				m_sUnZIPTempPath = null;
				return;
			}
			List aFilterFiles = m_oZIPUtil.getFilteredFiles();
			if (aFilterFiles == null || aFilterFiles.isEmpty()) {
				return ;
			}
			// XML files run from last to first, and each call to importFromXML adds to the same
			// Reports.
			for (int i = (aFilterFiles.size() - 1); i >= 0; i--) {
				String sXMLFile = (String) aFilterFiles.get(i);
				// XML names that are also valid P0 managed names are skipped as system
				// attachments, as are the offline-view files.
				if(isExportedFileForOfflineView(CMyFile.extractFileName(sXMLFile))){
					continue;
				}
				//系统附件文件需要过滤掉不处理
				if(FilesMan.isValidFile(CMyFile.extractFileName(sXMLFile),"P0")){
					continue;
				}
				importFromXML(sXMLFile);
			}
		} finally {
			// The ZIP and temp directory are deleted only when no failure was recorded and debug
			// logging is off; otherwise both stay on disk.
			if ((m_oCurrReports.getFailedReporter() == null || m_oCurrReports
					.getFailedReporter().isEmpty())
					&& !logger.isDebugEnabled()) {
				CMyFile.deleteFile(m_sCurrImportFile);
				if (m_sUnZIPTempPath != null) {
					CMyFile.deleteDir(m_sUnZIPTempPath);
				}
			}
		}
		return;
	}

	public static String converToAbsoluteFileName(String sImportFile)
			throws WCMException {
		String sRealToImport = null;
		// A path that exists is returned as an absolute path; otherwise the name is tried as a
		// managed file name.
		File oFile = new File(sImportFile);
		if (!oFile.exists()) {
			String sFileName = sImportFile;
			FilesMan oFM = FilesMan.getFilesMan();
			// The first type for which the name is valid decides the mapped directory; later types
			// are not tried.
			String[] arTypesToTry = { "U0", "ST" };
			for (int n = 0; n < arTypesToTry.length; n++) {
				if (!FilesMan.isValidFile(sFileName, arTypesToTry[n])) {
					continue;
				}
				sRealToImport = oFM.mapFilePath(sFileName, 0) + sFileName;
				break;
			}
			// Fails when no type accepts the name, or when the mapped file does not exist.
			if (sRealToImport == null) {
				throw new WCMException(I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label20","文件不存在！[FileName=")+ sFileName + "]");
			}
			if (!CMyFile.fileExists(sRealToImport)) {
				throw new WCMException(I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label20","文件不存在！[FileName=")+ sRealToImport + "]");
			}
			return sRealToImport;
		} // end if (!oFile.exists
		sRealToImport = oFile.getAbsolutePath();
		return sRealToImport;
	}
	/**
	 * 判断文件是否为离线浏览导出时附带的文件
	 * @param fileName
	 * @return
	 */
	private static boolean isFileInDir(String sDir, String sFile) {
		// Returns true only if the canonical path of sDir + sFile lies strictly below sDir; with
		// dir /tmp/x/ and file ../y the result is /tmp/y and false, and any IOException also gives
		// false.
		if (sFile == null) {
			return false;
		}
		try {
			String sBase = new File(sDir).getCanonicalPath();
			String sPath = new File(sDir + sFile).getCanonicalPath();
			return sPath.startsWith(sBase + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Exact, case-sensitive match against four fixed names that come with an offline-view export.
	 */
	private boolean isExportedFileForOfflineView(String fileName){
		return "trs_wcm_viewer_index.htm".equals(fileName)||
			"trs_wcm_viewer_doview.htm".equals(fileName)||
			"resource.xml".equals(fileName)||
			"reference.xml".equals(fileName)
		;
	}
	
	/**
	 * Saves the appendix children of one record under documentID, copying their files out of the
	 * temp directory; does nothing unless a ZIP was unzipped.
	 */
	private void processAppendix(XmlObject oXmlObj,int documentID)throws WCMException {
		if (m_sUnZIPTempPath == null) {
			return;
		}
		// Children come from the WCMAPPENDIXS element and were converted to Appendix objects
		// through the registration in importFromXML.
		XmlObject oAppendixs[] = oXmlObj.getChild(CHILD_TAG_APPENDIXES);
		if(oAppendixs == null || oAppendixs.length==0 )
			return;

		Appendix oCurrAppendix = null;
		FilesMan oFM = FilesMan.getFilesMan();
		String sUnZIPTempPath = m_sUnZIPTempPath;
		boolean hasAttachPic=false;
		for (int i = 0; i < oAppendixs.length; i++) {
			oCurrAppendix = (Appendix) oAppendixs[i].getCurrentObj();
			oCurrAppendix.setDocId(documentID);
			
			int iFlag=oCurrAppendix.getFlag();
			//保存在附件内容中的内容(对于HTML的内容不处理))
			if(iFlag == 40){
				oCurrAppendix.save(m_oCurrUser);
				continue;
			}
			//如果是HTML文件，不处理
			if(iFlag==30){
				continue;
			}
			String strFile=oCurrAppendix.getFile();
			// An appendix whose file lies outside the temp directory or is missing is skipped
			// without being saved or reported.
			if (!isFileInDir(m_sUnZIPTempPath, strFile)
					|| !CMyFile.fileExists(m_sUnZIPTempPath + strFile)) {
				continue;
			}
			
			oCurrAppendix.setSrcFile(strFile);
			oCurrAppendix.setFileExt(CMyFile.extractFileExt(strFile));

			String strDesc = oCurrAppendix.getDesc();
			if (strDesc == null || strDesc.length() == 0) {
				oCurrAppendix.setDesc(oCurrAppendix.getFile());
			}
			String sNewFile = null;
			// Flag 20 files get a W0 name and set hasAttachPic before the copy, so the flag stays
			// set even if that copy fails.
			if(iFlag==20){	//FLAG为20的是插入内容
				sNewFile = oFM.getNextFileName("W0", oCurrAppendix.getFileExt());
				hasAttachPic = true;
			}
			else	//一般附件
				sNewFile = oFM.getNextFileName("P0", oCurrAppendix.getFileExt());
			oCurrAppendix.setUsedVersions(1+0l);
			// The copy goes to the directory mapped for the new name; the original name stays in
			// SrcFile.
			String sRenderedFile = oFM.mapFilePath(sNewFile, 0);
			try {
				CMyFile.copyFile(sUnZIPTempPath + strFile, sRenderedFile + sNewFile);
			} catch (CMyException e) {
				m_oCurrReports.addWarnedReport(I18NMessage.get(MetaViewDataImporter.class,"MetaViewDataImporter.label18","处理附件失败！[DocId=")+ documentID + ",File=" + strFile + "]", e);
				continue;
			}

			// The new managed name is set only after a successful copy, so a failed copy saves
			// nothing.
			oCurrAppendix.setFile(sNewFile);

			oCurrAppendix.save(m_oCurrUser);
		}
		// 图库正文需要在这里更新一下WCMDOCUMENT中的ATTACHPIC字段，因为导入的时候还没有附件，所以无法更新
		if (hasAttachPic) {
			// Any exception from these updates is ignored, so the record stays saved even if
			// ATTACHPIC is not set.
			DBManager dbMan = DBManager.getDBManager();
			String sql = "update WCMDOCUMENT set ATTACHPIC=? where DOCID=?";
			Connection conn = null;
			PreparedStatement stmt = null;
			try {
				conn = dbMan.getConnection();
				stmt = conn.prepareStatement(sql);
				stmt.setInt(1, 1);
				stmt.setInt(2, documentID);
				stmt.executeUpdate();
				// WCMCHNLDOC is updated only when the database has an ATTACHPIC column in it.
				if (dbMan.getFieldInfo("WCMCHNLDOC", "ATTACHPIC") != null) {
					sql = "update WCMCHNLDOC set ATTACHPIC=? where DOCID=?";
					stmt.close();
					stmt = conn.prepareStatement(sql);
					stmt.setInt(1, 1);
					stmt.setInt(2, documentID);
					stmt.executeUpdate();
				}
			} catch (Exception e) {
				// ignore
			} finally {
				// The statement is closed and the connection returned to DBManager whether or not
				// the updates worked.
				if (stmt != null) {
					try {
						stmt.close();
					} catch (Exception e) {
						// ignore
					}
				}
				if (conn != null) {
					dbMan.freeConnection(conn);
				}
			}
		}
	}
}
