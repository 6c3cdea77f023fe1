package com.calbedor.components.common.publish.domain.template;

import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.cache.ICacheMgr;

/**
 * 模板使用关系（哪个栏目/站点用哪些概览、细览模板）的缓存管理器。
 * 由DreamFactory以"ITemplateEmployCacheMgr"创建。
 */
public interface ITemplateEmployCacheMgr extends ICacheMgr
{
	/**
	 * 获取指定发布对象的默认细览模板，没有时返回null
	 */
	public Template getDetailTemplate(IPublishElement _oTarget) throws WCMException;

	/**
	 * 获取指定雇主的默认细览模板，没有时返回null
	 */
	public Template getDetailTemplate(int _nEmployerType, int _nEmployerId) throws WCMException;

	/**
	 * 获取指定栏目的默认概览模板，没有时返回null
	 */
	public Template getDefaultOutlineTemplate(IPublishFolder _oOwnerFolder) throws WCMException;

	/**
	 * 获取指定栏目的全部概览模板（含默认概览模板），没有时返回空集合
	 */
	public Templates getOutlineTemplates(IPublishFolder _oOwnerFolder) throws WCMException;
}
