/*
 * Imports a tree of classification nodes from an XML file into the database on behalf of one user.
 * The file path is resolved, the XML is turned into node objects, and a recursive pass walks the
 * tree level by level, looking up an existing node with the same name under the same root and
 * parent. The mode decides whether a match is kept, overwritten or ignored in favour of a new
 * copy, and each top-level node adds a line to the shared report. Every descendant gets the id of
 * its top-level node as its root id.
 */
package com.calbedor.components.metadata.definition.xml;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.XmlObject;
import com.calbedor.infra.persistent.XmlToObjConverterByDOM4j;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.Reports;

public class ClassInfoImporter
{
	private User m_oCurrUser = null;
	
	/**
	 * Collects one success line per top-level node imported or skipped; callers read it through
	 * getReports after importing.
	 */
	private Reports m_reports = new Reports("");

	/**
	 * 构造方法
	 * 
	 * @param currUser
	 */
	public ClassInfoImporter(User currUser)
	{
		m_oCurrUser = currUser;
	}
	public Reports getReports()
	{
		return m_reports;
	}

	/**
	 * 从XML文件导入分类法信息
	 * 
	 * @param sOrgFile
	 *            XML文件路径
	 * @param m_alterType
	 *            0为保留旧分类法，1为覆盖 2为克隆
	 * @throws WCMException
	 */
	public void importFromXML(String sOrgFile, int m_alterType)
			throws WCMException
	{
		//检查文件
		String sXWCMFile = sOrgFile;
		// A path that does not exist as given is retried with the file manager's mapped directory
		// put in front.
		if (!CMyFile.fileExists(sXWCMFile))
		{
			FilesMan filesMan = FilesMan.getFilesMan();
			sXWCMFile = filesMan.mapFilePath(sOrgFile, 0) + sOrgFile;
		}
		if (!CMyFile.fileExists(sXWCMFile))
			throw new WCMException(I18NMessage
					.get(ClassInfoImporter.class,
							"ClassInfoImporter.label1",
							"定义分类法信息的XML文件不存在！[")
					+ sOrgFile + "][" + sXWCMFile + "]");

		//将xxx.xml文件转换为对象
		XmlToObjConverterByDOM4j converter = new XmlToObjConverterByDOM4j(1);
		// Elements named XWCMCLASSINFO become ClassInfo objects.
		converter.registPersistentObj("XWCMCLASSINFO", ClassInfo.class);
		
		XmlObject[] elems = converter.convertXml(sXWCMFile, null, null);

		// Top-level nodes start with root id 0 and no parent.
		processClassInfos(0, null, elems, m_alterType);
	}

	/**
	 * 读取创建或编辑分类信息（原理:先根据xml文件中分类名称去数据库中查询，如果不存再去创建）
	 * 
	 * @param iRootId
	 * @param parent
	 * @param elems
	 * @param m_alterType
	 *            0为保留旧分类法，1为覆盖 2为克隆
	 * @throws WCMException
	 */
	private void processClassInfos(int iRootId, ClassInfo parent,
			XmlObject[] elems, int m_alterType)
			throws WCMException
	{
		int iParentId = (parent == null ? 0 : parent.getId());

		for (int i = 0; i < elems.length; i++)
		{
			boolean isNext = false;//isNext用于表示是否是跳过的分类法
			XmlObject elem = elems[i];
			ClassInfo classInfoInUse = (ClassInfo) elem.getCurrentObj();

			// 根据名称检查该分类信息是否已经存在
			ClassInfo peerClassInfo = findClassInfoByName(iRootId, iParentId,
					classInfoInUse.getName());
			// A node is created when no match exists, or in mode 2 even when one does.
			if (peerClassInfo == null
					|| (peerClassInfo != null && m_alterType == 2)) // 1.该分类法不存在或需要克隆，则创建该分类法
			{
				// 不能有Id属性，否则会发生主键冲突
				classInfoInUse.removeProperty("CLASSINFOID");
				classInfoInUse.removeProperty("CRUSER");
				classInfoInUse.removeProperty("CRTIME");
				
				classInfoInUse.setRootId(iRootId);
				classInfoInUse.setParentId(iParentId);
				classInfoInUse.save(m_oCurrUser);
			} 
			else if (m_alterType == 1) //2.该分类法已存在，并且m_alterType的值为1覆盖旧分类法，并删除旧分类法下的节点
			{
				try
				{
					int iOldId = peerClassInfo.getId();
					peerClassInfo.setProperty("CRUSER", m_oCurrUser.getName());
					peerClassInfo.setProperty("CRTIME", CMyDateTime.now());
					peerClassInfo.save(m_oCurrUser);
					// Only for a top-level match: every row whose RootId is that node's id is
					// deleted, which is the root id this importer gives to all of its descendants,
					// so the XML children are then created afresh beneath it.
					if (peerClassInfo.getParentId() == 0)
					{
						String sSql = "delete from XWCMClassInfo where RootId=" + iOldId;
						DBManager.getDBManager().sqlExecuteUpdate(sSql);
					}
					classInfoInUse = peerClassInfo;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			} 
			else if (m_alterType == 0) //3.旧的分类法已存在，并且m_alterType的值为0保留旧分类法，则保留旧分类法，放弃新的分类法
			{
				// In mode 0 the existing node is reused, so its XML children are still processed
				// under it: matching children are kept and new ones are created.
				classInfoInUse = peerClassInfo; //让classInfoInUse保存旧情况，从而避免处理子类的时出现空异常
				isNext = true;
				if (peerClassInfo.getParentId() == 0)
				{
					m_reports.addSucessedReport(I18NMessage
							.get(ClassInfoImporter.class,
									"ClassInfoImporter.label2",
									"跳过分类法：")
							+ classInfoInUse.getName());
				}
			}
			// isNext keeps a skipped top-level node from also being reported as imported.
			if (classInfoInUse.getParentId() == 0 && isNext == false)
			{
				m_reports.addSucessedReport(I18NMessage
						.get(ClassInfoImporter.class,
								"ClassInfoImporter.label3",
								"成功导入分类法：")
						+ classInfoInUse.getName());
			}
			
			// 读取子节点
			XmlObject[] children = elem.getChild("XWCMCLASSINFOS");

			// Example: a top-level node saved with id 12 passes 12 on, and its children and
			// grandchildren all get RootId 12.
			int iNextRootId = (iRootId == 0 ? classInfoInUse.getId() : iRootId);
			processClassInfos(iNextRootId, classInfoInUse, children, m_alterType);
		}
	}

	/**
	 * 根据分类名称查找自己是否已经存在
	 * 
	 * @param iRootId
	 * @param iParentId
	 * @param sName
	 * @return
	 * @throws WCMException
	 */
	private ClassInfo findClassInfoByName(int iRootId, int iParentId,
			String sName) throws WCMException
	{
		// Returns the first node matching root id, parent id and name, or null when there is none.
		WCMFilter filter = new WCMFilter("", "RootId=? and ParentId=? and  CName=?",
				"");
		filter.addSearchValues(iRootId);
		filter.addSearchValues(iParentId);
		filter.addSearchValues(sName);
		ClassInfos classInfos = ClassInfos.openWCMObjs(m_oCurrUser,
				filter);
		if (classInfos == null || classInfos.isEmpty())
			return null;
		return (ClassInfo) classInfos.getAt(0);
	}
}
