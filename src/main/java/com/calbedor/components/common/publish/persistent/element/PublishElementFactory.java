package com.calbedor.components.common.publish.persistent.element;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.config.PublishElementType;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.infra.common.WCMException;

import java.util.StringTokenizer;

/**
 * <p>
 * Title: 发布模块元素工厂类
 * </p>
 * <p>
 * Description: 提供一系列方法来创建和获取正确的元素（或其集合）
 * </p>
 * 
 * @see IPublishElement
 */

public class PublishElementFactory
{
	/**
	 * 该方法接受一个文档元素类型，然后判断它是否是一个文件夹类型。
	 * 
	 * @param _nType
	 *            希望判断的文档元素类型
	 * @return true 给定的文档元素类型描述的是一个文件夹； false 给定的文档元素类型描述的不是一个文件夹。
	 * @throws WCMException
	 *             如果给定的文档元素类型没有定义。
	 */
	public static boolean isFolderType(int _nType) throws WCMException
	{
		// Unknown types are not rejected here: a null mapping yields false, so an unknown type is
		// neither a folder nor content.
		PublishElementType elementType = PublishServerConfigMapper
				.getElementType(_nType);
		return elementType != null && elementType.isFolder();
	}

	/**
	 * 该方法接受一个文档类型，然后判断它是否是一个WCM文档。
	 * 
	 * @param _nType
	 *            希望判断的文档类型
	 * @return true ：给定的文档类型描述的是一个文档； false：给定的文档类型描述的不是一个文档。
	 * @throws WCMException
	 *             如果给定的文档类型没有定义。
	 */
	public static boolean isContentType(int _nType) throws WCMException
	{
		// Same lookup as isFolderType; a null mapping gives false, so isContentType is not simply
		// the negation of isFolderType.
		PublishElementType elementType = PublishServerConfigMapper
				.getElementType(_nType);
		return elementType != null && !elementType.isFolder();
	}

	/**
	 * 该方法根据给定的类型创建一个PublishElement实例，注意该实例为空。
	 * 
	 * @param _nType
	 *            希望构造的PublishElementImpl的类型代码，参考<tt>PublishElementDefinition</tt>。
	 * @return _nType描述的类型相关的PublishElementImpl实例。
	 * @throws WCMException
	 */
	public static IPublishElement createElementOfType(int _nType)
			throws WCMException
	{

		PublishElementType elementType = PublishServerConfigMapper
				.getElementType(_nType);
		// Unlike the is...Type checks, an unmapped type is an error here, so every caller below
		// fails fast on an unknown type.
		if (elementType == null)
		{
			throw new WCMException(
					226,
					"unknown publish element type: " + _nType);
		}

		// The bean is unloaded; callers must fill it through loadById or makeFrom before use.
		return elementType.createBean();
	}

	/**
	 * 该方法根据一个发布元素类型及其id在数据库里查找一个具体的发布元素，如果无此元素则返回null。
	 * 
	 * @param _nType
	 *            希望查找的元素类型
	 * @param _nId
	 *            希望查找的元素id。
	 * @return 如果有查找结果，则返回一个根据给定类型定义的具体子类实例给客户端；否则返回null。
	 * @throws WCMException
	 * @see PublishElementDefinition
	 */
	public static IPublishElement lookupElement(int _nType, int _nId)
			throws WCMException
	{

		IPublishElement oElement = createElementOfType(_nType);
		// Only a true load counts; the fresh bean is dropped otherwise, so no half-loaded element
		// escapes.
		if (oElement.loadById(_nId) != true)
		{
			return null;
		}
		return oElement;
	}

	/**
	 * 该方法根据一个发布元素类型及其id在数据库里查找一个具体的发布内容。
	 * 
	 * @param _nType
	 *            希望查找的元素类型。参考<tt>PublishElementDefinition</tt>。
	 * @param _iID
	 *            希望查找的元素id。
	 * @param _oFolder
	 *            希望设定的文件夹对象，如果null则自动设置为原始文件夹。
	 * @return 如果有查找结果，则返回一个根据给定类型定义的具体子类实例（并设置好了正确的文件夹）；否则返回null
	 * @throws WCMException
	 * @see PublishElementDefinition
	 */
	public static IPublishContent lookupContent(int _nType, int _iID,
			IPublishFolder _oFolder) throws WCMException
	{

		// The cast assumes _nType maps to a content bean; a folder type throws ClassCastException
		// here.
		IPublishContent oContent = (IPublishContent) createElementOfType(_nType);
		if (oContent.loadById(_iID) == true)
		{
			// A null folder means the content's original home, so the result always carries some
			// folder.
			if (_oFolder != null)
				oContent.setFolder(_oFolder);
			else
				oContent.setFolder(oContent.getOriginalHome());
			return oContent;
		} else
			return null;
	}

	/**
	 * 该方法根据一系列发布元素的类型以及id构造一个IPublishElements，每个元素都是从数据库中逐一查找出来，
	 * 所以给定的ids里面查找不到的id将被忽略，结果列表将以ids中规定的顺序排序。
	 * 
	 * @param _nType
	 *            希望查找的元素类型。参考<tt>PublishElementDefinition</tt>。
	 * @param _sIds
	 *            一系列id（用“,”连接起来的id列表）
	 * @return 一个存有所有查到的发布元素的IPublishElements集合（可能为空）。
	 * @throws WCMException
	 * @see PublishElementDefinition
	 * @see PublishElementsListImpl
	 */
	public static IPublishElements lookupElements(int _nType, String _sIds)
			throws WCMException
	{

		IPublishElements oElements = new PublishElementsListImpl();

		try
		{
			// Empty or null-free input with no tokens yields an empty list; blank tokens such as "
			// 3" fail parseInt and abort the whole call.
			StringTokenizer stIds = new StringTokenizer(_sIds, ",");

			while (stIds.hasMoreElements())
			{
				String sValue = stIds.nextToken();
				int nId = Integer.parseInt(sValue);

				IPublishElement oElement = lookupElement(_nType, nId);
				// Ids with no record are skipped silently, keeping the remaining ids in input
				// order.
				if (oElement == null)
					continue;

				if (oElement instanceof IPublishContent)
				{
					IPublishContent oContent = (IPublishContent) oElement;
					// Contents always get their original home here, never a caller-chosen folder.
					oContent.setFolder(oContent.getOriginalHome());

					oElements.add(oContent);
				} else
					oElements.add(oElement);
			}
		} catch (Exception ex)
		{
			// On any failure, partial results are discarded so the caller never sees an incomplete
			// list, only the wrapped exception.
			if (oElements.isEmpty() != true)
				oElements.clear();
			throw new WCMException(
					1100,
					"Failed to lookup and fetch the contents: Type=" + _nType
							+ ", Ids=" + _sIds, ex);
		}

		return oElements;
	}

	/**
	 * 该方法根据一个给定的CMS域对象构造一个IPublishElement对象实例, 至少保证是一个有效对象。
	 * 
	 * @param _cmsObj
	 *            必须是有效的一个CMS域对象。
	 * @return 根据给定的CMS域对象同等类型构造出来的一个IPublishElement对象实例。
	 * @throws WCMException
	 *             如果给定的CMS域对象 null 、类型不支持 或者 构建过程发生异常。
	 * @see PublishElementDefinition
	 * @see PublishElementImpl#makeFrom(CMSObj)
	 */
	public static IPublishElement makeElementFrom(CMSObj _cmsObj)
			throws WCMException
	{

		if (_cmsObj == null)
			throw new WCMException(10,
					"Valid CMS object required!");

		try
		{
			// The element type comes from the CMS object itself, so the created bean always
			// matches its source.
			int nType = _cmsObj.getWCMType();
			IPublishElement oElement = createElementOfType(nType);

			oElement.makeFrom(_cmsObj);
			return oElement;
		} catch (Exception ex)
		{
			throw new WCMException(
					2,
					"Failed to make publish element from CMS object!", ex);
		}
	}

	/**
	 * 该方法根据一个给定的CMS域对象构造一个IPublishElement对象实例, 至少保证是一个有效对象。要求适用于文档对象。
	 * 
	 * @param _cmsObj
	 *            必须是有效的一个CMS域对象。
	 * @param _oFolder
	 *            自动设置文档的文件夹。
	 * @return 根据给定的CMS域对象同等类型构造出来的一个IPublishElement对象实例， 必须是IPublishContent对象实例。
	 * @throws WCMException
	 *             如果给定的CMS域对象 null 、类型不支持 或者 构建过程发生异常。
	 * @see PublishElementDefinition
	 * @see PublishElementImpl#makeFrom(CMSObj)
	 */
	public static IPublishContent makeContentFrom(CMSObj _cmsObj,
			IPublishFolder _oFolder) throws WCMException
	{

		if (_cmsObj == null)
			throw new WCMException(10,
					"Valid CMS object required!");

		try
		{
			int nType = _cmsObj.getWCMType();
			// A non-content type fails the cast and surfaces as the wrapped code 2 exception.
			IPublishContent oContent = (IPublishContent) createElementOfType(nType);

			oContent.makeFrom(_cmsObj);
			if (_oFolder != null)
				oContent.setFolder(_oFolder);
			else
				oContent.setFolder(oContent.getOriginalHome());

			return oContent;
		} catch (Exception ex)
		{
			throw new WCMException(
					2,
					"Failed to make publish element from CMS object!", ex);
		}
	}

	/**
	 * 该方法根据一个由普通一系列CMS域对象集合，返回一个IPublishElements对象集合，
	 * 与原集合 所有元素 一一对应。此方法用于特殊的IPublishElements对象集合，其内部直接使用CMS域对象容器来实现。
	 * 
	 * @param _cmsObjs
	 *            已经初步确定的CMS域对象集合
	 * @return 如果_cmsObjs不为空则返回一个由同等状况的CMS域对象集合构建的IPublishElements集合；否则返回null
	 * @see IPublishElements
	 */
	public static IPublishElements makeElementsFrom(CMSBaseObjs _cmsObjs)
	{

		// Null in gives null out, not an empty collection; callers must check.
		if (_cmsObjs == null)
			return null;
		return new PublishElementsCMSObjsImpl(_cmsObjs);
	}

}
