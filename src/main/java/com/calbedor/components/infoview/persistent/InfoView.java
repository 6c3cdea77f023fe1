package com.calbedor.components.infoview.persistent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.infoview.InfoViewConstants;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

/**
 * 自定义表单，存于表WCMINFOVIEW（主键INFOVIEWID）；表单的数据项为InfoViewField（WCMINFOVIEWFIELD），
 * 表单数据存于实表WCMIVTable+表单ID。
 */
public class InfoView extends CMSObj
{
	public static final int OBJ_TYPE = 0x450;

	public static final String DB_TABLE_NAME = "WCMINFOVIEW";

	public static final String DB_ID_NAME = "INFOVIEWID";

	/** 已加载的数据项，由allFields加载 */
	private InfoViewFields m_oFields = null;

	/**
	 * ID小于等于0时不查询，返回null
	 */
	public static final InfoView findById(final int id) throws WCMException
	{
		// Non-positive IDs return null without a database query.
		if (id <= 0)
			return null;
		return (InfoView) BaseObj.findById(InfoView.class, id);
	}

	public InfoView()
	{
		super();
	}

	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	/**
	 * 新增时必须设置表单名称
	 */
	public boolean isValid() throws WCMException
	{
		// The name is only required when adding; updates are not checked.
		if (isAddMode() && getProperty("INFOVIEWNAME") == null)
			throw new WCMException(1106, I18NMessage.get(InfoView.class,
					"InfoView.label1", "属性INFOVIEWNAME没有设置"));
		return true;
	}

	public String getName()
	{
		return getPropertyAsString("INFOVIEWNAME");
	}

	public String getDesc()
	{
		return getPropertyAsString("INFOVIEWDESC");
	}

	/**
	 * @return 表单数据的实表名称
	 */
	public String getTrueTableName()
	{
		return InfoViewConstants.makeTrueTableName(getId());
	}

	/**
	 * 加载（首次调用时）并返回表单的全部数据项
	 * @return 数据项集合
	 * @throws WCMException 加载失败时抛出
	 */
	public synchronized InfoViewFields allFields() throws WCMException
	{
		// Fields are loaded once and cached until addField clears the cache. The method is
		// synchronized so concurrent callers share one load, and each loaded field is given this
		// form as its owner.
		if (m_oFields == null)
		{
			InfoViewFields oFields = InfoViewFields.findBy(this);
			for (int i = 0, nSize = oFields.size(); i < nSize; i++)
			{
				InfoViewField oField = (InfoViewField) oFields.getAt(i);
				if (oField != null)
					oField.setOwner(this);
			}
			m_oFields = oFields;
		}
		return m_oFields;
	}

	/**
	 * 按名称（不区分大小写）获取数据项
	 * @param _sFieldName 数据项名称
	 * @return 数据项，没有时为null
	 * @throws WCMException 加载数据项失败时抛出
	 */
	public InfoViewField getField(String _sFieldName) throws WCMException
	{
		if (_sFieldName == null)
			return null;
		InfoViewFields oFields = allFields();
		// This is a linear scan. If two names differ only by case, the first in load order wins.
		for (int i = 0, nSize = oFields.size(); i < nSize; i++)
		{
			InfoViewField oField = (InfoViewField) oFields.getAt(i);
			if (oField != null && _sFieldName.equalsIgnoreCase(oField.getName()))
				return oField;
		}
		return null;
	}

	/**
	 * @return 文档正文的构成：逗号分隔的数据项名称（如"DOCTITLE,age"）
	 */
	public String getDocContentPattern()
	{
		return getPropertyAsString("DOCCONTENTPATTERN");
	}

	public boolean setDesc(String _sDesc) throws WCMException
	{
		return setProperty("INFOVIEWDESC", _sDesc);
	}

	/**
	 * @return 表单的InfoPath文件（*.xsn）名称，存于文件管理的IV目录
	 */
	public String getInfoPathFile()
	{
		return getPropertyAsString("INFOPATHFILE");
	}

	/**
	 * @return 修改时新设置（尚未保存）的InfoPath文件名称，没有时为null
	 */
	public String getNewInfoPathFile()
	{
		return getNewPropertyAsString("INFOPATHFILE");
	}

	public boolean setInfoPathFile(String _sFile) throws WCMException
	{
		return setProperty("INFOPATHFILE", _sFile);
	}

	/**
	 * @return InfoPath文件解开后的目录名（相对文件管理的根，如"IV2010xxxx.DIR"）
	 */
	public String getInfoViewPath()
	{
		return getPropertyAsString("INFOVIEWPATH");
	}

	public boolean setInfoViewPath(String _sPath) throws WCMException
	{
		return setProperty("INFOVIEWPATH", _sPath);
	}

	public String getSchemaFile()
	{
		return getPropertyAsString("SCHEMAFILE");
	}

	public boolean setSchemaFile(String _sFile) throws WCMException
	{
		return setProperty("SCHEMAFILE", _sFile);
	}

	/**
	 * @return InfoPath文件包含的全部文件（分隔的名称序列）
	 */
	public String getAllFileList()
	{
		return getPropertyAsString("ALLFILELIST");
	}

	public boolean setAllFileList(String _sFileList) throws WCMException
	{
		return setProperty("ALLFILELIST", _sFileList);
	}

	/**
	 * @return 数据模板文件名（表单目录下的文件名，不含路径）
	 */
	public String getTemplateFile()
	{
		return getPropertyAsString("TEMPLATEFILE");
	}

	public boolean setTemplateFile(String _sFile) throws WCMException
	{
		return setProperty("TEMPLATEFILE", _sFile);
	}

	/**
	 * 读取表单目录下数据模板文件的内容（UTF-8）
	 * @return 模板文件内容
	 * @throws WCMException 没有模板文件或读取失败时抛出
	 */
	public String getTemplateFileContent() throws WCMException
	{
		String sTemplateFile = getTemplateFile();
		String sDir = getInfoViewPath();
		// Both the file name and the form directory must be set, otherwise code 10 is thrown with
		// this form's toString.
		if (CMyString.isEmpty(sTemplateFile) || CMyString.isEmpty(sDir))
			throw new WCMException(10, I18NMessage.get(InfoView.class,
					"InfoView.label2", "表单没有设置数据模板文件！") + toString());
		// 只接受文件名，保证结果在表单目录内
		if (sTemplateFile.indexOf('/') >= 0 || sTemplateFile.indexOf('\\') >= 0)
			throw new WCMException(10, I18NMessage.get(InfoView.class,
					"InfoView.label3", "不能传入文件路径！") + sTemplateFile);
		String sRoot = FilesMan.getFilesMan().mapFilePath(sDir, 0);
		// The path joins root, form directory and file name with the platform separator. For
		// example, root "/files", directory "IV1.DIR" and file "tpl.xml" give
		// "/files/IV1.DIR/tpl.xml".
		String sFile = sRoot + File.separatorChar + sDir + File.separatorChar + sTemplateFile;
		try
		{
			return CMyFile.readFile(sFile, "UTF-8");
		} catch (CMyException ex)
		{
			// Read failures carry the full path that was tried.
			throw new WCMException(I18NMessage.get(InfoView.class, "InfoView.label4",
					"获取数据模板文件内容时发生IO错误") + "[" + sFile + "]", ex);
		}
	}

	/**
	 * @return 检索字段：逗号分隔的XPath序列
	 */
	public String getSearchFields()
	{
		return getPropertyAsString("SEARCHFIELDS");
	}

	public boolean setSearchFields(String _sFields) throws WCMException
	{
		return setProperty("SEARCHFIELDS", _sFields);
	}

	/**
	 * @return 大纲显示字段：逗号分隔的XPath序列
	 */
	public String getOutlineFields()
	{
		return getPropertyAsString("OUTLINEFIELDS");
	}

	public boolean setOutlineFields(String _sFields) throws WCMException
	{
		return setProperty("OUTLINEFIELDS", _sFields);
	}

	/**
	 * @return 大纲显示的数据库字段：逗号分隔的字段名序列
	 */
	public String getOutlineDBFields()
	{
		return getPropertyAsString("OUTLINEDBFIELDS");
	}

	/**
	 * @return 文档标题的构成模式（由PatternAnalyzer分析）
	 */
	public String getTitlePattern()
	{
		return getPropertyAsString("TITLEPATTERN");
	}

	/**
	 * @return 是否为表单文档生成编号：设置了编号模式即生成
	 */
	public boolean hasDocSerial()
	{
		// A null or empty serial pattern means no serial numbers are generated.
		return !CMyString.isEmpty(getSerialPattern());
	}

	/**
	 * @return 编号模式（MessageFormat，参数为InfoViewSerialGenerator给出的编号各部分）
	 */
	public String getSerialPattern()
	{
		return getPropertyAsString("SERIALPATTERN");
	}

	/**
	 * @return 编号周期类型（交给InfoViewSerialGenerator），没有设置时为0
	 */
	public int getSerialPeriod()
	{
		// An unset period reads as 0.
		return getPropertyAsInt("SERIALPERIOD", 0);
	}

	/**
	 * @return 存放编号的表单字段（XML节点名），没有时为null
	 */
	public String getSerialField()
	{
		return getPropertyAsString("SERIALFIELD");
	}

	/**
	 * @return 回复文档时是否需要通知提交者
	 */
	public boolean isReplyNoticeRequired()
	{
		return getPropertyAsBoolean("REPLYNOTICE", false);
	}

	/**
	 * @return 存放通知对象（如邮箱）的表单字段
	 */
	public String getNoticeRelatedField()
	{
		return getPropertyAsString("NOTICERELATEDFIELD");
	}

	public String getNoticeSubjectPattern()
	{
		return getPropertyAsString("NOTICESUBJECTPATTERN");
	}

	public String getNoticeContentPattern()
	{
		return getPropertyAsString("NOTICECONTENTPATTERN");
	}

	/**
	 * @param _bNeed 提交表单时是否需要验证码
	 */
	public boolean setNeedVerifycode(boolean _bNeed) throws WCMException
	{
		return setProperty("NEEDVERIFYCODE", _bNeed);
	}

	/**
	 * 把新数据项（尚未保存）归入本表单：保存数据项时由此取得表单ID；已加载的数据项集合
	 * 作废，下次allFields时重新加载（包括保存后的新数据项）
	 */
	public synchronized void addField(InfoViewField _oField) throws WCMException
	{
		if (_oField == null)
			return;
		_oField.setOwner(this);
		// The field is not appended to the cached set; the cache is dropped instead. allFields and
		// getField therefore see the field only once it is saved and reloaded.
		m_oFields = null;
	}

	/**
	 * 从已加载的数据项集合中移去数据项（不删除记录）
	 */
	public synchronized void removeField(InfoViewField _oField) throws WCMException
	{
		// If the fields were never loaded, nothing is removed. Because the record stays, a later
		// reload brings the field back.
		if (_oField == null || m_oFields == null)
			return;
		int nIndex = m_oFields.indexOf(_oField);
		if (nIndex >= 0)
			m_oFields.removeAt(nIndex, false);
	}

	/**
	 * @return 表单的全部数据组
	 */
	public List<InfoViewGroup> allGroups() throws WCMException
	{
		// Groups are read anew on every call rather than cached like fields, and null entries are
		// skipped.
		InfoViewGroups oGroups = InfoViewGroups.findBy(this);
		List<InfoViewGroup> lstGroups = new ArrayList<InfoViewGroup>(oGroups.size());
		for (int i = 0, nSize = oGroups.size(); i < nSize; i++)
		{
			InfoViewGroup oGroup = (InfoViewGroup) oGroups.getAt(i);
			if (oGroup != null)
				lstGroups.add(oGroup);
		}
		return lstGroups;
	}

	public String toString()
	{
		return "InfoView[ID=" + getId() + ",Name=" + getName() + "]";
	}
}
