package com.calbedor.components.common.calendar;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.message.Message;
import com.calbedor.components.common.message.MsgReceiver;
import com.calbedor.components.common.message.MsgReceivers;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

/**
 * 日程管理接口 <br>
 * this class is to manage the Event<br>
 * 1. operation for Event<br>
 * 	  do with the Event interface Object and data object.<br>
 * 2. the Event right control.<br>
 * 3. the Event share.<br>
 */
public class EventMgr {
	/**
	 * Passed as -1 to getEventShares, where -1 means no ObjType condition, so shares of every
	 * sharer type are returned.
	 */
	private static final int EVENTSHARER_TYPE_ALL = -1; // 全部共享类型常量

	/**
	 * 保存日程信息对象
	 * @param evt 要保存的日程对象
	 * @return 保存后的日程实例
	 * @throws WCMException 保存有不正常的时候
	 */
	public Event save(Event evt) throws WCMException {
		// A null event fails with code 10 before any persistence call, so callers get a
		// WCMException rather than a NullPointerException.
		if(evt==null)
			throw new WCMException(10, I18NMessage.get(EventMgr.class, "EventMgr.label1", "\u65e0\u6548\u7684Event\u5bf9\u8c61,\u65e0\u6cd5\u5b8c\u6210\u4fdd\u5b58!"));//"无效的Event对象,无法完成保存!"

		Event event = evt;
		// Saved as the current login user, so rights and creator data come from the session, not
		// from the caller.
		event.save(ContextHelper.getLoginUser());
		return event;
	}

	/**
	 * 删除事件对象
	 * @param evt 要删除的事件
	 * @return 删除成功否
	 * @throws WCMException 删除产生错误时抛出
	 */
	public boolean delete(Event evt) throws WCMException {
		if(evt==null)
			throw new WCMException(10, I18NMessage.get(EventMgr.class, "EventMgr.label2", "\u65e0\u6548\u7684Event\u5bf9\u8c61,\u65e0\u6cd5\u5220\u9664!"));//"无效的Event对象,无法删除!"

		// Share records and the reminder receivers added through sharing go first; otherwise they
		// would be left behind for an event that no longer exists.
		cancelShares(evt);
		// Only a delete count of exactly 1 counts as success; 0 or more than 1 rows both return
		// false.
		return (evt.delete(ContextHelper.getLoginUser()) == 1);
	}

	/**
	 * 取得指定日期所有跟自己有关的日程事件<br>
	 * a common usage for this method is <u>the system show some reminders when login.</u><br>
	 * there fore the event list is get by: current date, current login user, and the filter.<br>
	 * 只是取得当日的日程事件
	 * @param today 查找日期
	 * @param filter 查询过滤条件
	 * @return 当日事件集合对象<Br>提示如果返回的是集合中对象不存在，表明当日无日程安排
	 * @throws WCMException 查找不到日程时候
	 */
	public Events getDailyEvents(CMyDateTime today, WCMFilter filter) throws WCMException{
		//判断当前用户的有效性
		User currLoginUser = ContextHelper.getLoginUser();
		// The owner condition needs the login name, so a missing session stops here with code 1001
		// instead of building a query for no one.
		if(null == currLoginUser)
			throw new WCMException(1001, I18NMessage.get(EventMgr.class, "EventMgr.label3", "\u7528\u6237\u672a\u767b\u5f55\u6216\u767b\u5f55\u8d85\u65f6!"));//"用户未登录或登录超时!"
		//判断提交的参数的有效性
		if(today==null || today.isNull()) throw new WCMException(10, I18NMessage.get(EventMgr.class, "EventMgr.label4", "\u65e0\u6548\u7684\u65e5\u671f,\u65e0\u6cd5\u83b7\u53d6\u5f53\u65e5\u7684\u65e5\u7a0b\u5b89\u6392"));//"无效的日期,无法获取当日的日程安排"

		//获取所要检索的时间
		StringBuffer condition = new StringBuffer("Owner='");
		// The name is passed through filterForSQL because it is written inside single quotes in
		// the SQL text.
		condition.append(CMyString.filterForSQL(currLoginUser.getName()));
		condition.append("' AND ");
		// Adds a day-overlap test, so an event counts if any part of it falls on this day, not
		// only if it starts on it.
		this.setDateZoneSql(today, condition);

		WCMFilter wFilter = new WCMFilter("", condition.toString(),
				"EventId desc");
		// The caller's filter is merged in after the owner and date rules, so it can narrow the
		// result but those rules always stay in the condition.
		wFilter.mergeWith(filter);
		
		return Events.openWCMObjs(currLoginUser, wFilter);
	}
	
	/**
	 * 设置日期的查询范围
	 * @param cmyDateTime 日期对象
	 * @param condition 查询对象
	 * @throws WCMException
	 */
	private void setDateZoneSql(CMyDateTime cmyDateTime, StringBuffer condition)
			throws WCMException {
		//获取指定日期的一天的范围
		String[] dateZoneArray = getDateZone(cmyDateTime);

		//拼接SQL语句，其中利用sqlDateTime进行转换时间格式
		condition.append("EStart<=");
		// dateZoneArray[0] is the end of the day (23:59:59), so an event that starts at or before
		// the day's end can overlap it.
		condition.append(dateZoneArray[0]);
		condition.append(" AND ");
		condition.append("EEnd>=");
		// dateZoneArray[1] is the start of the day (00:00:00); together with the test above, an
		// event from 22:00 the night before to 01:00 on this day still matches.
		condition.append(dateZoneArray[1]);
	}

	/**
	 * 获取当前用户在指定日期的所有日程安排<br>
	 * 这里取用户的所有日程安排既包括其独有的日程安排，又包含共享的日程安排<br>
	 * @param currLoginUser 当前用户对象
	 * @param param 当前检索日期
	 * @param needShared 是否需要共享日程
	 * @param filter 查询过滤条件
	 * @return 事件集合
	 * @throws WCMException 发生数据库异常
	 */
	public Events getEvents(User currLoginUser, CMyDateTime param, boolean needShared, WCMFilter filter) throws WCMException{
		//判断用户的有效性
		if(currLoginUser==null)
			throw new WCMException(10, I18NMessage.get(EventMgr.class, "EventMgr.label5", "\u65e0\u6548\u7684\u5f53\u524d\u7528\u6237!"));//"无效的当前用户!"
		//判断提交的参数的有效性
		if(param==null || param.isNull())
			throw new WCMException(10, I18NMessage.get(EventMgr.class, "EventMgr.label4", "\u65e0\u6548\u7684\u65e5\u671f,\u65e0\u6cd5\u83b7\u53d6\u5f53\u65e5\u7684\u65e5\u7a0b\u5b89\u6392"));//"无效的日期,无法获取当日的日程安排"

		// The user id is concatenated directly as a number, so no SQL filtering is needed here,
		// unlike the name used below.
		int userId = currLoginUser.getId();
		StringBuffer sql = new StringBuffer();
		// 设置日期查询范围
		setDateZoneSql(param, sql);

		// Every branch ends with the Owner term and the closing bracket, so the parentheses always
		// balance whether or not shared ids are added.
		sql.append(" AND (");
		if (needShared){ // 判断是否需要共享日程
			StringBuffer condition = new StringBuffer();
			// Finds shares made to this user directly (type 204) or to any group the user belongs
			// to (type 201, through WCMGRPUSER).
			condition.append("(OBJID=")
					.append(userId)
					.append(" AND OBJTYPE=")
					.append(204)
					.append(")")
					.append(" OR ")
					.append("(OBJTYPE=")
					.append(201)
					.append(" AND EXISTS(")
					.append(" SELECT ")
					.append("GROUPID").append(" FROM ")
					.append("WCMGRPUSER GrpUser WHERE ")
					.append("USERID").append("=").append(userId)
					.append(" AND ")
					.append("GrpUser.")
					.append("GROUPID").append("=")
					.append("WCMEVENTSHARE.OBJID")
					.append(")")
					.append(")");
			WCMFilter wFilter = new WCMFilter("",condition.toString(),"");
			EventShares shares = EventShares.openWCMObjs(currLoginUser,wFilter);
			// Builds a comma list that starts with a comma. For events 12 and 15 the text is
			// ",12,15,", and the substring below turns it into "12,15".
			String eventIdStr = ",";
			for(int i=0;i<shares.size();i++){
				EventShare eshare = (EventShare) shares.getAt(i);
				if(eshare!=null)
					eventIdStr += eshare.getEventId()+",";
			}
			// A length of 1 means no share was found; the IN clause is skipped, because "IN ()"
			// would be invalid SQL.
			if(eventIdStr.length() > 1){//more than the leading ','
				sql.append("EVENTID").append(" IN (")
					.append(eventIdStr.substring(1, eventIdStr.length()-1))
					.append(")")
					.append(" OR ");
			}
		}
		// Events the user owns always match, with or without shared ones.
		sql.append("Owner='").append(CMyString.filterForSQL(currLoginUser.getName())).append("'").append(")");

		// The table name is left empty; getEvents(WCMFilter) supplies WCMEVENT and its default
		// order.
		WCMFilter wFilter = new WCMFilter("", sql.toString(),"");
		wFilter.mergeWith(filter);
		// 查询所有相关日程并返回
		return getEvents(wFilter);
	}

	/**
	 * 私有方法<br>
	 * 获取日期范围<br>
	 * @param cmyDateTime 查询日期
	 * @return 第一个元素为当日结束时间，第二个元素为当日开始时间的字符串数组
	 * @throws WCMException 获取日期范围错误时会抛出
	 */
	private String[] getDateZone(CMyDateTime cmyDateTime) throws WCMException{
		// Order matters: setDateZoneSql reads [0] as the day's end and [1] as the day's start.
		String[] zone = new String[2];

		//获取指定日期的一天的范围
		String guardDate = CMyDateTime.getStr(cmyDateTime, "yyyy-MM-dd");
		// Only the date part of the argument is kept; the time of day passed in never changes the
		// range.
		zone[0] = getDBManager().getDBType().sqlDateTime(guardDate + " 23:59:59", "YYYY-MM-DD HH24:MI:SS");
		zone[1] = getDBManager().getDBType().sqlDateTime(guardDate + " 00:00:00", "YYYY-MM-DD HH24:MI:SS");

		return zone;
	}

	/**
	 * 获取与目标日程共享的用户信息<br>
	 * this method is to get the Add Share page data.<br>
	 * @param targetEvent 获取人员的日程对象
	 * @return 用户集合
	 * @throws WCMException 读取出现异常时抛出
	 */
	public Users getUsers(Event targetEvent) throws WCMException{
		// An unshared or null event gives an empty collection for the current user rather than
		// null, so page code can iterate it directly.
		if(targetEvent==null || !targetEvent.isShared())	return Users.createNewInstance(ContextHelper.getLoginUser());

		// Correlated on WCMUSER.USERID, so this filter only works with WCMUSER as the main table,
		// which is set below.
		String condition = new StringBuffer()
			.append("EXISTS (SELECT ObjId FROM WCMEVENTSHARE ")
			.append("WHERE ObjType=").append(204)
			.append(" AND EventId=").append(targetEvent.getId())
			.append(" AND WCMEVENTSHARE.OBJID=WCMUSER.USERID ")
			.append(")").toString();

		WCMFilter wFilter = new WCMFilter("WCMUSER", condition, "");
		return Users.openWCMObjs(ContextHelper.getLoginUser(), wFilter);
	}

	/**
	 * 获取与目标日程共享的团体信息
	 * @param targetEvent 日程对象
	 * @return 团队集合
	 * @throws WCMException 读取出现异常
	 */
	public Groups getGroups(Event targetEvent) throws WCMException{
		if(targetEvent==null || !targetEvent.isShared())	return Groups.createNewInstance(ContextHelper.getLoginUser());

		// Same pattern as getUsers, but matched on ObjType 201 against WCMGROUP.GROUPID.
		String condition = new StringBuffer()
			.append("EXISTS (SELECT ObjId FROM WCMEVENTSHARE ")
			.append("WHERE ObjType=").append(201)
			.append(" AND EventId=").append(targetEvent.getId())
			.append(" AND WCMEVENTSHARE.OBJID=WCMGROUP.GROUPID ")
			.append(")").toString();

		WCMFilter wFilter = new WCMFilter("WCMGROUP",condition,"");
		return Groups.openWCMObjs(ContextHelper.getLoginUser(), wFilter);
	}

	/**
	 * 获取满足条件的所有日程安排
	 * @param filter 查询过滤条件
	 * @return 日程集合
	 * @throws WCMException 检索不到符合条件时
	 */
	public Events getEvents(WCMFilter filter) throws WCMException{
		// Fixes the table and the newest-start-first order; a merged filter can add conditions.
		WCMFilter tFilter = new WCMFilter("WCMEVENT","", "Estart desc");
		tFilter.mergeWith(filter);
		return Events.openWCMObjs(ContextHelper.getLoginUser(), tFilter);
	}

	/**
	 * 共享日程给某个对象<br>
	 * @param targetEvent 共享日程对象
	 * @param sharer 要共享的对象
	 * @throws WCMException 当有错误时会抛出
	 */
	public void shareTo(Event targetEvent, CMSObj sharer) throws WCMException{
		if(targetEvent==null)
			throw new WCMException(10, I18NMessage.get(EventMgr.class, "EventMgr.label6", "\u65e0\u6548\u7684Event\u5bf9\u8c61,\u65e0\u6cd5\u5171\u4eab!"));//"无效的Event对象,无法共享!"
		// Only types 204 and 201 can receive a share; anything else, or null, fails with code 10.
		if(!isValidSharer(sharer))
			throw new WCMException(10, I18NMessage.get(EventMgr.class, "EventMgr.label7", "\u4e0d\u6b63\u786e\u7684\u5171\u4eab\u8005\u7c7b\u578b!"));//"不正确的共享者类型!"

		int sharerId = sharer.getId();
		int sharerType = sharer.getWCMType();
		EventShare eshare = getEventShare(targetEvent.getId(),sharerId,sharerType);
		// Sharing is idempotent: a second call for the same event, sharer and type adds no
		// duplicate row and no extra receiver.
		if(eshare!=null)	return;//共享者之前已经存在了，所以不必再添加

		//保存共享记录
		eshare = EventShare.createNewInstance();
		eshare.setEventId(targetEvent.getId());
		eshare.setObjId(sharerId);
		eshare.setObjType(sharerType);
		eshare.insert(ContextHelper.getLoginUser());

		//设置日程共享
		if(!targetEvent.isShared()){
			// Called for its side effect before setShare and save, so the flag is changed under an
			// edit check for the current user.
			targetEvent.canEdit(ContextHelper.getLoginUser());
			targetEvent.setShare(true);
			targetEvent.save(ContextHelper.getLoginUser());
		}

		//添加提醒接收者
		addMsgReceivers(targetEvent, sharer);
	}
	
	/**
	 * 添加提醒接收者
	 * @param targetEvent 目标日程
	 * @param sharer 共享对象，可以为一个用户或用户组 
	 * @throws WCMException 
	 */
	private void addMsgReceivers(Event targetEvent, CMSObj sharer) throws WCMException{
		// Events without a reminder message get share rows but no receivers; the method just
		// returns.
		Message msg = Message.findById(targetEvent.getRemindMsgId());
		if(msg == null)
			return;
		int sharerId = sharer.getId();
		int sharerType = sharer.getWCMType();
		String name = "";
		// A sharer of type 201 never matches the 204 or 203 branches, so the name is set from the
		// one matching cast; an unmatched type leaves it empty.
		if(sharerType == User.OBJ_TYPE){
			name = ((User)sharer).getName();
		}
		if(sharerType == Group.OBJ_TYPE){
			name = ((Group)sharer).getName();
		}
		if(sharerType == Role.OBJ_TYPE){
			name = ((Role)sharer).getName();
		}
		WCMFilter wFilter = new WCMFilter("", "MsgId=" + msg.getId() +
				" and ReceiverId=" + sharerId +
				" and ReceiverType=" + sharerType, "");
		// Only existence matters, so one row is enough to stop a duplicate receiver.
		wFilter.setMaxRowNumber(1);
		MsgReceivers msgReceivers = MsgReceivers.openWCMObjs(wFilter);
		if(!msgReceivers.isEmpty()){
			return;
		}
		
		MsgReceiver msgReceiver = MsgReceiver.createNewInstance();
		msgReceiver.setMsgId(msg.getId());
		msgReceiver.setReceiverId(sharerId);
		msgReceiver.setReceiverType(sharerType);
		msgReceiver.setReceiverName(name);

		msgReceiver.insert();
	}
	
	/**
	 * 删除消息接收者
	 * @param targetEvent 目标日程
	 * @param sharer 共享对象，可以是一个用户、用户组、或者为空<br/>
	 * 如果是空则删除除发起者外的所有接收者
	 * @throws WCMException 
	 */
	private void removeMsgReceivers(Event targetEvent, CMSObj sharer) throws WCMException {
		Message msg = Message.findById(targetEvent.getRemindMsgId());
		if(msg == null)
			return;
		StringBuffer condition = new StringBuffer();
		condition.append("MsgId=").append(msg.getId());
		// With a sharer, only that receiver is removed; with null, every receiver except the event
		// creator is removed.
		if(sharer != null){
			int sharerId = sharer.getId();
			int sharerType = sharer.getWCMType();
			condition.append(" and ReceiverId=").append(sharerId)
					 .append(" and ReceiverType=").append(sharerType);
		}else{
			User user = targetEvent.getCrUser();
			// If the creator cannot be found, no exclusion is added and all receivers of the
			// message are removed.
			if(user != null){
				condition.append(" and not(ReceiverId=").append(user.getId())
						 .append(" and ReceiverType=").append(user.getWCMType())
						 .append(")");
			}
		}
		WCMFilter wFilter = new WCMFilter("", condition.toString(), "");
		MsgReceivers msgReceivers = MsgReceivers.openWCMObjs(wFilter);
		if(msgReceivers.isEmpty()){
			return;
		}
		msgReceivers.removeAll();
	}

	/**
	 * 判断是否是有效的共享者类型<br>
	 * @param sharer 共享对象
	 * @return 是否共享
	 */
	private boolean isValidSharer(CMSObj sharer){
		if(sharer==null) return false;
		return ((User.OBJ_TYPE==sharer.getWCMType()) || (Group.OBJ_TYPE==sharer.getWCMType()));
	}

	/**
	 * 取消对特定对象共享此日程
	 * @param targetEvent 要取消共享的日程对象
	 * @param sharer 要取消共享的日程共享者
	 * @throws WCMException 当取消生参错误的时候
	 */
	public void cancelShare(Event targetEvent, CMSObj sharer) throws WCMException{
		if (targetEvent == null){
			throw new WCMException(10,
					I18NMessage.get(EventMgr.class, "EventMgr.label8",
							"\u65e0\u6548\u7684Event\u5bf9\u8c61!"));// "无效的Event对象!"
		}
		// Unshared events, invalid sharers and missing share rows all return quietly; only a null
		// event throws.
		if (!targetEvent.isShared())
			return;
		if (!isValidSharer(sharer))
			return;

		EventShare eshare = getEventShare(targetEvent.getId(),sharer.getId(),sharer.getWCMType());
		if(eshare == null)	return;

		//取消共享
		this.removeMsgReceivers(targetEvent, sharer);
		eshare.delete(ContextHelper.getLoginUser());
	}

	/**
	 * 获取指定共享对象的日程共享记录
	 * @param eventId 目标日程主键
	 * @param sharerId 共享记录ID
	 * @param sharerType 共享记录类型
	 * @return 共享类
	 * @throws WCMException 检索不到的时候抛出
	 */
	private EventShare getEventShare(int eventId, int sharerId, int sharerType) throws WCMException
	{
		StringBuffer condition = new StringBuffer();
		condition.append("EventId=").append(eventId)
				 .append(" AND ObjId=").append(sharerId)
				 .append(" AND ObjType=").append(sharerType);

		// Capped at one row; the method treats the first match as the share record.
		WCMFilter wFilter = new WCMFilter("WCMEVENTSHARE",condition.toString(),"", "EVENTSHAREID", 1);
		EventShares eshares = EventShares.openWCMObjs(ContextHelper.getLoginUser(), wFilter);
		return eshares.isEmpty() ? null : (EventShare) eshares.getAt(0);
	}

	/**
	 * 取消此日程的所有共享
	 * @param targetEvent 要取消共享的对象
	 * @throws WCMException 检索不到的时候抛出
	 */
	public void cancelShares(Event targetEvent) throws WCMException{
		if (targetEvent == null){
			throw new WCMException(10,
					I18NMessage.get(EventMgr.class, "EventMgr.label8",
							"\u65e0\u6548\u7684Event\u5bf9\u8c61!"));// "无效的Event对象!"
		}
		if (!targetEvent.isShared())
			return;
		// -1 returns shares of every sharer type for this event.
		EventShares eshares = getEventShares(targetEvent.getId(),-1);
		eshares.removeAll();
		//取消所有的共享者
		removeMsgReceivers(targetEvent, null);
		targetEvent.canEdit(ContextHelper.getLoginUser());
		targetEvent.setShare(false);
		// The flag goes back to false only after all share rows are gone, so isShared stays true
		// while any share row remains.
		targetEvent.update(ContextHelper.getLoginUser());
	}

	/**
	 * 获取指定ID的日程共享记录<br>
	 * @param eventId 相关日程主键
	 * @param sharerType 共享者类型，-1表示全部类型
	 * @return sharer共享对象
	 * @throws WCMException 检索不到数据或其他异常的时候抛出
	 */
	EventShares getEventShares(int eventId,int sharerType) throws WCMException
	{
		StringBuffer condition = new StringBuffer();
		condition.append("EventId=").append(eventId);
		// -1 is the "all types" value; any other value limits the result to that ObjType.
		if (-1 != sharerType)
			condition.append(" AND ObjType=").append(sharerType);

		WCMFilter wFilter = new WCMFilter("", condition.toString(),"");
		return EventShares.openWCMObjs(ContextHelper.getLoginUser(),wFilter);

	}

	/**
	 * Fails with code 10 when the manager is missing or not started, so callers never get a null
	 * manager.
	 */
	protected DBManager getDBManager() throws WCMException {
		DBManager mgr = DBManager.getDBManager();
		if(mgr==null || !mgr.isStarted()) throw new WCMException(10, I18NMessage.get(EventMgr.class, "EventMgr.label9", "DBManaer\u914d\u7f6e\u4e0d\u6b63\u786e\uff01"));//"DBManaer配置不正确！"
		if(!mgr.isStarted()) throw new WCMException(10, I18NMessage.get(EventMgr.class, "EventMgr.label10", "DBManaer\u6ca1\u6709\u542f\u52a8\uff01"));//"DBManaer没有启动！"

		return mgr;
	}
}
