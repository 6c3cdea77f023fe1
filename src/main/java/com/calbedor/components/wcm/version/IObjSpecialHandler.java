package com.calbedor.components.wcm.version;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;

/**
 * 对象版本中特殊字段（XML之外保存的数据，如文件）的处理：生成版本、恢复版本、删除版本时调用。
 */
public interface IObjSpecialHandler
{
	/**
	 * 生成版本时处理对象的特殊字段
	 * 
	 * @param _oObj
	 *            要处理的对象（主对象或相关对象）
	 * @param _oMainObj
	 *            版本所属的主对象
	 * @param _nVersionNum
	 *            版本号
	 */
	public void parseSpecialField(CMSObj _oObj, CMSObj _oMainObj, int _nVersionNum) throws WCMException;

	/**
	 * 恢复版本时处理对象的特殊字段
	 */
	public void recoverSpecialField(CMSObj _oObj, CMSObj _oMainObj, int _nVersionNum) throws WCMException;

	/**
	 * 删除版本时处理对象的特殊字段
	 */
	public void deleteSpecialField(CMSObj _oObj, CMSObj _oMainObj, int _nVersionNum) throws WCMException;
}
