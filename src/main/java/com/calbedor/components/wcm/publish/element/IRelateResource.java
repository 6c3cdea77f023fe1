package com.calbedor.components.wcm.publish.element;

import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.infra.common.WCMException;

import java.util.List;

/**
 * 文档的关联资源：发布文档时，除正文和附件外还需要一起分发的文件。<br>
 * 实现类通过WCMDiscovery按本接口名发现，用无参构造函数创建。
 */
public interface IRelateResource
{
	/**
	 * 获取发布内容关联的资源文件名列表（String），没有时返回空列表
	 * 
	 * @param _content
	 *            发布的内容对象
	 * @return 资源文件名列表
	 * @throws WCMException
	 */
	public List getResourceNames(IPublishContent _content) throws WCMException;
}
