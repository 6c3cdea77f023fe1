package com.calbedor.components.common.calendar;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.BaseIdsMan;
import com.calbedor.infra.common.WCMException;

/**
 * 日程共享管理类 <br>
 * init the data to sharers.<br>
 * after admin chooses what will be shared to. The system is only to modify the operational data.<br>
 * this is auxiliary class.<br>
 */
public class EventShareIdsMan extends BaseIdsMan {

	/** User、Group */
	private int m_nSharerType;

	//existing sharers
	private EventShares m_existsShares;

	/**
	 * event管理器对象
	 */
	private EventMgr m_eventMgr;

	/**
	 * 日程对象
	 */
	private Event m_event;

	/**
	 * 创建一个空实例
	 */
	protected EventShareIdsMan() {
	}

	/**
	 * 初始化共享类型
	 * @param eventId 日程事件Id
	 * @param sharerType 共享类型
	 * @throws WCMException 无效的共享者类型
	 */
	public EventShareIdsMan(int eventId, int sharerType) throws WCMException
	{
		// Checked first, so an invalid type fails before any event lookup or share query.
		assertValidSharerType(sharerType);
		m_nSharerType = sharerType;

		// If no event has this id, m_event can be null, and shareTo then throws for each id that
		// is added.
		m_event = Event.findById(eventId);
		m_eventMgr = (EventMgr) DreamFactory.createObjectById("EventMgr");

		// Only shares of this one sharer type are loaded, so syncing users never touches existing
		// group shares and the other way round.
		m_existsShares = m_eventMgr.getEventShares(eventId,sharerType);
	}

	/**
	 * 检查类型是否有效，该类型必须是系统中心定义的用户类型和用户组类型
	 * @param sharerType 类型
	 * @throws WCMException 类型无效的时候会抛出
	 */
	private void assertValidSharerType(int sharerType) throws WCMException
	{
		if ( User.OBJ_TYPE != sharerType && Group.OBJ_TYPE != sharerType)
		{
			throw new WCMException(10,I18NMessage.get(EventShareIdsMan.class, "EventShareIdsMan.label1", "\u65e0\u6548\u7684\u65e5\u7a0b\u5171\u4eab\u8005\u7c7b\u578b!"));//"无效的日程共享者类型!"
		}
	}


	/**
	 * 获取当前共享数量
	 * @return 共享数量
	 */
	@Override
	protected int getExistsSize() {
		return m_existsShares.size();
	}

	/**
	 * 在指定索引处获取共享Id
	 * @param index 索引
	 * @return 共享者Id
	 */
	@Override
	protected int getExistsIdAt(int index)
	{
		// Returns the user or group id of the share, the same id that addRelation takes.
		return ((EventShare)m_existsShares.getAt(index)).getObjId();
	}

	/**
	 * 删除指定索引位置的共享信息
	 * @param index 指定索引
	 * @throws WCMException 进行删除的时候有错误产生时
	 */
	@Override
	protected void deleteExists(int index) throws WCMException {
		// Removes the share row only; reminder receivers added through shareTo are not removed
		// here.
		m_existsShares.removeAt(index);
	}

	/**
	 * 添加日程共享人员信息<br>
	 * @param recId 共享人员的id
	 * @throws WCMException 添加操作有问题时
	 */
	@Override
	protected void addRelation(int recId) throws WCMException {
		CMSObj obj = null;
		// Any type other than 204 was rejected in the constructor, so else means group (201).
		if (User.OBJ_TYPE == m_nSharerType)
		{
			obj = User.findById( recId );
		}
		else
		{
			obj = Group.findById( recId );
		}
		// Ids with no matching user or group are skipped quietly.
		if (obj==null) return;

		//添加日程共享
		m_eventMgr.shareTo(m_event,obj);
	}

}
