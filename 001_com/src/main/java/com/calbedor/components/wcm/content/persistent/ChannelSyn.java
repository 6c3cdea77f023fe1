package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.components.wcm.resource.Statuses;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * 与文档频道关联的频道分发关系对象。将此关联指定的源频道的最新发布文档(WCMDOCUMENT)分发(镜像/快捷方式)到指定的目标频道。<br>
 * 文档频道可以指定多个Channel作为自己的目标分发频道。当向频道发布文档时，系统先向其自己发布，然后再定义的目标分发频道中进行分发。
 */
public class ChannelSyn extends CMSObj {
	/** 定义频道分发本身对象的WCM类型：903 */
	public static final int OBJ_TYPE = 903;

	/** 频道分发的实例数据对象对应的数据库表名 */
	public static final String DB_TABLE_NAME = "WCMCHANNELSYN";

	/** 对象与数据库对应表关联的属性名，默认为<b>CHANNELSYNID</b> */
	public static final String DB_ID_NAME = "CHANNELSYNID";

	/*
	 * 返回频道分发的实例对象所对应的数据库表名
	 */
	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/*
	 * 返回与对应数据库表对应的属性名
	 * 
	 * @see BaseObj#getIdFieldName()
	 */
	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/*
	 * 返回频道分发的WCM类型：903
	 */
	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * 获取频道分发的源频道标识
	 * 
	 * @see ChannelSyn#setSrcChannelId(int)
	 * @see ChannelSyn#getToChannel()
	 * 
	 * @return 分发源频道的标识
	 */
	public int getSrcChannelId() {
		// Returns 0 when SRCCHANNEL is not set. findById(0) then decides what getSrcChannel
		// returns.
		return getPropertyAsInt("SRCCHANNEL", 0);
	}

	/**
	 * 获取此频道分发的源频道对象。此源频道的WCMDOCUMENT修改后，将分发到目标频道中。
	 * <p>
	 * 如果频道分发ChannelSyn对象不存在或此频道对象不存在，则返回null
	 * 
	 * @see ChannelSyn#getSrcChannelId()
	 * @see ChannelSyn#setSrcChannelId(int)
	 * @see ChannelSyn#getToChannelId()
	 * @see ChannelSyn#getToChannel()
	 * 
	 * @return 源频道对象
	 */
	public Channel getSrcChannel() throws WCMException {
		return Channel.findById(getSrcChannelId());
	}

	/**
	 * 设置此频道分发的源频道标识。分发时，此源频道的文档WCMDOCUMENT(DocStatus>0)修改(含添加)后，将分发到目标频道存放。
	 * 
	 * @see ChannelSyn#setToChannelId(int)
	 * @see ChannelSyn#getSrcChannelId()
	 * @see ChannelSyn#getToChannelId()
	 * 
	 * @param _nSrcChannelId
	 *            频道分发的源频道标识
	 * @return 改变属性结果
	 */
	public boolean setSrcChannelId(int _nSrcChannelId) throws WCMException {
		// 属性没有更改，不需要设置
		if ((isAddMode() == false) && (_nSrcChannelId == this.getSrcChannelId()))
			return false;

		// 设置新的属性
		return setProperty("SRCCHANNEL", _nSrcChannelId);
	}

	/**
	 * 获取此频道分发的目标频道标识
	 * 
	 * @see ChannelSyn#setToChannelId(int)
	 * @see ChannelSyn#getToChannel()
	 * 
	 * @return 此频道分发的目标频道标识
	 */
	public int getToChannelId() {
		return getPropertyAsInt("TOCHANNEL", 0);
	}

	/**
	 * 获取此频道分发的目标频道对象。<br>
	 * 当此频道对象的WCMDOCUMENT修改发布后，则将此文档“镜像/链接(quote)”到目标频道中。
	 * <p>
	 * 如果频道分发ChannelSyn对象不存在或此频道对象不存在，则返回null
	 * 
	 * @see ChannelSyn#getSrcChannelId()
	 * @see ChannelSyn#setSrcChannelId(int)
	 * @see ChannelSyn#getToChannelId()
	 * @see ChannelSyn#setToChannelId(int)
	 * 
	 * @return 此频道分发的目标频道对象
	 */
	public Channel getToChannel() throws WCMException {
		return Channel.findById(getToChannelId());
	}

	/**
	 * 设置此频道分发的目标频道标识。
	 * 
	 * @see ChannelSyn#setSrcChannelId(int)
	 * @see ChannelSyn#getSrcChannelId()
	 * @see ChannelSyn#getToChannelId()
	 * 
	 * @param _nToChannelId
	 *            频道分发的目标频道标识
	 * @return 改变属性结果
	 */
	public boolean setToChannelId(int _nToChannelId) throws WCMException {
		// 属性没有更改，不需要设置
		if ((isAddMode() == false) && (_nToChannelId == this.getToChannelId()))
			return false;

		// 设置新的属性
		return setProperty("TOCHANNEL", _nToChannelId);
	}

	/**
	 * 获取匹配文档的属性条件Sql表达式(不含where关键词)。
	 * 
	 * @return WhereSQL条件
	 */
	public String getWhereSql() {
		return getPropertyAsString("WHERESQL");
	}

	/**
	 * 设置分发条件中的Sql查询表达式(不含where关键词)。
	 * 
	 * @param _sWhereSql
	 *            设置目标频道的WhereSQL条件
	 * @return 改变属性结果
	 */
	public boolean setWhereSql(String _sWhereSql) throws WCMException {
		return setProperty("WHERESQL", _sWhereSql);
	}

	/**
	 * 获取分发的起始时间。早于此时间的由记录不进行分发。
	 * 
	 * @see ChannelSyn#setStartTime(CMyDateTime)
	 * @see ChannelSyn#getEndTime()
	 * @see ChannelSyn#setEndTime(CMyDateTime)
	 * 
	 * @return 返回此频道分发的开始生效时间
	 */
	public CMyDateTime getStartTime() {
		return (CMyDateTime) getProperty("SDATE");
	}

	/**
	 * 设置分发的起始时间。即开始分发的时间，早于此时间的分发通道不再进行分发。
	 * <p>
	 * 如果输入的时间为空，则不予设置并抛出异常
	 * 
	 * @see ChannelSyn#getStartTime()
	 * @see ChannelSyn#getEndTime()
	 * @see ChannelSyn#setEndTime(CMyDateTime)
	 * 
	 * @param _startTime
	 *            此频道分发的开始生效时间
	 * @return 改变属性结果，true=有更改,false=无更改
	 * @exception WCMException
	 *                输入的时间为空时抛出
	 */
	public boolean setStartTime(CMyDateTime _startTime) throws WCMException {
		// A null or empty time is refused, so a time range cannot be cleared through these
		// setters.
		if ((_startTime == null) || (_startTime.isNull()))
			throw new WCMException(10,
					I18NMessage.get(ChannelSyn.class, "ChannelSyn.label1",
							"无效的时间对象(ChannelSyn.setStartTime)"));
		return setProperty("SDATE", _startTime);
	}

	/**
	 * 获取分发截至时间。晚于此时间的记录不进行分发。
	 * 
	 * @see ChannelSyn#setEndTime(CMyDateTime)
	 * @see ChannelSyn#getStartTime()
	 * @see ChannelSyn#setStartTime(CMyDateTime)
	 * 
	 * @return 返回此频道分发的截至时间
	 */
	public CMyDateTime getEndTime() {
		return (CMyDateTime) getProperty("EDATE");
	}

	/**
	 * 设置分发截至时间。即结束分发的时间，晚于此时间的分发通道不再进行分发。
	 * 
	 * @see ChannelSyn#getEndTime()
	 * @see ChannelSyn#getStartTime()
	 * @see ChannelSyn#setStartTime(CMyDateTime)
	 * 
	 * @param _endTime
	 *            此频道分发的截至时间
	 * @return 改变属性结果，true=有更改,false=无更改
	 * @exception WCMException
	 *                输入的时间为空时抛出
	 */
	public boolean setEndTime(CMyDateTime _endTime) throws WCMException {
		if ((_endTime == null) || (_endTime.isNull()))
			throw new WCMException(10,
					I18NMessage.get(ChannelSyn.class, "ChannelSyn.label2",
							"无效的时间对象(ChannelSyn.setEndTime)"));
		return setProperty("EDATE", _endTime);
	}

	/**
	 * 获取分发的数据起始时间。创建日期或最后修改的在此时间之前的由记录不进行分发。
	 * 
	 * @see ChannelSyn#setStartTime(CMyDateTime)
	 * @see ChannelSyn#getEndTime()
	 * @see ChannelSyn#setEndTime(CMyDateTime)
	 * 
	 * @return 返回此频道分发的文档数据开始生效时间
	 */
	public CMyDateTime getDocStartTime() {
		return (CMyDateTime) getProperty("DOCSDATE");
	}

	/**
	 * 设置分发的数据起始时间。即对数据(WCMDocument等)开始分发的时间，创建日期或最后修改的在此时间之前的记录不进行分发。
	 * 
	 * @see ChannelSyn#getEndTime()
	 * @see ChannelSyn#getStartTime()
	 * @see ChannelSyn#setStartTime(CMyDateTime)
	 * 
	 * @param _startTime
	 *            此频道分发的文档数据开始生效时间
	 * @return 改变属性结果，true=有更改,false=无更改
	 * @exception WCMException
	 *                输入的时间为空时抛出
	 */
	public boolean setDocStartTime(CMyDateTime _startTime) throws WCMException {
		if ((_startTime == null) || (_startTime.isNull()))
			throw new WCMException(10,
					I18NMessage.get(ChannelSyn.class, "ChannelSyn.label3",
							"无效的时间对象(ChannelSyn.setDocStartTime)"));
		return setProperty("DOCSDATE", _startTime);
	}

	/**
	 * 获取分发的数据截至时间。创建日期或最后修改的晚于此时间的记录不进行分发。
	 * 
	 * @see ChannelSyn#setEndTime(CMyDateTime)
	 * @see ChannelSyn#getStartTime()
	 * @see ChannelSyn#setStartTime(CMyDateTime)
	 * 
	 * @return 返回此频道分发的文档数据截至时间
	 */
	public CMyDateTime getDocEndTime() {
		return (CMyDateTime) getProperty("DOCEDATE");
	}

	/**
	 * 设置分发的数据截至时间。即对数据(WCMDocument等)结束分发的时间，创建日期或上一次修改的晚于此时间的记录不进行分发。
	 * 
	 * @see ChannelSyn#getEndTime()
	 * @see ChannelSyn#getStartTime()
	 * @see ChannelSyn#setStartTime(CMyDateTime)
	 * 
	 * @param _endTime
	 *            此频道分发的文档数据截至时间
	 * @return 改变属性结果，true=有更改,false=无更改
	 * @exception WCMException
	 *                输入的时间为空时抛出
	 */
	public boolean setDocEndTime(CMyDateTime _endTime) throws WCMException {
		if ((_endTime == null) || (_endTime.isNull()))
			throw new WCMException(10,
					I18NMessage.get(ChannelSyn.class, "ChannelSyn.label4",
							"无效的时间对象(ChannelSyn.setDocEndTime)"));
		return setProperty("DOCEDATE", _endTime);
	}

	/**
	 * 获取此频道分发允许分发的文档状态标识(多个用","分隔)
	 * 
	 * @see ChannelSyn#getStatuses(User)
	 * @see ChannelSyn#setStatus(String)
	 * @return 文档状态标识串，没有时返回空串
	 */
	public String getStatusIds() {
		String sIds = getPropertyAsString("STATUSES");
		// Never returns null. An unset value becomes "".
		return (sIds == null) ? "" : sIds;
	}

	/**
	 * 返回频道分发允许匹配的文档状态集合
	 * 
	 * @see ChannelSyn#getStatusIds()
	 * @see ChannelSyn#setStatus(String)
	 * 
	 * @param _currUser
	 *            要返回的文档状态集合所关联的用户对象
	 * @return 返回的文档状态集合
	 * 
	 * @exception WCMException
	 *                当某文档状态标识有问题时，返回此异常。
	 */
	public Statuses getStatuses(User _currUser) throws WCMException {
		Statuses pubStatuses = null;
		try {
			String sIds = getStatusIds();
			pubStatuses = new Statuses(_currUser);
			if ((sIds == null) || (sIds.length() == 0)) {
				return pubStatuses;
			}

			StringTokenizer stIds = new StringTokenizer(sIds, ",");
			Status status = null;
			while (stIds.hasMoreElements()) {
				// A token that is not a number makes parseInt throw, which is rethrown as
				// WCMException 1100. Ids with no Status are skipped.
				int nId = Integer.parseInt((String) stIds.nextElement());
				status = Status.findById(nId);
				if (status != null) {
					pubStatuses.addElement(status);
				}
			}
			return pubStatuses;
		} catch (Exception ex) {
			throw new WCMException(
					1100,
					I18NMessage.get(ChannelSyn.class, "ChannelSyn.label5",
							"取允许分发的文档状态集合失败（ChannelSyn.getStatuses）"), ex);
		}
	}

	/**
	 * 设置或修改频道分发允许匹配的文档状态集合
	 * 
	 * @see ChannelSyn#getStatuses(User)
	 * @see ChannelSyn#addStatus(int)
	 * @see ChannelSyn#addStatus(Status)
	 * 
	 * @param _statusIds
	 *            允许分发的文档状态标识集合(整型值,多个用","分隔)
	 * @return 修改属性的结果
	 * 
	 * @exception WCMException
	 *                当某文档状态标识有问题时，返回此异常。
	 */
	public boolean setStatus(String _statusIds) throws WCMException {
		// Null is stored as "". Each comma-separated token must parse as an int, but it is not
		// checked against existing statuses and surrounding spaces are kept.
		if (_statusIds == null) {
			_statusIds = "";
		} else {
			_statusIds = _statusIds.trim();
			if (_statusIds.length() > 0) {
				StringTokenizer stIds = new StringTokenizer(_statusIds, ",");
				while (stIds.hasMoreElements()) {
					String sId = (String) stIds.nextElement();
					try {
						Integer.parseInt(sId);
					} catch (Exception ex) {
						throw new WCMException(
								10,
								I18NMessage.get(
										ChannelSyn.class,
										"ChannelSyn.label6",
										"无效的文档状态：")
										+ sId + "（ChannelSyn.setStatus）");
					}
				}
			}
		}
		return setProperty("STATUSES", _statusIds);
	}

	/**
	 * 添加要分发的文档状态对象（追加，不覆盖）
	 * 
	 * @see ChannelSyn#getStatusIds()
	 * @see ChannelSyn#setStatus(String)
	 * @see ChannelSyn#addStatus(Status)
	 * 
	 * @param _statusId
	 *            状态的标识
	 * @return 改变属性结果，true=有更改,false=无更改
	 * @exception WCMException
	 *                没有找到指标标识的状态对象
	 */
	public boolean addStatus(int _statusId) throws WCMException {
		Status status = Status.findById(_statusId);
		return addStatus(status);
	}

	/**
	 * 添加允许分发的文档状态对象（追加，不覆盖）
	 * 
	 * @see ChannelSyn#getStatusIds()
	 * @see ChannelSyn#setStatus(String)
	 * 
	 * @param _status
	 *            要分发的文档状态对象 (不能=null)
	 * @return 改变属性结果
	 * @exception WCMException
	 *                输入的文档状态对象为空
	 */
	public boolean addStatus(Status _status) throws WCMException {
		if (_status == null)
			throw new WCMException(
					10,
					I18NMessage.get(ChannelSyn.class, "ChannelSyn.label7",
							"指定的文档状态对象为空（ChannelSyn.addStatus）"));
		try {

			String sIdNew = String.valueOf(_status.getId());
			// Reads the pending value first, so several addStatus calls before save build on each
			// other instead of on the saved value.
			String sIds = (String) getNewProperty("STATUSES");
			if (sIds == null) {
				sIds = this.getStatusIds();
			}

			// 已存在
			if (("," + sIds + ",").indexOf("," + sIdNew + ",") >= 0)
				return false;

			// 追加(不是覆盖)
			return setProperty("STATUSES", ((sIds.length() == 0) ? "" : (sIds
					+ ",")) + sIdNew);
		} catch (WCMException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new WCMException(
					1100,
					I18NMessage.get(ChannelSyn.class, "ChannelSyn.label8",
							"添加允许分发的文档状态失败（ChannelSyn.addStatus）"), ex);
		}
	}

	/**
	 * 获取 TransmitType 的属性值，默认为 2 。
	 */
	public int getTransmitType() {
		String sValue = this
				.getAttributeValue("TransmitType");
		// Returns 2 when the attribute is missing or empty. A value that is not a number makes
		// parseInt throw NumberFormatException.
		if (CMyString.isEmpty(sValue)) {
			return 2;
		}else{
			return Integer.parseInt(sValue);
		}
	}

	/**
	 * 设置 TransmitType 的属性值
	 * 
	 * @param _nTransmitType
	 */
	public void setTransmitType(int _nTransmitType) throws WCMException {
		this.setAttribute("TransmitType", Integer
				.toString(_nTransmitType));
	}

	private boolean validateTransmitType() {
		// Only types 1, 2 and 3 are accepted. Because of the default above, an unset type passes.
		int nTransmitType = getTransmitType();
		switch (nTransmitType) {
		case 1:
		case 2:
		case 3:
			return true;
		default:
			return false;
		}
	}

	/**
	 * 检验对象是否有效。检验项包括：
	 * <li>在新建对象时：检验是否加入必须属性（SrcChannelId、ToChannelId、TransmitType）。
	 * <li>在更改对象时：检验是否更改了对象的属性。
	 * 
	 * @return 是否有效
	 */
	@Override
	public boolean isValid() throws WCMException {
		if (this.isAddMode()) {
			// In add mode, source and target must have been set explicitly. A value of 0 set
			// through the setters still counts as present.
			if (this.getAllProperty().get("SRCCHANNEL") == null) {
				throw new WCMException(
						1106,
						I18NMessage
								.get(ChannelSyn.class,
										"ChannelSyn.label9",
										"\u5c5e\u6027SrcChannelId\u6ca1\u6709\u8bbe\u7f6e(ChannelSyn.isValid)"));
			} else if (this.getAllProperty().get("TOCHANNEL") == null) {
				throw new WCMException(
						1106,
						I18NMessage
								.get(ChannelSyn.class,
										"ChannelSyn.label10",
										"\u5c5e\u6027ToChannelId\u6ca1\u6709\u8bbe\u7f6e(ChannelSyn.isValid)"));
			} else if (!this.validateTransmitType()) {
				throw new WCMException(
						1104,
						I18NMessage
								.get(ChannelSyn.class,
										"ChannelSyn.label11",
										"\u4f20\u5165\u4e86\u65e0\u6548\u7684\u8f6c\u53d1\u7c7b\u578b\uff01(ChannelSyn.isValid)"));
			}
		} else {
			// Saving an existing object with no changed property is refused with code 1107.
			if (!this.isModified()) {
				throw new WCMException(
						1107,
						I18NMessage
								.get(ChannelSyn.class,
										"ChannelSyn.label12",
										"\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(ChannelSyn.isValid)"));
			}
		}
		return true;
	}

	/**
	 * 根据标识信息，从数据库中提取对象
	 * 
	 * @param _nId
	 *            对象的唯一标识
	 * @return 频道分发对象
	 */
	public static final ChannelSyn findById(int _nId) throws WCMException {
		// Ids of zero or below return null without a lookup.
		if (_nId <= 0)
			return null;
		return (ChannelSyn) BaseObj.findById(ChannelSyn.class, _nId);
	}

	/**
	 * 新建此频道分发实体对象，必须在最后调用方法save()保存
	 * 
	 * @return 频道分发新建对象
	 */
	public static final ChannelSyn createNewInstance() throws WCMException {
		return (ChannelSyn) BaseObj.createNewInstance(ChannelSyn.class);
	}

	/**
	 * @see com.calbedor.infra.persistent.BaseObj#findByKey(Class,Object)
	 */
	public static final ChannelSyn findByKey(Object _oKey) throws WCMException {
		return (ChannelSyn) BaseObj.findByKey(ChannelSyn.class, _oKey);
	}

	/**
	 * 判断由_nSrcChannelId与_nDstChannelId组成的分发通道是否有效，即是否有多频道的闭合: A->B->A这就是属于闭合
	 * 
	 * @param _nSrcChannelId
	 * @param _nDstChannelId
	 * @return TRUE: 有效; FALSE 无效
	 * @throws WCMException
	 */
	public static boolean isValid(int _nSrcChannelId, int _nDstChannelId)
			throws WCMException {
		// The source and target are seeded as already visited, so any path from the target back to
		// either of them makes the new link invalid. Example: if 7->5 exists, isValid(5, 7) is
		// false.
		ArrayList arToChannelIds = new ArrayList();
		arToChannelIds.add(new Integer(_nSrcChannelId));
		arToChannelIds.add(new Integer(_nDstChannelId));
		return !containsToChannelId(_nDstChannelId, arToChannelIds);
	}

	/**
	 * Depth-first walk over the targets reached from _nSrcChannelId. Every channel on the current
	 * path is kept in the shared list while its targets are walked.
	 */
	private static boolean containsToChannelId(int _nSrcChannelId,
			ArrayList _arToChannelIds) throws WCMException {
		WCMFilter filter = new WCMFilter(ChannelSyn.DB_TABLE_NAME,
				"SRCCHANNEL=?", "", "distinct ToChannel");
		filter.addSearchValues(_nSrcChannelId);
		int[] pNewToChannelIds = DBManager.getDBManager()
				.sqlExecuteIntsQuery(filter);
		if ((pNewToChannelIds == null) || (pNewToChannelIds.length == 0)) {
			return false;
		} else {
			for (int i = 0; i < pNewToChannelIds.length; ++i) {
				Integer iNewToChannelId = new Integer(pNewToChannelIds[i]);
				// Returns true on reaching any channel already in the list, that is a seed or a
				// channel on the current path, which means a true cycle.
				if (_arToChannelIds.indexOf(iNewToChannelId) >= 0) {
					return true;
				}
				_arToChannelIds.add(iNewToChannelId);
				// The recursion depth is limited only by the longest chain of links. A channel
				// reached by two paths may be expanded more than once.
				if (containsToChannelId(pNewToChannelIds[i], _arToChannelIds)) {
					return true;
				}
				_arToChannelIds.remove(iNewToChannelId);
			}
			return false;
		}
	}
}
