/*
 * Holds the set of PageParameter objects for one page and keeps a process-wide cache of such sets
 * keyed by the upper-cased page path plus page name. getParametersOfPage checks the cache and
 * falls back to loadParametersOfPage, which reads an XML file named after the page (the part
 * before the first dot, plus ".xml") from the page's directory and stores the result.
 * reloadParametersOfPageName drops one entry and loads it again, removeParametersOfPageName drops
 * an entry by its full key, and getPages enumerates the cached keys. Loading and reloading are
 * synchronized on the class, while plain lookups rely on the Hashtable's own locking.
 */
package com.calbedor.presentation.util;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 一个通用版本的页面参数集合类
 * 
 * 
 */
public class PageParameters extends Parameters
{
	/**
	 * 构造一个空的参数集合对象
	 */
	public PageParameters()
	{
		super();
	}

	/**
	 * 根据参数描述构造一个参数集合对象
	 * 
	 * @param _nParameterSize
	 *            页面参数集对象所保存的参数最大个数
	 */
	public PageParameters(int _nParameterSize)
	{
		// The size goes straight to the superclass as the number of parameters the set is meant to
		// hold.
		super(_nParameterSize);
	}

	/**
	 * 创建参数对象实例
	 * 
	 * @return Parameter
	 */
	@Override
	public Parameter createParameterInstance()
	{
		// Returning PageParameter here is what lets callers, as main does, cast each element of
		// this set to PageParameter.
		return new PageParameter();
	}

	/**
	 * 参数表信息的Cache，保存Document所在的页面的参数表 Key:属于页面参数描述的页面名称 Value:PageParameters
	 * PageName -> PageParameters
	 */
	private static Hashtable m_hPageParametersCache = new Hashtable();

	/**
	 * 根据页面名称获取其参数对象信息
	 * 
	 * @param _sPageName
	 *            String 页面名称
	 * @param _sAbsolutePagePath
	 *            页面的绝对地址
	 * @return PageParameters 页面参数对象
	 * @throws WCMException
	 */
	public static PageParameters getParametersOfPage(String _sPageName,
			String _sAbsolutePagePath) throws WCMException
	{
		// 1、容错处理
		if (_sPageName == null)
			throw new WCMException(
					10,
					I18NMessage.get(PageParameters.class,
							"PageParameters.label1", "指定的页面名称无效！"));
		// 2、从缓存中读取参数对象
		PageParameters oPageParameters = (PageParameters) m_hPageParametersCache
				.get((_sAbsolutePagePath + _sPageName).toUpperCase());
		// The key here uses the path as given, so a path without a trailing separator does not
		// match the stored key and the call goes on to loadParametersOfPage, which normalises the
		// path and checks the cache again. A null path is not rejected here but makes
		// loadParametersOfPage throw.
		if (oPageParameters != null) // 命中cache
			return oPageParameters;
		// 3、装入参数信息，进行Cache
		return loadParametersOfPage(_sPageName, _sAbsolutePagePath);
	}

	/**
	 * 根据页面名称加载其相应的属性
	 * 
	 * @param _sPageName
	 *            String 页面名称 或者xml名称 用于获取相应的xml文件
	 * @param _sAbsolutePagePath
	 *            页面所在路径
	 * @return PageParameters 页面参数结构化信息
	 * @throws WCMException
	 */
	private synchronized static PageParameters loadParametersOfPage(
			String _sPageName, String _sAbsolutePagePath) throws WCMException
	{
		// Printed on every call, including calls that end in a cache hit below.
		System.out.println("Load parameters of the page [" + _sPageName
				+ "]...");
		// 1、容错处理
		if (_sPageName == null || _sAbsolutePagePath == null
				|| _sPageName.trim().length() <= 0)
			throw new WCMException(
					10,
					I18NMessage.get(PageParameters.class,
							"PageParameters.label2", "没有指定页面相关参数！"));
		// 2、应用格式化
		_sAbsolutePagePath = CMyString.setStrEndWith(_sAbsolutePagePath,
				File.separatorChar);
		// Example: path "c:\pages" and name "list.jsp" give "C:\PAGES\LIST.JSP" where the
		// separator is a backslash; upper-casing makes lookups ignore the case of both path and
		// name.
		String sKey = (_sAbsolutePagePath + _sPageName).toUpperCase();

		// 3、从缓冲中读取该对象
		PageParameters aPageParameters = (PageParameters) m_hPageParametersCache
				.get(sKey);
		// Checked again while holding the class lock, so threads that missed the cache at the same
		// time read the file only once.
		if (aPageParameters != null)
			return aPageParameters; // 命中cache

		// 4、构造参数信息文件名
		int nPose = _sPageName.indexOf(".");
		String sFilePrefix = "";
		// Example: "page_info.jsp" gives "page_info" and "a.b.jsp" gives "a"; a name with no dot,
		// or whose only dot is the first character, is used whole, so ".jsp" becomes ".jsp.xml".
		if (nPose > 0)
			sFilePrefix = _sPageName.substring(0, nPose);
		else
			sFilePrefix = _sPageName;
		String sAbsolutInfoFile = _sAbsolutePagePath + sFilePrefix + ".xml";

		// 5、加载对应的文件信息
		aPageParameters = new PageParameters();
		aPageParameters.loadParametersFromXML(sAbsolutInfoFile);
		// The entry is stored only after loading returns; if loading throws, nothing is cached and
		// the next request tries the file again.
		m_hPageParametersCache.put(sKey, aPageParameters);

		// 6、返回页面参数对象
		return aPageParameters;
	}

	/**
	 * 根据页面名称重新加载其相应的属性
	 * 
	 * @param _sPageName
	 *            String 页面名称 或者xml名称 用于获取相应的xml文件
	 * @param _sAbsolutePagePath
	 *            页面所在路径
	 * @return PageParameters 页面参数结构化信息
	 * @throws WCMException
	 */
	public synchronized static PageParameters reloadParametersOfPageName(
			String _sPageName, String _sAbsolutePagePath) throws WCMException
	{
		// 1、容错处理
		if (_sPageName == null || _sAbsolutePagePath == null
				|| _sPageName.trim().length() <= 0)
			throw new WCMException(
					10,
					I18NMessage.get(PageParameters.class,
							"PageParameters.label2", "没有指定页面相关参数！"));
		// 2、构造缓存键
		String sKey = (CMyString.setStrEndWith(_sAbsolutePagePath,
				File.separatorChar) + _sPageName).toUpperCase();

		// 3、从缓冲中移除该对象
		m_hPageParametersCache.remove(sKey);

		// Both methods hold the class lock, so no other load can refill the entry between the
		// removal above and this reload.
		return loadParametersOfPage(_sPageName, _sAbsolutePagePath);
	}

	/**
	 * 从缓存中移除指定的页面参数
	 * 
	 * @param _sKey
	 *            String
	 */
	public static void removeParametersOfPageName(String _sKey)
	{
		// The caller must pass the full key, path with trailing separator plus page name; only the
		// case is normalised here, and a null key throws NullPointerException.
		m_hPageParametersCache.remove(_sKey.toUpperCase());
	}
	
	/**
	 * 遍历所有缓存的页面
	 * 
	 * @return 缓存的页面键
	 */
	public static Enumeration getPages() {
		// The keys are the upper-cased path-plus-name strings, not plain page names.
		return m_hPageParametersCache.keys();
	}


	/**
	 * 测试函数
	 * 将XML中对某一个页面的参数描述信息读取到内存中
	 * 
	 * @param args
	 *            String[]
	 */
	public static void main(String[] args)
	{
		try
		{
			// 1、测试头信息的装入
			String sInfoFileName = "c:\\document_list_of_channel.xml";
			// Uses fixed Windows paths, so this test only runs where those files exist; it walks
			// through direct loading, cached lookup and reload in turn.
			if (!CMyFile.fileExists(sInfoFileName))
				throw new WCMException(
						10,
						I18NMessage.get(PageParameters.class,
								"PageParameters.label3", "配置文件[")
								+ sInfoFileName
								+ I18NMessage.get(PageParameters.class,
										"PageParameters.label4", "]不存在!"));

			System.out.println(I18NMessage.get(PageParameters.class,
					"PageParameters.label5",
					"测试 loadParametersFromXML 接口..."));

			PageParameters aPageParameters = new PageParameters();
			aPageParameters.loadParametersFromXML(sInfoFileName);

			// 2、显示参数
			System.out.println(aPageParameters.toString());
			for (int i = 0; i < aPageParameters.size(); i++)
			{
				PageParameter aPageParameter = (PageParameter) aPageParameters
						.get(i);
				if (aPageParameter == null)
					continue;
				System.out.println("Name:" + aPageParameter.getName());
				System.out.println("Desc:" + aPageParameter.getDesc());
				System.out.println("isRequired:"
						+ aPageParameter.isRequired());
				System.out.println("Type:" + aPageParameter.getType());
				System.out.println("getDefault:"
						+ aPageParameter.getDefault());
			}

			// 3、测试页面参数的装入
			System.out.println(I18NMessage.get(PageParameters.class,
					"PageParameters.label6",
					"测试 loadParametersOfPage 接口..."));

			String sPageName = "page_info.jsp";
			String sAbsolutePagePath = "c:\\";
			// Puts page_info.xml from c:\ into the cache, so the two getParametersOfPage calls
			// below should return this same object.
			aPageParameters = loadParametersOfPage(sPageName,
					sAbsolutePagePath);
			System.out.println(aPageParameters.toString());
			for (int i = 0; i < aPageParameters.size(); i++)
			{
				PageParameter aPageParameter = (PageParameter) aPageParameters
						.get(i);
				if (aPageParameter == null)
					continue;
				System.out.println("Name:" + aPageParameter.getName());
				System.out.println("Desc:" + aPageParameter.getDesc());
				System.out.println("isRequired:"
						+ aPageParameter.isRequired());
				System.out.println("Type:" + aPageParameter.getType());
				System.out.println("getDefault:"
						+ aPageParameter.getDefault());
			}

			// 4、测试getParametersOfPage装入
			System.out.println(I18NMessage.get(PageParameters.class,
					"PageParameters.label7",
					"测试 getParametersOfPage 接口..."));

			aPageParameters = getParametersOfPage(sPageName,
					sAbsolutePagePath);
			System.out.println(aPageParameters.toString());

			// 5、测试Cache机制
			System.out.println(I18NMessage.get(PageParameters.class,
					"PageParameters.label8", "测试 Cache 机制..."));

			aPageParameters = getParametersOfPage(sPageName,
					sAbsolutePagePath);
			System.out.println(aPageParameters.toString());

			// 6、测试reloadParametersOfPage
			System.out
					.println(I18NMessage.get(PageParameters.class,
							"PageParameters.label9",
							"测试reloadParametersOfPageName 接口"));

			aPageParameters = reloadParametersOfPageName(sPageName,
					sAbsolutePagePath);
			System.out.println(aPageParameters.toString());

		}
		catch (Exception ex)
		{
			System.out.println(I18NMessage.get(PageParameters.class,
					"PageParameters.label10", "测试失败！"));
			ex.printStackTrace();
		}

	}

}
