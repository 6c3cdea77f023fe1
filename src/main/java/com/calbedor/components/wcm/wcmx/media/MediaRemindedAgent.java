/*
 * Keeps an in-memory cache of media reminder subscriptions and turns new media content into
 * calendar reminders. init loads every stored subscription through putMediaRemindedInfoInCache,
 * which fills three tables: source id to subscribed user ids, frequencies keyed by user and by
 * user_source, and a running count per user_source. Each addMediaReminded call for a source raises
 * every subscriber's count. When a count reaches that subscriber's frequency, sendRemindMessage
 * stores an Event for them. MediaRemindedInfo calls getInstance after insert, delete and update,
 * so the cache follows the stored records.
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

/**
 * 模块名 : 媒体提醒机制代理器 <br>
 */
public class MediaRemindedAgent {
	/** 
	 * 这条数据记录了定制指定永体的用户的列表。便于在使用的时候，直接通过指定的媒体ID，获取当前这个媒体提醒的所有用户列表；
	 * key: sourceid, val: vector(userID);
	 */
	private Hashtable m_hMediaUsers; 
	/** 
	 * 这条数据记录了指定用户定制的媒体的提醒频率。便于使用的时候，直接通过用户的ID，读取这个媒体的提醒频率。
	 *  kEY:userId 或 userId_sourceId, val: freqReminded
	 */
	private Hashtable m_hMediaFreq;
	/** 
	 * 这条数据记录了每个用户定制的每个媒体的新闻的当前个数；
	 *  kEY:userId_sourceId, val: curr_newscount
	 */
	private Hashtable m_hCurrMediaNewsCount;

	/**
	 * Gates only the two console prints in sendRemindMessage; the event is stored whatever its
	 * value.
	 */
	private boolean IS_DEBUG = true;

	/**
	 * 构造器。负责初始化
	 */
	public MediaRemindedAgent() {
		// A failed init is printed and swallowed, so the instance is still built. Any maps init
		// created before the failure stay in place, partly filled.
		try {
			init();
		} catch (Exception e) {
			System.out.println(I18NMessage.get(MediaRemindedAgent.class,
					"MediaRemindedAgent.label1", "初始化失败！"));
			e.printStackTrace();
		}
	}

	/**
	 * Created lazily by getInstance. The first persistence call from MediaRemindedInfo therefore
	 * also runs the full cache load.
	 */
	private static MediaRemindedAgent m_aSingleInstance = null;

	public static synchronized MediaRemindedAgent getInstance() {
		if (m_aSingleInstance == null)
			m_aSingleInstance = new MediaRemindedAgent();
		return m_aSingleInstance;
	}

	/**
	 * 获得用户所有定制的媒体列表，也就是获得用户设置的所有需要提醒的媒体列表信息！
	 * 
	 * @param user 当前用户
	 * @return 用户定制的媒体列表
	 * @throws Exception 查询异常
	 */
	public Sources getSourcesRemided(User user) throws Exception {
		if (user == null) {
			throw new WCMException(10, I18NMessage
					.get(MediaRemindedAgent.class, "MediaRemindedAgent.label2",
							"指定的用户有误！(MediaRemindedAgent.getSourcesRemided)"));
		}
		// The condition holds only the user id. The rows returned are the Sources opened with this
		// filter; they are not checked against live media here.
		String sCondition = MediaRemindedInfo.DB_TABLE_NAME + "."
				+ "UserId" + "=" + user.getId();

		WCMFilter filter = new WCMFilter(MediaRemindedInfo.DB_TABLE_NAME,
				sCondition, "", "SOURCEID");
		// 这里应该还需要映射成指定的媒体(之是是为了保证这些媒体当前还在哦)但是这里暂不做处理！
		try {
			// 下面查询符合条件的所有媒体！
			Sources sourceList = new Sources(user);
			sourceList.open(filter);
			return sourceList;
		} catch (Exception e) {
			System.out.println((new Date())
					+ I18NMessage.get(MediaRemindedAgent.class,
							"MediaRemindedAgent.label3", ":查询用户[") + user.getName()
					+ "][" + user.getId()
					+ I18NMessage.get(MediaRemindedAgent.class,
							"MediaRemindedAgent.label4", "]定制的媒体提醒失败！"));
			System.out.println(I18NMessage.get(MediaRemindedAgent.class,
					"MediaRemindedAgent.label5", "查询的语句为[") + filter.toSQL() + "]");
			
			e.printStackTrace();
			// Code 1100 wraps any failure from opening the list; the filter SQL has already been
			// printed above for diagnosis.
			throw new WCMException(
					1100,
					I18NMessage.get(MediaRemindedAgent.class,
							"MediaRemindedAgent.label6", "查询用户[")
							+ user.getName()
							+ "]["
							+ user.getId()
							+ I18NMessage.get(MediaRemindedAgent.class,
									"MediaRemindedAgent.label4", "]定制的媒体提醒失败！"), e);
		}
	}
	
	/**
	 * 获得用户设定的媒体提醒频率！
	 * 
	 * @param iUserID  用户ID
	 * @return 提醒频率, 没有设置时返回-1，缓冲区不存在时返回-2
	 * @throws Exception 查询异常
	 */
	public int getFreqReminded(int iUserID) throws Exception {
		// The map is null only when init never got as far as creating it, which -2 reports; -1
		// means the map exists but has no entry for the user.
		if (m_hMediaFreq == null) {
			return -2;
		}
		// Frequency is keyed by user alone here, so a user with several subscriptions keeps only
		// the last frequency cached; per-media values are kept under userId_sourceId keys.
		Integer iFreq = (Integer) m_hMediaFreq.get(new Integer(iUserID));
		return iFreq == null ? -1 : iFreq.intValue();
	}
	
	/**
	 * 设置指定用户的媒体提醒频率
	 * 
	 * @param iUserID  用户ID
	 * @param iFreq 提醒频率
	 */
	public void setFreqReminded(int iUserID,int iFreq ) {
		if (m_hMediaFreq == null) {
			return ;
		}
	    // Writing the user-level key lets the latest value win. For example, records with
	    // frequencies 3 and 5 loaded in that order leave 5 here.
	    m_hMediaFreq.put(new Integer(iUserID), new Integer(iFreq));
	}

	private void setSrcFreqReminded(int iSourceID, int iUserID, int iFreq) {
		if (m_hMediaFreq != null) {
			// The string key userId_sourceId cannot collide with the Integer user keys in the same
			// table, since Hashtable compares keys with equals.
			m_hMediaFreq.put(iUserID + "_" + iSourceID, new Integer(iFreq));
		}
	}

	private int getSrcFreqReminded(int iSourceID, int iUserID) throws Exception {
		Integer iFreq = m_hMediaFreq == null ? null
				: (Integer) m_hMediaFreq.get(iUserID + "_" + iSourceID);
		// The per-source entry comes first and the user-level value is the fallback, so the result
		// can still be -1 or -2 when neither is set.
		return iFreq == null ? getFreqReminded(iUserID) : iFreq.intValue();
	}
	
	/**
	 * 初始化数据，使系统处理一个新的状态！
	 * 
	 * @throws Exception
	 *             操作过程失败,抛出异常
	 */
	public synchronized void init() throws Exception {
		try {
			System.out
					.println((new Date())
							+ I18NMessage.get(MediaRemindedAgent.class,
									"MediaRemindedAgent.label7", ":开始初始化媒体提醒的缓冲区！"));
			// Clearing instead of replacing keeps existing map references valid while the cache is
			// rebuilt.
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
			// 下面获取当前所有的记录！然后在重新更新到缓冲区里！
			MediaRemindedInfos infos = new MediaRemindedInfos(User.getSystem());
			// Opened with a null filter under the system user; each row is then replayed through
			// putMediaRemindedInfoInCache.
			infos.open(null);
			for (int i = 0; i < infos.size(); i++) {
				putMediaRemindedInfoInCache((MediaRemindedInfo) infos.getAt(i));
			}
		} catch (Exception e) {
			// Any failure here, including one part-way through loading, surfaces as code 1100 with
			// the cause attached.
			throw new WCMException(1100,
					I18NMessage.get(MediaRemindedAgent.class,
							"MediaRemindedAgent.label8",
							"初始化媒体频率失败！(MediaRemindedAgent.init)"), e);
		}
		System.out
				.println((new Date())
						+ I18NMessage.get(MediaRemindedAgent.class,
								"MediaRemindedAgent.label9",
								":初始化媒体提醒的缓冲区完成！"));
	}
	
	/**
	 * 将指定媒体对象的配置对象更新到缓冲区中去！
	 * 
	 * @param aMediaReminded 更新的媒体定制
	 */
	public void putMediaRemindedInfoInCache(MediaRemindedInfo aMediaReminded) {
		// 首先是更新用户定制的关系表
		Integer iUserID = new Integer(aMediaReminded.getUserID());
		// 设置用户定制的媒体提醒频率
		setFreqReminded(aMediaReminded.getUserID(),
				aMediaReminded.getFreqReminded());
		// Both frequency keys are written, so getSrcFreqReminded later finds the exact value for
		// this source.
		setSrcFreqReminded(aMediaReminded.getSourceId(), aMediaReminded.getUserID(),
				aMediaReminded.getFreqReminded());
		// 然后是在缓冲区中添加一个用户定制的媒体信息！
		Integer iSourceID = new Integer(aMediaReminded.getSourceId());
		Vector vUsers = (Vector) m_hMediaUsers.get(iSourceID);
		if (vUsers == null) {
			vUsers = new Vector();
			vUsers.add(iUserID);
			m_hMediaUsers.put(iSourceID, vUsers);
		} else {
			// Vector.indexOf compares Integer values with equals, so loading the same user twice
			// for a source keeps one entry.
			if (vUsers.indexOf(iUserID) < 0)
				vUsers.add(iUserID);
		}
		// 设置这个媒体当前的新闻请况！
		setCurrMediaCount(aMediaReminded.getSourceId(),
				aMediaReminded.getUserID(), 0);
	}
	
	/**
	 * 获得定制了指定媒体提醒的所有用户！
	 * 
	 * @param iSourceID
	 *            指定媒体ID
	 * @return 定制了这个媒体提醒的用户列表
	 * @throws Exception
	 *             操作异常
	 */
	public Users getUsersByMediaReminded(int iSourceID) throws Exception {
		Users usersList = new Users(User.getSystem());
		Vector vUserIDs = (Vector) m_hMediaUsers.get(new Integer(iSourceID));
		if (vUserIDs == null)
			return usersList;
		for (int i = 0; i < vUserIDs.size(); i++) {
			// Ids whose user can no longer be found are skipped, so the result can be smaller than
			// the cached id list.
			User aUser = User.findById(((Integer) vUserIDs.get(i)).intValue());
			if (aUser != null)
				usersList.addElement(aUser);
		}
		return usersList;
	}

	/**
	 * 获得一个用户指定的媒体计数
	 * 
	 * @param iSourceID  指定媒体ID
	 * @param iUserID
	 *            用户ID
	 * @return 当前这个媒体的提醒计数
	 * @throws Exception 操作异常
	 */
	public int getCurrMediaCount(int iSourceID, int iUserID) throws Exception {
		String sKey = iUserID + "_" + iSourceID;
		Integer iCount = (Integer) m_hCurrMediaNewsCount.get(sKey);
		// -1 marks a user_source pair that was never cached; addMediaReminded skips such pairs.
		if (iCount == null)
			return -1;
		return iCount.intValue();
	}
	
	/**
	 * 设置一个用户指定的媒体计数
	 * 
	 * @param iSourceID  指定媒体ID
	 * @param iUserID
	 *            用户ID
	 * @param iCount 当前这个媒体的提醒计数
	 */
	public void setCurrMediaCount(int iSourceID, int iUserID, int iCount) {
		String sKey = iUserID + "_" + iSourceID;
		m_hCurrMediaNewsCount.put(sKey, new Integer(iCount));
	}

	/**
	 * 清除当前的媒体提醒对象记录
	 * 
	 * @param iUserID
	 *            用户的ID
	 * @param iSourceID
	 *            媒体ID
	 */
	public void removeMediaRemindedInfoFromCache(int iUserID, int iSourceID) {
		Integer iUser = new Integer(iUserID);
		Integer iSrc = new Integer(iSourceID);
		Vector vUserIDs = (Vector) m_hMediaUsers.get(iSrc);
		if (vUserIDs != null) {
			// Vector.remove(Object) removes the matching Integer by equals. The possibly empty
			// Vector stays in the map, and the frequency keys are left as they are.
			vUserIDs.remove(iUser);
		}
		String sKey = iUserID + "_" + iSourceID;
		m_hCurrMediaNewsCount.remove(sKey);
	}
	
	/**
	 * 更新媒体提醒设置缓冲对象
	 * 
	 * @param aMediaReminded 更新的设置对象
	 */
     public void updateMediaRemindedCache(MediaRemindedInfo aMediaReminded){
   	    // Only frequencies change, not the user list or the counts. A pending count of 4 with a
   	    // new frequency of 3 therefore triggers on the next addition.
   	    setFreqReminded(aMediaReminded.getUserID(), aMediaReminded.getFreqReminded());
   	    setSrcFreqReminded(aMediaReminded.getSourceId(), aMediaReminded.getUserID(),
   	    		aMediaReminded.getFreqReminded());
	}

	/**
	 * 增加一个需要的提醒的媒体内容！
	 * 
	 * @param iSourceID
	 *            媒体的ID
	 * @throws Exception
	 *             操作异常
	 */
	public void addMediaReminded(int iSourceID) throws Exception {
		Vector vUserIDs = (Vector) m_hMediaUsers.get(new Integer(iSourceID));
		if (vUserIDs == null)
			return;

		for (int i = 0; i < vUserIDs.size(); i++) {
			int iUserID = ((Integer) vUserIDs.get(i)).intValue();
			// A negative value means no frequency is known for this pair, and the user is skipped
			// with a log line.
			int iFreq = getSrcFreqReminded(iSourceID, iUserID);
			if (iFreq < 0) {
				System.out.println(I18NMessage.get(
						MediaRemindedAgent.class, "MediaRemindedAgent.label10",
						"用户[")
						+ iUserID
						+ I18NMessage.get(MediaRemindedAgent.class,
								"MediaRemindedAgent.label11",
								"]没有设定指定媒体[")
						+ iSourceID
						+ I18NMessage.get(MediaRemindedAgent.class,
								"MediaRemindedAgent.label12",
								"]的提醒频率！"));
				continue;
			}
			// 下面查询当前这个媒体的计数信息！
			int iSrcCount = getCurrMediaCount(iSourceID, iUserID);
			if (iSrcCount < 0) {
				// 这里是异常的行为，因为非法了！
				System.out.println(I18NMessage.get(
						MediaRemindedAgent.class, "MediaRemindedAgent.label10",
						"用户[")
						+ iUserID
						+ I18NMessage.get(MediaRemindedAgent.class,
								"MediaRemindedAgent.label13",
								"]没有在指定媒体[")
						+ iSourceID
						+ I18NMessage.get(MediaRemindedAgent.class,
								"MediaRemindedAgent.label14",
								"]没有积累的条数！"));
				continue;
			}
			// 然后更新计数，如果已经可以成为一个完整的提示了,则更新消息列表，并且将这个计数清空！
			if (iSrcCount >= iFreq - 1) {
				sendRemindMessage(iSourceID, iUserID);
				setCurrMediaCount(iSourceID, iUserID, 0);
			} else {
				setCurrMediaCount(iSourceID, iUserID, iSrcCount + 1);
			}
		}
	}
	
	/**
	 * 给指定用户发送一条信息提示。
	 * 
	 * @param iSourceID  媒体的ID
	 * @param iUserID  用户的ID
	 * @throws Exception 操作异常
	 */
	public void sendRemindMessage(int iSourceID, int iUserID) throws Exception {
		Source aMedia = Source.findById(iSourceID);
		// A missing source or user ends the method quietly, but addMediaReminded still resets the
		// count afterward.
		if (aMedia == null) {
			return;
		}
		User aObj = User.findById(iUserID);
		if (aObj == null) {
			return;
		}
		// The number in the text is the configured frequency, not a tally of actual items.
		String sContent = I18NMessage.get(MediaRemindedAgent.class,
				"MediaRemindedAgent.label15", "媒体【")
				+ aMedia.getName()
				+ I18NMessage.get(MediaRemindedAgent.class,
						"MediaRemindedAgent.label16", "】有【")
				+ getSrcFreqReminded(iSourceID, iUserID)
				+ I18NMessage.get(MediaRemindedAgent.class,
						"MediaRemindedAgent.label17", "】篇文档需要处理！");
		
		if (IS_DEBUG){
			System.out.println(I18NMessage.get(MediaRemindedAgent.class,
					"MediaRemindedAgent.label18", "给用户【")
					+ aObj.getName()
					+ I18NMessage.get(MediaRemindedAgent.class,
							"MediaRemindedAgent.label19", "】发送消息！"));
        }
		if (IS_DEBUG){
			System.out.println(sContent);
	    }
		// 以日程事件的方式提醒用户
		Events eventsList = new Events(User.getSystem());
		Event myEvent = (Event) eventsList.addNew();
		CMyDateTime now = CMyDateTime.now();
		// The event's end time is this shifted copy of the current time; the start time is a fresh
		// now().
		now.dateAdd(4, 8);
		myEvent.setTitle(sContent);
		myEvent.setDesc(sContent);
		myEvent.setStartTime(CMyDateTime.now());
		myEvent.setEndTime(now);
		myEvent.setAheadRemindTime(0);
		myEvent.setRemindBy(0, true);
		// The event is created by the system user but owned by the subscriber, and it is not
		// shared.
		myEvent.setCrUser(User.getSystem());
		myEvent.setOwner(aObj);
		myEvent.setType(9);
		myEvent.setShare(false);
		// The new event is stored only when the collection is updated; setting its fields alone
		// stores nothing.
		eventsList.update();
	}
	
	/**
	 * Exercises the agent by hand against source ids 1 and 2 and the user named admin. It prints
	 * subscribers, feeds 20 additions, changes admin's frequency for source 1 to 5 through a
	 * persisted update, then feeds 20 more.
	 */
	public static void main(String[] arg) {
		try {
			User aAdmin = User.findByName("admin");
			MediaRemindedAgent aMediaRemindedAgent = MediaRemindedAgent.getInstance();
			
			Users aUsers = aMediaRemindedAgent.getUsersByMediaReminded(1);
			System.out.println(aUsers.size());
			for (int i = 0; i < aUsers.size(); i++) {
				User aObj = (User)aUsers.getAt(i);
				if (aObj != null){
					System.out.println(I18NMessage.get(MediaRemindedAgent.class,
							"MediaRemindedAgent.label20", "用户:")+aObj.getName());
				}
			}
			// 下面来有效的添加消息！
			for (int i = 0; i < 20; i++) {
				System.out.println(I18NMessage.get(MediaRemindedAgent.class,
						"MediaRemindedAgent.label21", "添加了第[")
						+ (i + 1) + I18NMessage.get(MediaRemindedAgent.class,
								"MediaRemindedAgent.label22", "]篇文档！"));
			    aMediaRemindedAgent.addMediaReminded(1);
			}
			
			Sources sourcesR = aMediaRemindedAgent.getSourcesRemided(aAdmin);
			System.out.println(sourcesR.size());
            // 下面来测试一下修改的语句
			MediaRemindedInfo aInfo = MediaRemindedInfo.findByUserAndSrc(aAdmin, aAdmin.getId(), 1);
			aInfo.canEdit(aAdmin);
			aInfo.setFreqReminded(5);
			// The update goes through MediaRemindedInfo.update, which pushes the new frequency
			// into this agent's cache, so the next print shows 5.
			aInfo.update(aAdmin);
			System.out.println(aMediaRemindedAgent.getFreqReminded(aAdmin.getId()));
			
			aUsers = aMediaRemindedAgent.getUsersByMediaReminded(1);
			System.out.println(aUsers.size());
			for (int i = 0; i < aUsers.size(); i++) {
				User aObj = (User)aUsers.getAt(i);
				if (aObj != null){
					System.out.println(I18NMessage.get(MediaRemindedAgent.class,
							"MediaRemindedAgent.label20", "用户:")+aObj.getName());
				}
			}
			aUsers = aMediaRemindedAgent.getUsersByMediaReminded(2);
			System.out.println(aUsers.size());
			for (int i = 0; i < aUsers.size(); i++) {
				User aObj = (User)aUsers.getAt(i);
				if (aObj != null){
					System.out.println(I18NMessage.get(MediaRemindedAgent.class,
							"MediaRemindedAgent.label20", "用户:")+aObj.getName());
				}
			}
			
			// 下面来有效的添加消息！
			for (int i = 0; i < 20; i++) {
				System.out.println(I18NMessage.get(MediaRemindedAgent.class,
						"MediaRemindedAgent.label21", "添加了第[")
						+ (i + 1) + I18NMessage.get(MediaRemindedAgent.class,
								"MediaRemindedAgent.label22", "]篇文档！"));
			    aMediaRemindedAgent.addMediaReminded(1);
			}
			
		} catch (Exception ex) {
			System.out.println(I18NMessage.get(MediaRemindedAgent.class,
					"MediaRemindedAgent.label23", "测试代码发生异常！"));
			ex.printStackTrace();
		}
	}
}
