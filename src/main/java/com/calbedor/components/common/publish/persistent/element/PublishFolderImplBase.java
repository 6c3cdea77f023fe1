/*
 * Supplies folder behaviour shared by concrete publish folders, leaving type, id, substance and
 * tree navigation to subclasses. Publish settings come from FolderPublishConfig: the root's
 * settings for encoding, and this folder's for domain and data path. Outline and detail templates
 * are fetched from TemplateEmployMgr on first use and then kept per instance. Identity rests on
 * type and id, from which equals, hashCode and getPathKey are all derived.
 */
package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.template.TemplateArgumentCacheMgr;
import com.calbedor.components.common.publish.domain.template.TemplateEmployMgr;
import com.calbedor.components.common.publish.domain.template.TemplateQuoteMgr;
import com.calbedor.components.common.publish.persistent.publisher.FolderPublishConfig;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMDatainvalidException;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.Collection;
import java.util.HashMap;

/**
 * 标题 : 发布文件夹对象的超类实现。<br>
 * 描述 : IPublishFolder的部分实现，将继承情况类的实现放在此类中。<br>
 * 该类实现了： IPublishElement
 */
public abstract class PublishFolderImplBase implements IPublishFolder {

	// ////////////////////////////////////////////////////////////////////////
	// Methods from IPublishElement

	public boolean isFolder() {
		return true;
	}

	public IPublishFolder getFolder() {
		return this;
	}

	public String getEncoding() throws WCMException {

		// Encoding is taken from the root folder's publish settings, so every folder under one
		// root shares the same page encoding; with no settings, a WCMDatainvalidException with
		// code 1100 names the root.
		FolderPublishConfig config = FolderPublishConfig
				.findOf(getRoot());
		if (config != null)
			return config.getPageEncoding();
		else
			throw new WCMDatainvalidException(
					1100, "["
							+ getRoot().getInfo()
							+ I18NMessage
									.get(
											PublishFolderImplBase.class,
											"PublishFolderImplBase.label1",
											"]没有设置发布属性!"));
	}

	/**
	 * 该方法返回文件夹的模板参数结果。
	 * 
	 * @see TemplateArgumentCacheMgr#getArguments(IPublishElement)
	 */
	public HashMap getTemplateArguments() throws WCMException {

		TemplateArgumentCacheMgr tac = (TemplateArgumentCacheMgr) DreamFactory
				.createObjectById("TemplateArgumentCacheMgr");
		return tac.getArguments(this);
	}

	// 返回引用此文件夹目录所生成内容的文件夹集合
	public Collection getFoldersQuotingMe() throws WCMException {
		TemplateQuoteMgr mgr = (TemplateQuoteMgr) DreamFactory
				.createObjectById("TemplateQuoteMgr");
		return mgr.getFoldersWhoseOutlineQuotesContentsOf(this);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Methods from IPublishFolder

	// 缓存的概览模板
	private Templates m_oOutlineTemplates = null;

	public Templates getOutlineTemplates() {
		// Only a non-null result is cached, so if the manager returns null the lookup is repeated
		// on the next call. Failures are rethrown as RuntimeException, since this method declares
		// no checked exception.
		if (m_oOutlineTemplates == null) {
			TemplateEmployMgr mgr = (TemplateEmployMgr) DreamFactory
					.createObjectById("TemplateEmployMgr");
			try {
				m_oOutlineTemplates = mgr.getOutlineTemplates(this);
			} catch (Exception e) {
				throw new RuntimeException(
						CMyString
								.format(
										I18NMessage
												.get(
														PublishFolderImplBase.class,
														"PublishFolderImplBase.label7",
														"获取[{0}]的概览模板发生异常"),
										new Object[] { this.getInfo() }), e);
			}
		}
		return m_oOutlineTemplates;
	}

	/**
	 * Static and public, so one setting applies to every folder instance; a change affects only
	 * detail templates looked up afterwards, not ones already cached.
	 */
	public static boolean INHERIT_ROOT_DETAIL_TEMPLATE = false;

	// 缓存的细览模板
	private Template m_oDetailTemplate = null;

	/**
	 * 如果文件夹自身没有设置细览模板且INHERIT_ROOT_DETAIL_TEMPLATE为true，则采用其Root文件夹的细览模板。
	 */
	public Template getDetailTemplate() {
		if (m_oDetailTemplate == null) {
			TemplateEmployMgr mgr = (TemplateEmployMgr) DreamFactory
					.createObjectById("TemplateEmployMgr");
			try {
				m_oDetailTemplate = mgr.getDetailTemplate(this);
			} catch (Exception e) {
				throw new RuntimeException(
						CMyString
								.format(
										I18NMessage
												.get(
														PublishFolderImplBase.class,
														"PublishFolderImplBase.label8",
														"获取[{0}]的细览模板失败"),
										new Object[] { this.getInfo() }), e);
			}
			// Inheritance is tried only when the folder has no template of its own, the flag is on
			// and isRoot reports false; the equals check keeps a folder from asking a root that is
			// equal to itself.
			if (m_oDetailTemplate == null && INHERIT_ROOT_DETAIL_TEMPLATE
					&& !this.isRoot()) {
				try {
					IPublishFolder root = getRoot();
					if (!equals(root)) {
						m_oDetailTemplate = root.getDetailTemplate();
					}
				} catch (Exception e) {
					throw new RuntimeException(
							CMyString
									.format(
											I18NMessage
													.get(
															PublishFolderImplBase.class,
															"PublishFolderImplBase.label9",
															"获取[{0}]Root的细览模板失败"),
											new Object[] { this.getInfo() }), e);
				}
			}
		}
		return m_oDetailTemplate;
	}

	public String getRootDomain() throws WCMException {

		// Unlike getEncoding, the domain comes from this folder's own settings, not the root's.
		FolderPublishConfig config = FolderPublishConfig
				.findOf(this);
		if (config != null)
			return config.getRootDomain();
		else
			throw new WCMDatainvalidException(
					1100, "[" + getInfo()
							+ I18NMessage
									.get(
											PublishFolderImplBase.class,
											"PublishFolderImplBase.label1",
											"]没有设置发布属性!"));
	}

	/**
	 * 返回文件夹的数据路径属性。如果没有设置,则返回Id。
	 */
	public String getDataPath() throws WCMException {

		FolderPublishConfig config = FolderPublishConfig
				.findOf(this);
		// Without settings the decimal id is used, so a folder with id 42 gets data path "42".
		if (config != null)
			return config.getDataPath();
		else
			return String.valueOf(getId());
	}

	// ////////////////////////////////////////////////////////////////////////
	// Methods override the same name of Object

	public String getInfo() {

		if (getSubstance() == null)
			return I18NMessage
					.get(
							PublishFolderImplBase.class,
							"PublishFolderImplBase.label6",
							"对象不存在[Type=") + getType()
					+ ",Id=" + getId() + "]";
		return getSubstance().toString();
	}

	public boolean canDoPreview() {

		return true;
	}

	/**
	 * 该方法判断当前对象和另一个发布元素对象代表的功能是否相同。只需要判断两个IPublishElement对象的类型
	 * 和id是否相同。
	 * 
	 * @param _another
	 *            必须是IPublishFolder的对象。
	 * @return
	 */
	public boolean equals(Object _another) {

		if (_another == this)
			return true;
		// Any IPublishFolder counts, including PublishFolderWrapper, which forwards equals to its
		// wrapped folder, so a folder and a wrapper around an equal folder compare equal both
		// ways.
		if (!(_another instanceof IPublishFolder))
			return false;

		IPublishFolder anotherCMS = (IPublishFolder) _another;

		return (getType() == anotherCMS.getType())
				&& (getId() == anotherCMS.getId());
	}

	public String getPathKey() {
		return Integer.toHexString(this.getId()) + '.'
				+ Integer.toHexString(getType());
	}

	public int hashCode() {
		final int id = this.getId();
		final int type = this.getType();
		final int prime = 31;
		int result = 1;
		// In Java, shifting an int by 32 shifts it by 0, and + binds tighter than ^, so each step
		// computes (31*result + value) ^ value. For id 5 and type 2 this gives (31+5)^5 = 33, then
		// (1023+2)^2 = 1027. Only type and id feed the hash, matching equals.
		result = prime * result + id ^ (id >>> 32);
		result = prime * result + type ^ (type >>> 32);
		return result;
	}
}
