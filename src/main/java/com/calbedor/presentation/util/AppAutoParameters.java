/*
 * Holds the list of AppAutoParameter entries loaded from an XML file and keeps one loaded instance
 * in a static field shared by every caller. getAppAutoParameters returns that instance when
 * present and otherwise loads it under the class lock. reloadAppAutoParameters discards the
 * instance and rebuilds it. Alongside the list kept by the Parameters base class, add indexes each
 * entry by its upper-cased name for case-insensitive lookup. createParameterInstance makes the
 * base class build AppAutoParameter objects, and main is a console test of the load, cache, reload
 * and export paths.
 */
package com.calbedor.presentation.util;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;

import java.util.Hashtable;

/**
 * <p>Title: AppAutoParameters</p>
 * <p>Description:	应用自动生成模块配置项信息列表类(本类多数方法不要改名，
 * 
 * 否则可能导致引擎不能用XML初始化数据到内存)
 * </p>
 */

public class AppAutoParameters extends Parameters {
	/**参数项缓存 (名称=>参数项)*/
	private Hashtable m_hParametersCache = new Hashtable();
	
	/**缓存数据 */
	private static AppAutoParameters m_oAppAutoParameters = null;
	public AppAutoParameters() {
	}
	public AppAutoParameters(int nSize) {
		super(nSize);
	}


	/**
	 * 功能描述：	创建参数项实例
	 */
	@Override
	public Parameter createParameterInstance() {
		return new AppAutoParameter();
	}

	/**
	 * 功能描述：	加载配置项(loadParametersFromXML的内存cache机制)
	 */
	public static AppAutoParameters getAppAutoParameters(String sSrc) throws WCMException {
		// Unsynchronized fast path. Once an instance is loaded, sSrc is ignored, so a different
		// file path still returns the first file's data.
		if (m_oAppAutoParameters != null)
			return m_oAppAutoParameters;
		return loadAppAutoParameters(sSrc);
	}

	
	/**
	 * 功能描述：	加载配置项
	 */
	private synchronized static AppAutoParameters loadAppAutoParameters(String sSrc) throws WCMException {
		System.out.println("Load App Auto XML parameters [" + sSrc + "]...");
		if (sSrc != null && sSrc.trim().length() > 0) {
			// Checked again under the lock, so threads that queued behind the first loader reuse
			// its result instead of parsing the file again.
			if (m_oAppAutoParameters != null)
				return m_oAppAutoParameters;

			AppAutoParameters oAutoParameters = new AppAutoParameters();
			oAutoParameters.loadParametersFromXML(sSrc);
			// The field is assigned only after loadParametersFromXML returns, so a failed load
			// leaves it null and the next call tries again.
			m_oAppAutoParameters = oAutoParameters;
			return m_oAppAutoParameters;

		} else
			throw new WCMException(10,	I18NMessage.get(AppAutoParameters.class,"AppAutoParameters.label1","没有指定配置文件！"));
	}
	
	
	/**
	 * 功能描述：	重载配置项
	 */
	public synchronized static AppAutoParameters reloadAppAutoParameters(String sSrc)
		throws WCMException {
		if (sSrc != null && sSrc.trim().length() > 0) {
			// Clearing the field first makes loadAppAutoParameters parse the file again instead of
			// returning the cached instance. If that load fails, the field stays null.
			m_oAppAutoParameters = null;
			return loadAppAutoParameters(sSrc);
		} else
			throw new WCMException(10,	I18NMessage.get(AppAutoParameters.class,"AppAutoParameters.label2","没有指定配置文件信息！"));
	}
	
	/**
	 * 功能描述：	增加参数项
	 */
	@Override
	public boolean add(Parameter oPara) {
		boolean bResult = super.add(oPara);
		if (m_hParametersCache == null) {
			m_hParametersCache = new Hashtable(1);
		}
		// Requires an AppAutoParameter with a non-null name. The index entry is written even when
		// the base add reports false, and a later entry with the same name replaces the earlier
		// one here while the base list keeps both.
		m_hParametersCache.put(((AppAutoParameter) oPara).getName().toUpperCase(), oPara);
		return bResult;
	}

	/**
	 * 功能描述：	根据名称获得参数项
	 */
	public AppAutoParameter getAppAutoParameterByName(String sName) {
		if (m_hParametersCache == null) {
			return null;
		}

		// Upper-casing here and in add makes lookup case-insensitive, so Doc and DOC find the same
		// entry; a null name throws.
		return (AppAutoParameter) m_hParametersCache.get(sName.toUpperCase());
	}
	

	/**
	 * 功能描述：	导出至XML文件(标签名为model)
	 */
	public void toXMLFile(String sDestFile) throws WCMException {
		toXMLFile(sDestFile, "model", null);
	}

	/**
	 * 功能描述：	测试引擎
	 */
	public static void main(String[] args) {
		// Console test against fixed local paths. It loads, checks the cache and reloads, then
		// renames the first entry, changes its detail fields and exports the list to a separate
		// file under the model tag.
		try {
			//配置文件
			String sSrc = "c:\\wcm_application_auto_create.xml";
			if (!CMyFile.fileExists(sSrc))
				throw new WCMException(10,I18NMessage.get(AppAutoParameters.class,"AppAutoParameters.label3","配置文件[") + sSrc +I18NMessage.get(AppAutoParameters.class,"AppAutoParameters.label4","]不存在!"));

			System.out.println(I18NMessage.get(AppAutoParameters.class,"AppAutoParameters.label5","测试 loadParametersFromXML 接口..."));
			//从XML获取数据
			AppAutoParameters oParameters = AppAutoParameters.loadAppAutoParameters(sSrc);
			System.out.println(oParameters.toString());
			
			//输出导入的数据(Elements)
			for (int i = 0; i < oParameters.size(); i++) {
				AppAutoParameter oPara = (AppAutoParameter) oParameters.get(i);

				if (oPara != null) {
					System.out.println("Name:" + oPara.getName());
					System.out.println("Element:" + oPara.getElement());
					System.out.println("Elements:" + oPara.getElements());
					System.out.println(
						"OutlineFields:"+ oPara.getOutlineFields());
					System.out.println(
						"DetailFields:"+ oPara.getDetailFields());
				}
			}


			System.out.println(I18NMessage.get(AppAutoParameters.class,"AppAutoParameters.label6","测试 getParametersOfPage(String) 接口..."));
			AppAutoParameters oParameters2 = AppAutoParameters.getAppAutoParameters(sSrc);
			System.out.println(oParameters2.toString());
			
			
			System.out.println(I18NMessage.get(AppAutoParameters.class,"AppAutoParameters.label7","测试 Cache 机制..."));
			// Returns the same instance as the previous call, which is what this cache step shows.
			AppAutoParameters oParameters3 =  AppAutoParameters.getAppAutoParameters(sSrc);
			System.out.println(oParameters3.toString());
			
			
			System.out.println(I18NMessage.get(AppAutoParameters.class,"AppAutoParameters.label8","测试 reloadAppAutoParameters(String) 接口"));
			AppAutoParameters oParameters4 =  AppAutoParameters.reloadAppAutoParameters(sSrc);
			System.out.println(oParameters4.toString());
			
			//存回本地文件
			String sValue =  "c:\\dst.xml";
			AppAutoParameter oPara = (AppAutoParameter) oParameters4.get(0);
			oPara.setName(I18NMessage.get(AppAutoParameters.class,"AppAutoParameters.label9","我修改一下看看"));

			oPara.setDetailFields("test,test2");
	
		oParameters4.toXMLFile(sValue,"model",null);
		} catch (Exception ex) {
			System.out.println(I18NMessage.get(AppAutoParameters.class,"AppAutoParameters.label10","测试失败！"));
			ex.printStackTrace();
		}

	}

}
