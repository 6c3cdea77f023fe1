/*
 * Keeps an in-memory cache of who follows which media source, counts new items per user and
 * source, and creates a calendar event for a user once that count reaches the user's reminder
 * frequency. init loads every MediaRemindedInfo record through putMediaRemindedInfoInCache, which
 * fills three Hashtables: source id to a Vector of user ids, user id to frequency, and a
 * "userId_sourceId" string key to a running count. addMediaReminded is called once per new item
 * for a source; it advances each follower's count and, at the threshold, calls sendRemindMessage
 * and resets the count to zero. Callers share one agent through getInstance; only init and
 * getInstance are synchronized methods.
 */
package com.calbedor.components.wcm.wcmx.media;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.components.common.calendar.Event;
import com.calbedor.components.common.calendar.Events;
import com.calbedor.components.wcm.resource.Source;
import com.calbedor.components.wcm.resource.Sources;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class MediaRemindedAgent {
	/**
	 * 存放关注的媒体.用户列表数据结构
	 */
	private Hashtable m_hMediaUsers;

	/**
	 * 存放关注的用户.频率数据结构
	 */
	private Hashtable m_hMediaFreq;

	/**
	 * 存放用户关注媒体.当前收稿计数的数据结构
	 */
	private Hashtable m_hCurrMediaNewsCount;

	/**
	 * 是否在调试状态
	 */
	private boolean IS_DEBUG = true;

	/**
	 * 构造函数
	 */
	public MediaRemindedAgent() {
		// The constructor runs init so the caches are loaded on first getInstance; a failure is
		// only printed, so the agent still exists with tables that may be empty or partly filled
		// instead of throwing to the caller.
		try {
			init();
		} catch (Exception ex) {
			System.out.println(I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label1","初始化失败！"));
			ex.printStackTrace();
		}
	}

	/**
	 * Lazily created shared agent; every cache lookup in the program goes through this one
	 * object's tables.
	 */
	private static MediaRemindedAgent m_aSingleInstance = null;

	/**
	 * Synchronized so that concurrent first calls construct, and therefore run init, only once.
	 */
	public static synchronized MediaRemindedAgent getInstance() {
		if (m_aSingleInstance == null) {
			m_aSingleInstance = new MediaRemindedAgent();
		}
		return m_aSingleInstance;
	}

	/**
	 * 获得指定用户所关注的媒体列表.
	 * 
	 * @param _currUser
	 *            指定用户
	 * @return 该用户关注的媒体列表
	 * @throws Exception
	 */
	public Sources getSourcesRemided(User _currUser) throws Exception {
		if (_currUser == null) {
			throw new WCMException(10,I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label2","指定的用户有误！(MediaRemindedAgent.getSourcesRemided)"));
		}
		// This reads the subscriptions straight from the database table by user id rather than
		// from the cache, so it reflects stored rows even if the cache is stale.
		String sWhere = "XWCMMEDIAREMINDEDINFO.UserId=" + _currUser.getId();
		WCMFilter newFilter = new WCMFilter(
				"XWCMMEDIAREMINDEDINFO", sWhere, "", "SOURCEID");
		try {
			Sources aSources = new Sources(_currUser);
			aSources.open(newFilter);
			return aSources;
		} catch (Exception ex) {
			System.out.println(new Date()
					+ I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label3",":查询用户[") + _currUser.getName() + "]["
					+ _currUser.getId() + I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label4","]定制的媒体提醒失败！"));
			System.out.println(I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label5","查询的语句为[") + newFilter.toSQL() + "]");
			ex.printStackTrace();
			// Wraps the failure as code 1100 with the original exception as cause, after the SQL
			// has been printed for diagnosis.
			throw new WCMException(1100,I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label6","查询用户[") + _currUser.getName()
					+ "][" + _currUser.getId() + I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label4","]定制的媒体提醒失败！"), ex);
		}
	}

	/**
	 * 获得指定用户的提醒频率.
	 * 
	 * @return 提醒频率.-1表示此用户未指定任何提醒频率；-2表示缓冲区还未初始化；
	 */
	public int getFreqReminded(int _nUserId) throws Exception {
		// Returns -2 when the table was never allocated and -1 when the user has no entry;
		// addMediaReminded treats any negative value as "skip this user".
		if (m_hMediaFreq == null) {
			return -2;
		}
		Integer iFreq = (Integer) m_hMediaFreq.get(new Integer(_nUserId));
		return iFreq == null ? -1 : iFreq.intValue();
	}

	/**
	 * 设置指定用户的提醒频率.
	 * 
	 * @param _nUserId
	 *            指定用户.
	 * @param _nFreq
	 *            该用户新设置的频率.
	 */
	public void setFreqReminded(int _nUserId, int _nFreq) {
		// Before the table exists the new frequency is dropped silently rather than creating the
		// table here.
		if (m_hMediaFreq == null) {
			return;
		}
		m_hMediaFreq.put(new Integer(_nUserId), new Integer(_nFreq));
	}

	/**
	 * 初始化媒体提醒模块功能中的缓冲区数据
	 */
	public synchronized void init() throws Exception {
		try {
			System.out
					.println(new Date()
							+ I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label7",":开始初始化媒体提醒的缓冲区！"));

			// Existing tables are cleared rather than replaced, so a repeated init drops stale
			// entries and reloads everything from the database into the same objects.
			if (m_hMediaFreq != null) {
				m_hMediaFreq.clear();
			} else {
				m_hMediaFreq = new Hashtable();
			}

			if (m_hMediaUsers != null) {
				m_hMediaUsers.clear();
			} else {
				m_hMediaUsers = new Hashtable();
			}
			if (m_hCurrMediaNewsCount != null) {
				m_hCurrMediaNewsCount.clear();
			} else {
				m_hCurrMediaNewsCount = new Hashtable();
			}

			// Opening with a null filter as the system user loads every reminder record, and each
			// one is added to the cache in turn.
			MediaRemindedInfos aMediaRemindedInfos = new MediaRemindedInfos(
					User.getSystem());
			aMediaRemindedInfos.open(null);
			for (int i = 0; i < aMediaRemindedInfos.size(); i++) {
				putMediaRemindedInfoInCache((MediaRemindedInfo) aMediaRemindedInfos
						.getAt(i));
			}
		} catch (Exception ex) {
			throw new WCMException(1100,I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label8","初始化媒体频率失败！(MediaRemindedAgent.init)"),
					ex);
		}
		System.out
				.println(new Date()
						+ I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label9",":初始化媒体提醒的缓冲区完成！"));
	}

	/**
	 * 将指定的媒体提醒信息装载到缓冲区中.
	 * 
	 * @param _currInfo
	 *            指定的媒体提醒信息
	 */
	public void putMediaRemindedInfoInCache(MediaRemindedInfo _currInfo) {
		// Frequency is keyed by user only, so a user who follows several sources gets one
		// frequency and the record loaded last wins; for example user 7 with source 1 at 5 and
		// source 2 at 10 ends with whichever was loaded later.
		Integer iUserId = new Integer(_currInfo.getUserID());
		setFreqReminded(_currInfo.getUserID(), _currInfo.getFreqReminded());

		Integer iSourceId = new Integer(_currInfo.getSourceId());

		// The indexOf check keeps each user at most once per source, so a duplicate record cannot
		// make addMediaReminded count that user twice.
		Vector vTemp = (Vector) m_hMediaUsers.get(iSourceId);
		if (vTemp == null) {
			vTemp = new Vector();
			vTemp.add(iUserId);
			m_hMediaUsers.put(iSourceId, vTemp);
		} else if (vTemp.indexOf(iUserId) < 0) {
			vTemp.add(iUserId);
		}

		// Putting a record always resets this user and source count to zero, including when the
		// subscription was already cached.
		setCurrMediaCount(_currInfo.getSourceId(), _currInfo.getUserID(), 0);
	}

	/**
	 * 获得指定媒体下的用户列表
	 * 
	 * @param _nSourceId
	 *            指定媒体.
	 * @return 该媒体下的用户列表
	 * @throws Exception
	 */
	public Users getUsersByMediaReminded(int _nSourceId) throws Exception {
		// A source with no followers yields an empty Users list; ids whose user can no longer be
		// found are skipped rather than failing.
		Users aUsers = new Users(User.getSystem());
		Vector vUsers = (Vector) m_hMediaUsers.get(new Integer(_nSourceId));
		if (vUsers == null) {
			return aUsers;
		}

		for (int i = 0; i < vUsers.size(); i++) {
			User aUser = User.findById(((Integer) vUsers.get(i)).intValue());
			if (aUser != null) {
				aUsers.addElement(aUser);
			}
		}
		return aUsers;
	}

	/**
	 * 获得指定用户.指定媒体的当前存稿条数.
	 * 
	 * @param _nSourceId
	 *            指定的媒体ID.
	 * @param _nUserId
	 *            指定的用户ID.
	 * @return 当前该用户所关注的该媒体下的存稿条数.
	 * @throws Exception
	 */
	public int getCurrMediaCount(int _nSourceId, int _nUserId) throws Exception {
		// Key is user id first, then source id, although the parameters come in the opposite
		// order; user 7 and source 3 give "7_3".
		String sKey = _nUserId + "_" + _nSourceId;
		Integer iCount = (Integer) m_hCurrMediaNewsCount.get(sKey);
		// A missing key means this user does not follow this source in the cache, reported as -1.
		if (iCount == null) {
			return -1;
		}
		return iCount.intValue();
	}

	/**
	 * 设置指定用户.指定媒体的当前存稿条数
	 * 
	 * @param _nSourceId
	 *            指定的媒体ID.
	 * @param _nUserId
	 *            指定的用户ID.
	 * @param _nCount
	 *            当前该用户所关注的该媒体下的存稿条数.
	 */
	public void setCurrMediaCount(int _nSourceId, int _nUserId, int _nCount) {
		String sKey = _nUserId + "_" + _nSourceId;
		m_hCurrMediaNewsCount.put(sKey, new Integer(_nCount));
	}

	/**
	 * 从缓冲区中将指定的媒体提醒信息（根据ID）移除
	 * 
	 * @param _nUserId
	 *            指定用户ID.
	 * @param _nSourceId
	 *            指定的媒体ID.
	 */
	public void removeMediaRemindedInfoFromCache(int _nUserId, int _nSourceId) {
		// The user's frequency entry is left in place because it is shared across all sources that
		// user follows.
		Integer iUserId = new Integer(_nUserId);
		Integer iSourceId = new Integer(_nSourceId);

		// remove user in media
		Vector vTemp = (Vector) m_hMediaUsers.get(iSourceId);
		if (vTemp != null) {
			// Vector.remove with an Integer removes by equality, not by index, which is why the id
			// is wrapped first.
			vTemp.remove(iUserId);
		}

		// clear currMediaCount
		String sKey = _nUserId + "_" + _nSourceId;
		m_hCurrMediaNewsCount.remove(sKey);
	}

	/**
	 * 更新缓冲区中指定MediaRemindedInfo的媒体频率.
	 * 
	 * @param _aInfo
	 *            指定的MediaRemindedInfo.
	 */
	public void updateMediaRemindedCache(MediaRemindedInfo _aInfo) {
		// Only the per-user frequency changes; existing counts are kept, so a lowered frequency
		// takes effect on the next addMediaReminded call.
		setFreqReminded(_aInfo.getUserID(), _aInfo.getFreqReminded());
	}

	/**
	 * 所有关注了指定媒体的用户，其当前提醒计数加1，并判断当前提醒计数是否比频率少1。
	 * 如果是，则发消息给符合条件的用户
	 * 
	 * @param _nSourceId
	 *            指定的媒体ID
	 * @throws Exception
	 */
	public void addMediaReminded(int _nSourceId) throws Exception {
		// Counts start at 0 and trigger at frequency minus 1. With frequency 5, calls one to four
		// raise the count to 4, and the fifth call sees 4 >= 4, sends and resets, so one reminder
		// goes out per five items. A frequency of 1 or 0 sends on every call.
		Vector vUsers = (Vector) m_hMediaUsers.get(new Integer(_nSourceId));
		if (vUsers == null) {
			return;
		}
		
		for (int i = 0; i < vUsers.size(); i++) {
			int nUserId = ((Integer) vUsers.get(i)).intValue();

			int nFreq = getFreqReminded(nUserId);
			// Users without a cached frequency are skipped and their counts stay unchanged.
			if (nFreq < 0) {
				System.out
						.println(I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label10","用户[")
								+ nUserId
								+ I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label11","]没有设定指定媒体[")
								+ _nSourceId
								+ I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label12","]的提醒频率！"));
				continue;
			}

			int nCurrCount = getCurrMediaCount(_nSourceId, nUserId);
			// A follower listed for the source but lacking a count entry is skipped rather than
			// starting a new count.
			if (nCurrCount < 0) {
				System.out
						.println(I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label10","用户[") + nUserId
								+ I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label13","]没有在指定媒体[")
								+ _nSourceId
								+ I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label14","]没有积累的条数！"));
				continue;
			}

			if (nCurrCount >= nFreq - 1) {
				// The count is reset even when sendRemindMessage returns early because the source
				// or user cannot be found.
				sendRemindMessage(_nSourceId, nUserId);
				setCurrMediaCount(_nSourceId, nUserId, 0);
			} else {
				setCurrMediaCount(_nSourceId, nUserId, nCurrCount + 1);
			}
		}
	}

	/**
	 * 向指定用户发送指定媒体的提醒消息.
	 * 
	 * @param _nSourceId
	 *            指定的媒体ID.
	 * @param _nUserId
	 *            指定的用户ID.
	 */
	public void sendRemindMessage(int _nSourceId, int _nUserId) throws Exception {
		// A missing source or user ends the method without sending, and no exception is raised.
		Source aSource = Source.findById(_nSourceId);
		if (aSource == null) {
			return;
		}
		User aUser = User.findById(_nUserId);
		if (aUser == null) {
			return;
		}

		// The number shown is the user's frequency, not the count of items actually received.
		String sMsg = I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label15","媒体【") + aSource.getName() + I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label16","】有【")
				+ getFreqReminded(_nUserId)
				+ I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label17","】篇文档需要处理！");
		if (IS_DEBUG) {
			System.out.println(
					I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label18","给用户【") 
					+ aUser.getName() 
					+ I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label19","】发送消息！"));
		}
		if (IS_DEBUG) {
			System.out.println(sMsg);
		}

		// 以日程事件的形式提醒用户，结束时间为8小时后
		Events aEvents = new Events(User.getSystem());
		// The event is created inside the Events collection, filled in below, and saved by the
		// final update call.
		Event newEvent = (Event) aEvents.addNew();
		CMyDateTime endTime = CMyDateTime.now();
		endTime.dateAdd(4, 8);
		newEvent.setTitle(sMsg);
		newEvent.setDesc(sMsg);
		newEvent.setStartTime(CMyDateTime.now());
		newEvent.setEndTime(endTime);
		newEvent.setAheadRemindTime(0);
		newEvent.setRemindBy(0, true);
		newEvent.setCrUser(User.getSystem());
		newEvent.setOwner(aUser);
		newEvent.setType(9);
		newEvent.setShare(false);
		aEvents.update();
	}

	/**
	 * 测试
	 */
	public static void main(String[] arArgs) {
		try {
			// Test driver that assumes the cache has subscriptions for source 1 and that an
			// "admin" user exists.
			User currUser = User.findByName("admin");

			MediaRemindedAgent aMediaRemindedAgent = MediaRemindedAgent
					.getInstance();
			Users aUsers = aMediaRemindedAgent.getUsersByMediaReminded(1);
			System.out.println(aUsers.size());
			for (int i = 0; i < aUsers.size(); i++) {
				User aUser = (User) aUsers.getAt(i);
				if (aUser != null) {
					System.out.println(I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label20","用户:")
							+ aUser.getName());
				}
			}
			// Twenty items on source 1 drive each follower's counter around its threshold several
			// times; with frequency 5 that is four reminders per follower.
			for (int i = 0; i < 20; i++) {
				System.out.println(I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label21","添加了第[")
						+ (i + 1) + I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label22","]篇文档！"));
				aMediaRemindedAgent.addMediaReminded(1);
			}

			Sources aSources = aMediaRemindedAgent.getSourcesRemided(currUser);
			System.out.println(aSources.size());
			MediaRemindedInfo currMediaRemindedInfo = MediaRemindedInfo.findByUserAndSrc(currUser, currUser.getId(), 1);
			currMediaRemindedInfo.canEdit(currUser);

			// Stores a new frequency on the record and then prints what the agent's cache holds
			// for that user.
			currMediaRemindedInfo.setFreqReminded(5);
			currMediaRemindedInfo.update(currUser);
			System.out.println(aMediaRemindedAgent.getFreqReminded(currUser
					.getId()));
			aUsers = aMediaRemindedAgent.getUsersByMediaReminded(1);
			System.out.println(aUsers.size());
			for (int i = 0; i < aUsers.size(); i++) {
				User aUser = (User) aUsers.getAt(i);
				if (aUser != null) {
					System.out.println(I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label20","用户:")
							+ aUser.getName());
				}
			}

			// Lists followers of a second source to show that the per-source user lists are kept
			// apart.
			aUsers = aMediaRemindedAgent.getUsersByMediaReminded(2);
			System.out.println(aUsers.size());
			for (int i = 0; i < aUsers.size(); i++) {
				User aUser = (User) aUsers.getAt(i);
				if (aUser != null) {
					System.out.println(I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label20","用户:")
							+ aUser.getName());
				}
			}

			// Twenty more items on source 1, so counts continue from where the first loop left
			// them.
			for (int i = 0; i < 20; i++) {
				System.out.println(I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label21","添加了第[")
						+ (i + 1) + I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label22","]篇文档！"));
				int nSourceId = 1;
				aMediaRemindedAgent.addMediaReminded(nSourceId);
			}

		} catch (Exception ex) {
			System.out.println(I18NMessage.get(MediaRemindedAgent.class,"MediaRemindedAgent.label23","测试代码发生异常！"));
			ex.printStackTrace();
		}
	}
}
