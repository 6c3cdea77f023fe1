package com.calbedor.gov.editorcenter.favorite;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * A collection of WCMFavorite rows loaded for one current user.
 */
public class WCMFavorites extends CMSBaseObjs
{

	private static final long serialVersionUID = 5858700426030115273L;

	/**
	 * 构造函数
	 * 
	 * @param _currUser
	 *            : User 当前对象集所属的主用户
	 */
	public WCMFavorites(User _currUser)
	{
		super(_currUser);
	}

	/**
	 * 带有参数的构造函数
	 * 
	 * @param _currUser
	 *            : User 当前对象集所属的主用户
	 * @param _initCapacity
	 *            : int 初始化大小
	 * @param _incCapacity
	 *            : int 增长量大小
	 */
	public WCMFavorites(User _currUser, int _initCapacity, int _incCapacity)
	{
		super(_currUser, _initCapacity, _incCapacity);
	}

	/**
	 * 返回本对象对应的表名
	 * 
	 * @return
	 */
	protected String getDbTableName()
	{
		return WCMFavorite.DB_TABLE_NAME;
	}

	/**
	 * 返回本对象id对应的字段名称
	 * 
	 * @return
	 */
	public String getIdFieldName()
	{
		return WCMFavorite.DB_ID_NAME;
	}

	/**
	 * 返回本类的可以被装入集合的对象的类
	 * 
	 * @return
	 */
	public Class<WCMFavorite> getElementClass()
	{
		return WCMFavorite.class;
	}

	/**
	 * 创建一个新的WCMFavorites对象实例
	 * 
	 * @return
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new WCMFavorites(currUser);
	}

	/**
	 * 利用对象的id列表，来实例化一个完整的对象集合
	 * 
	 * @param _sIds
	 *            ：String 对象的id列表，通过逗号隔开
	 * @return 返回一个实例化的WCMFavorites
	 */
	public final static WCMFavorites findByIds(User _currUser, String _sIds)
	{
		// A null or empty id list returns an empty collection instead of null. Otherwise the
		// comma-separated ids are passed to addElement as they are.
		WCMFavorites currFavorites = createNewInstance(_currUser);
		if (_sIds != null && _sIds.length() > 0)
		{
			currFavorites.addElement(_sIds);
			return currFavorites;
		}
		return currFavorites;
	}

	/**
	 * 装载一个WCMFavorites对象，根据传入的_filter过滤条件，装入相应的WCMFavorites的对象集合，返回被装入的对象实例
	 * 
	 * @param _filter
	 *            ：WCMFilter 过滤条件
	 * @exception WCMException
	 *                装载对象集合的时候出现异常
	 * @return WCMFavorites 返回一个装载后的WCMFavorites的实例
	 */
	public final static WCMFavorites openWCMObjs(User _currUser,
			WCMFilter _filter) throws WCMException
	{
		// Opens the collection with the given filter and returns it already loaded.
		WCMFavorites currFavorites = createNewInstance(_currUser);
		currFavorites.open(_filter);
		return currFavorites;
	}

	/**
	 * 创建WCMFavorites实例
	 * @param _currUser : User 当前对象所属的主用户
	 * @return WCMFavorites 返回创建后的新对象
	 */
	public static WCMFavorites createNewInstance(User _currUser)
	{
		return new WCMFavorites(_currUser);
	}
}
