/*
 * Persistent record describing one kind of scheduled worker: a name, a description, the class that
 * does the work and a set of named parameters, stored in the WCMOPER table under the OPERID key.
 * The worker class is checked when set and during validation: it must load, instantiate with its
 * no-argument constructor and implement org.quartz.Job. Parameters live in the PARAM field as an
 * AttributesString. They are parsed on first use, changed through putParam, and written back to
 * PARAM by isValid only when a change was made. Static finders look records up by id, key or
 * worker class name.
 */
package com.calbedor.components.common.job;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.AttributesString;
import com.calbedor.infra.util.CMyString;

import org.quartz.Job;

/**
 * 处理进程的对象
 * 这里存储处理Job的方式。
 */
public class JobWorkerType extends CMSObj {
	/**
	 * ID：提醒
	 */
	public final static int ID_REMIND_JOB = 1;

	/**
	 * ID：清除临时目录
	 */
	public final static int ID_CLEAN_TEMPPATH_SCHEDULE = 2;

	/**
	 * ID:定时发布服务。
	 */
	public final static int ID_PUBLISH_SCHEDULE = 4;

	/**
	 * 定时同步任务
	 */
	public static final int ID_CHANNEL_SYN = 5;
	
	/**
	 * 定时文档置顶任务
	 */
	public static final int ID_DOCUMENT_TOP = 6;
	
	/**
	 * ID:系统自动运行的统计任务。
	 */
	public static final int ID_STAT_AUTORUN = 7;

	/**
	 * 默认的用户的起始ID
	 */
	public final static int ID_USERDEF_FROM = 100;
	
	/** 数据对象类型ID */
	public final static int OBJ_TYPE = -463614381;
	/**
	 * 进程信息数据库表
	 */
	public static final String DB_TABLE_NAME = "WCMOPER"; 
	/**
	 * ID字段
	 */
	public static final String DB_ID_NAME = "OPERID";
	
	/* ==================================== Override Methods ============================================== */

	/**
	 * @see com.calbedor.infra.persistent.BaseObj#getDbTableName()
	 */
	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/**
	 * @see com.calbedor.infra.persistent.BaseObj#getIdFieldName()
	 */
	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * @see com.calbedor.infra.persistent.DBObj#getWCMType()
	 */
	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}

	/* ====================================== Parameters ============================================== */
	
	private AttributesString m_attParam = null;

	/**
	 * Set only by putParam when a value actually changes. It decides whether setParams rewrites
	 * PARAM and whether isValid keeps the cached parse.
	 */
	private boolean m_bModifyParam = false;

	public int getParamCount() {
		if (getParamsAsAtt() == null) {
			return 0;
		}
		return getParamsAsAtt().size();
	}

	public String getParamDisp(String sName) {
		if (getParamsAsAtt() == null) {
			return null;
		}
		// Looks the name up in the parsed PARAM attributes.
		return getParamsAsAtt().getAttributeValue(sName);
	}

	/**
	 * 根据索引，返回参数的名称
	 * @param iArg
	 * @return
	 */
	public String getParamName(int iArg) {
		if (getParamsAsAtt() == null) {
			return null;
		}
		return getParamsAsAtt().getNameAt(iArg);
	}

	/**
	 * 设置参数
	 * @param sName
	 * @param sValue
	 */
	public void putParam(String sName, String sValue) {
		// Null names or values are ignored, and setting the value already stored does nothing, so
		// the flag is raised only by a real change.
		if (sName == null || sValue == null) {
			return;
		}
		if (sValue.equals(getParamDisp(sName))) {
			return;
		}
		
		m_bModifyParam = true;
		// The change lands only in the cached attributes; PARAM itself is updated later by
		// setParams during isValid.
		getParamsAsAtt().putAttributeValue(sName, sValue);
	}
	
	private boolean isModifyParam() {
		return m_bModifyParam;
	}
	
	private void setParams() throws WCMException {
		if (!isModifyParam()) {
			return;
		}
		// Serialises the whole cached attribute set back into PARAM, replacing the stored string.
		setProperty("PARAM", getParamsAsAtt().toString());
	}
	
	/**
	 * Parsed lazily once; isValid resets it to null on edit, unless putParam changed it, so it is re-read from PARAM.
	 */
	private AttributesString getParamsAsAtt() {
		if (m_attParam == null) {
			m_attParam = new AttributesString(getParamsAsString());
		}
		return m_attParam;
	}
	
	private String getParamsAsString() {
		return getPropertyAsString("PARAM");
	}

	/* ====================================== WorkerType ============================================== */
	/**
	 * 返回WorkerType的名称
	 * @return
	 */
	public String getWorkerName() {
		return getPropertyAsString("OPNAME");
	}
	
	/**
	 * 设置WorkerType的名称
	 * @param sName
	 * @return
	 */
	public boolean setWorkerName(String sName) throws WCMException {
		return setProperty("OPNAME", sName);
	}
	
	
	/**
	 * 返回Worker的实例
	 * @return
	 */
	public Object getWorker() throws WCMException {
		try {
			// Each call creates a new instance. Any failure, including a class that cannot be
			// loaded, is reported as a WCMException.
			return getWorkerClass().newInstance();
		} catch (Exception e) {
			throw new WCMException(10, 
					I18NMessage.get(JobWorkerType.class, "JobWorkerType.label1", "指定Class[") + this.getWorkerClassAsString() + 
					I18NMessage.get(JobWorkerType.class, "JobWorkerType.label2", "]不是Job的实现！"), e);
		}
	}
	
	/**
	 * 返回Worker的类对象
	 * @return
	 */
	public Class getWorkerClass() throws WCMException {
		Class beanClass = null;
		try {
			// The class is loaded by name on every call; nothing is cached.
			beanClass = Class.forName(getWorkerClassAsString());
		} catch (ClassNotFoundException e) {
			throw new WCMException(10, 
					I18NMessage.get(JobWorkerType.class, "JobWorkerType.label1", "指定Class[") + this.getWorkerClassAsString() + 
					I18NMessage.get(JobWorkerType.class, "JobWorkerType.label3", "]无效！"), e);
		}
		return beanClass;
	}
	
	/**
	 * 返回Class的名称
	 * @return
	 */
	public String getWorkerClassAsString() {
		return getPropertyAsString("OPBEAN");
	}

	/**
	 * 根据类名设置Worker的类
	 * @param beanClassName
	 * @return
	 */
	public boolean setWorkerClass(String beanClassName) throws WCMException {
		Class beanClass = null;
		try {
			beanClass = Class.forName(beanClassName);
		} catch (ClassNotFoundException e) {
			throw new WCMException(10, 
					I18NMessage.get(JobWorkerType.class, "JobWorkerType.label1", "指定Class[") + beanClassName + 
					I18NMessage.get(JobWorkerType.class, "JobWorkerType.label3", "]无效！"), e);
		}
		// Delegates after loading, so the same instantiation and Job checks apply.
		return setWorkerClass(beanClass);
	}
	
	/**
	 * 设置Worker的类
	 * @param beanClass
	 * @return
	 */
	public boolean setWorkerClass(Class beanClass) throws WCMException {
		// A null class leaves OPBEAN unchanged and returns false.
		if (beanClass == null) {
			return false;
		}
		try {
			// A throwaway instance is created only to prove the class instantiates and implements
			// Job; only the class name is stored.
			Object obj = beanClass.newInstance();
			if (!(obj instanceof Job)) {
				throw new WCMException(10, 
						I18NMessage.get(JobWorkerType.class, "JobWorkerType.label1", "指定Class[") + beanClass + 
						I18NMessage.get(JobWorkerType.class, "JobWorkerType.label4", "]没有实现org.quartz.Job!"));
			}
		} catch (Exception e) {
			throw new WCMException(10, 
					I18NMessage.get(JobWorkerType.class, "JobWorkerType.label1", "指定Class[") + beanClass + 
					I18NMessage.get(JobWorkerType.class, "JobWorkerType.label5", "]不能实例化！"), e);
		}
		return setProperty("OPBEAN", beanClass.getName());
	}

	/**
	 * 获取描述
	 * @return
	 */
	public String getDesc() {
		return getPropertyAsString("OPDESC");
	}

	/**
	 * 设置描述
	 * @param sDesc
	 * @return
	 * @throws WCMException 
	 */
	public boolean setDesc(String sDesc) throws WCMException {
		return setProperty("OPDESC", sDesc);
	}

	/**
	 * 是否有效
	 * 
	 * @return
	 */
	@Override
	public boolean isValid() throws WCMException {
		String sName = "";
		String sBeanClass = "";

		// A new record must have a name; its class is taken from the value already set.
		if (isAddMode()) {
			sName = getWorkerName();
			if (sName == null) {
				throw new WCMException(1106, 
						I18NMessage.get(JobWorkerType.class, "JobWorkerType.label6", "没有指定Name！"));
			}
			sBeanClass = getWorkerClassAsString();
		} else {
			if (!isModifyParam()) {
				m_attParam = null;
			}
			// When editing, a pending new OpBean value is checked in preference to the stored one,
			// so a class change is validated before it is saved.
			sBeanClass = (String) getNewProperty("OpBean");
			if (sBeanClass == null) {
				sBeanClass = getWorkerClassAsString();
			}
		}
		
		// Validation runs before setParams, so an invalid class stops the save before PARAM is
		// rewritten.
		validWorkerClass(sBeanClass);
		
		setParams();
		
		return true;
	}

	private void validWorkerClass(String sClassName) throws WCMException {
		if (sClassName == null) {
			throw new WCMException(1106, 
					I18NMessage.get(JobWorkerType.class, "JobWorkerType.label7", "没有指定Class！"));
		}
		Class beanClass = null;
		try {
			// The class must load, instantiate and be a Job, in that order, and each failure
			// raises its own message.
			beanClass = Class.forName(sClassName);
		} catch (ClassNotFoundException e) {
			throw new WCMException(10, 
					I18NMessage.get(JobWorkerType.class, "JobWorkerType.label1", "指定Class[") + this.getWorkerClassAsString() + 
					I18NMessage.get(JobWorkerType.class, "JobWorkerType.label3", "]无效！"), e);
		}
		Object obj = null;
		try {
			obj = beanClass.newInstance();
		} catch (Exception e) {
			throw new WCMException(10, 
					I18NMessage.get(JobWorkerType.class, "JobWorkerType.label1", "指定Class[") + this.getWorkerClassAsString() + 
					I18NMessage.get(JobWorkerType.class, "JobWorkerType.label5", "]不能实例化！"), e);
		}
		if (!(obj instanceof Job)) {
			throw new WCMException(10, 
					I18NMessage.get(JobWorkerType.class, "JobWorkerType.label1", "指定Class[") + this.getWorkerClassAsString() + 
					I18NMessage.get(JobWorkerType.class, "JobWorkerType.label2", "]不是Job的实现！"));
		}
	}

	/**
	 * @param iId
	 * @return
	 * @throws WCMException
	 */
	public final static JobWorkerType findById(int iId) throws WCMException {
		// Non-positive ids return null without a database lookup.
		if (iId <= 0) {
			return null;
		}
		return (JobWorkerType) BaseObj.findById(JobWorkerType.class, iId);
	}

	public final static JobWorkerType createNewInstance() throws WCMException {
		return (JobWorkerType) BaseObj.createNewInstance(JobWorkerType.class);
	}

	public final static JobWorkerType findByKey(Object key)
			throws WCMException {
		return (JobWorkerType) BaseObj.findByKey(JobWorkerType.class, key);
	}

	/**
	 * 通过class的全称查找定时服务类型。
	 * @param sClassName
	 * @return
	 * @throws WCMException
	 */
	public final static JobWorkerType findByClassName(String sClassName) throws WCMException {
		// Matches OPBEAN exactly against the class name after CMyString.filterForSQL. With several
		// matches the first is returned, and with none the method returns null.
		BaseObjs objs = JobWorkerTypes.openWCMObjs(null, new WCMFilter("",
				"OPBEAN='"+ CMyString.filterForSQL(sClassName) + "'", ""));
		if (objs.isEmpty()) {
			return null;
		} else
			return (JobWorkerType) objs.getAt(0);
	}
}
