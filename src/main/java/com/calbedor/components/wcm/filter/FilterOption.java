/*
 * Stores one selectable option of a filter option group in the XWCMFILTEROPTION table and keeps
 * the FORDER values in each group contiguous. isValid first checks the required fields on add, or
 * that something changed on update. It then removes the picture files whose property is being
 * changed and calls changeOrder. changeOrder shifts sibling rows of the same GROUPID with one
 * UPDATE, then sets this object's own FORDER. getMaxOrder supplies the group's highest FORDER for
 * appending. The delete overloads remove the three picture files before the row, and the static
 * finders wrap the BaseObj lookups.
 */
package com.calbedor.components.wcm.filter;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

/**
 * 分类过滤器下的选项
 * 
 * 
 */
@SuppressWarnings("serial")
public class FilterOption extends CMSObj {
	public final static int OBJ_TYPE = 158294668;

	public final static String DB_TABLE_NAME = "XWCMFILTEROPTION";

	public final static String DB_ID_NAME = "FILTEROPTIONID";

	/**
	 * Value that changeOrder adds to the FORDER of each shifted sibling: +1 opens a slot, -1
	 * closes one, and 0 leaves the values as they are.
	 */
	private final static int DIRECTION_MOVE_FORWARD = 1;

	private final static int DIRECTION_MOVE_BACK = -1;

	private final static int DIRECTION_MOVE_NO = 0;

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	// /////////////////////////////////////////////////
	// properties
	// /////////////////////////////////////////////////
	/**
	 * 取得OptionName属性
	 */
	public String getOptionName() {
		return getPropertyAsString("OPTIONNAME");
	}

	/**
	 * 设置OptionName属性
	 */
	public boolean setOptionName(String sOptionName) throws WCMException {
		return setProperty("OPTIONNAME", sOptionName);
	}

	/**
	 * 取得OptionDesc属性
	 */
	public String getOptionDesc() {
		return getPropertyAsString("OPTIONDESC");
	}

	/**
	 * 设置OptionDesc属性
	 */
	public boolean setOptionDesc(String sOptionDesc) throws WCMException {
		return setProperty("OPTIONDESC", sOptionDesc);
	}

	/**
	 * 取得SearchCondition属性
	 */
	public String getSearchCondition() {
		return getPropertyAsString("SEARCHCONDITION");
	}

	/**
	 * 设置SearchCondition属性
	 */
	public boolean setSearchCondition(String sSearchCondition)
			throws WCMException {
		return setProperty("SEARCHCONDITION", sSearchCondition);
	}

	/**
	 * 取得NotAllowedSelectOptions属性
	 */
	public String getNotAllowedSelectOptions() {
		return getPropertyAsString("NOTALLOWEDSELECTOPTIONS");
	}

	/**
	 * 设置NotAllowedSelectOptions属性
	 */
	public boolean setNotAllowedSelectOptions(String sNotAllowedSelectOptions)
			throws WCMException {
		return setProperty("NOTALLOWEDSELECTOPTIONS", sNotAllowedSelectOptions);
	}

	/**
	 * 取得FirstPic属性
	 */
	public String getFirstPic() {
		return getPropertyAsString("FIRSTPIC");
	}

	/**
	 * 设置FirstPic属性
	 */
	public boolean setFirstPic(String sFirstPic) throws WCMException {
		return setProperty("FIRSTPIC", sFirstPic);
	}

	/**
	 * 取得SecondPic属性
	 */
	public String getSecondPic() {
		return getPropertyAsString("SECONDPIC");
	}

	/**
	 * 设置SecondPic属性
	 */
	public boolean setSecondPic(String sSecondPic) throws WCMException {
		return setProperty("SECONDPIC", sSecondPic);
	}

	/**
	 * 取得ThirdPic属性
	 */
	public String getThirdPic() {
		return getPropertyAsString("THIRDPIC");
	}

	/**
	 * 设置ThirdPic属性
	 */
	public boolean setThirdPic(String sThirdPic) throws WCMException {
		return setProperty("THIRDPIC", sThirdPic);
	}

	/**
	 * 取得GroupId属性
	 */
	public int getGroupId() {
		return getPropertyAsInt("GROUPID", 0);
	}

	/**
	 * 设置GroupId属性
	 */
	public boolean setGroupId(int nGroupId) throws WCMException {
		return setProperty("GROUPID", nGroupId);
	}

	/**
	 * 取得Order属性
	 */
	public int getOrder() {
		// Reads as 0 when unset; changeOrder treats a value of -1 as a request to place the option
		// last.
		return getPropertyAsInt("FORDER", 0);
	}

	/**
	 * 设置Order属性
	 */
	public boolean setOrder(int nOrder) throws WCMException {
		return setProperty("FORDER", nOrder);
	}

	// 业务逻辑接口方法
	public boolean isValid() throws WCMException {
		// In add mode each of the three required properties is tested for null, and a missing one
		// throws WCMException 1106 with an I18N message keyed FilterOption.label1 to label3.
		if (isAddMode()) {
			if (getProperty("OPTIONNAME") == null)
				throw new WCMException(
						1106,
						I18NMessage
								.get(
										FilterOption.class,
										"FilterOption.label1",
										"\u5c5e\u6027OptionName\u6ca1\u6709\u8bbe\u7f6e(FilterOption.isValid)"));
			if (getProperty("GROUPID") == null)
				throw new WCMException(
						1106,
						I18NMessage
								.get(
										FilterOption.class,
										"FilterOption.label2",
										"\u5c5e\u6027GroupId\u6ca1\u6709\u8bbe\u7f6e(FilterOption.isValid)"));
			if (getProperty("FORDER") == null)
				throw new WCMException(
						1106,
						I18NMessage
								.get(
										FilterOption.class,
										"FilterOption.label3",
										"\u5c5e\u6027FOrder\u6ca1\u6709\u8bbe\u7f6e(FilterOption.isValid)"));
		} else {
			// An update with no modified property is rejected with code 1107 before any file or
			// ordering work takes place.
			if (!isModified()) {
				throw new WCMException(
						1107,
						I18NMessage
								.get(
										FilterOption.class,
										"FilterOption.label4",
										"\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(FilterOption.isValid)"));
			} else {
				// 当修改图片时
				if (isChangeProperty("FIRSTPIC")) {
					// For each picture property being changed, the file named by the getter is
					// removed from disk here during validation, before the row itself is saved.
					String oldFirstPic = getFirstPic();
					if (!CMyString.isEmpty(oldFirstPic)) {
						deleteOldPic(oldFirstPic);
					}
				}
				if (isChangeProperty("SECONDPIC")) {
					String oldSecondPic = getSecondPic();
					if (!CMyString.isEmpty(oldSecondPic)) {
						deleteOldPic(oldSecondPic);
					}
				}
				if (isChangeProperty("THIRDPIC")) {
					String oldThirdPic = getThirdPic();
					if (!CMyString.isEmpty(oldThirdPic)) {
						deleteOldPic(oldThirdPic);
					}
				}
			}
		}
		// 处理顺序号
		changeOrder();
		// changeOrder has already rewritten sibling FORDER values in the database, so a call to
		// isValid changes data and does not only check it.
		return true;
	}

	/**
	 * The disk path is the directory from FilesMan.mapFilePath for the name, followed by the name
	 * itself; the callers skip empty names before calling.
	 */
	private void deleteOldPic(String oldPicName) throws WCMException {
		FilesMan filesman = FilesMan.getFilesMan();
		String basePath = filesman.mapFilePath(oldPicName, 0);
		String sFilePath = basePath + oldPicName;
		CMyFile.deleteFile(sFilePath);
	}

	/**
	 * Calls the base insert only for a new object with changed properties; in any other state the
	 * call does nothing and raises no error.
	 */
	public void insert(User user) throws WCMException {
		if (isAddMode() && isModified()) {
			super.insert(user);
		}
	}

	/**
	 * Files are deleted first, so if deleteRelationFiles throws, the row stays in place and no
	 * delete count is returned.
	 */
	public int delete() throws WCMException {
		// 删除与该选项有关的文件（图片等）
		deleteRelationFiles();
		return super.delete();
	}

	public int delete(User user) throws WCMException {
		// 删除与该选项有关的文件（图片等）
		deleteRelationFiles();
		return super.delete(user);
	}

	/**
	 * 删除与该选项有关的文件
	 * 
	 */
	private void deleteRelationFiles() throws WCMException {
		// 删除图片文件
		deleteFile(getFirstPic());
		// Each of the three picture names goes through deleteFile, which ignores empty ones, so an
		// option without pictures deletes nothing.
		deleteFile(getSecondPic());
		deleteFile(getThirdPic());
	}

	/**
	 * 删除文件
	 * 
	 * @param sFileName
	 */
	private void deleteFile(String sFileName) throws WCMException {
		// Empty or unset names are skipped; otherwise the path is built exactly as in
		// deleteOldPic.
		if (!CMyString.isEmpty(sFileName)) {
			FilesMan filesman = FilesMan.getFilesMan();
			String basePath = filesman.mapFilePath(sFileName, 0);
			String sFilePath = basePath + sFileName;
			CMyFile.deleteFile(sFilePath);
		}
	}

	/**
	 * 更改顺序号
	 * 
	 * @throws WCMException
	 */
	private void changeOrder() throws WCMException {
		// 初始化参数
		int nDirection = DIRECTION_MOVE_NO;
		// nStartOrder and nEndOrder bound an inclusive FORDER range within the same GROUPID, and
		// every row in that range gets nDirection added.
		int nStartOrder = 0;
		int nEndOrder = 0;
		int nNewOrder = 0;
		// 新增模式
		if (isAddMode()) {
			// New option: -1 appends after the current maximum without touching siblings (max 5
			// gives 6). Any other value opens a slot by raising the rows from the requested value
			// up to the maximum. For example, requesting 3 with max 5 moves 3,4,5 to 4,5,6.
			nNewOrder = getOrder();
			int nMaxOrder = getMaxOrder();
			// 如果顺序号为-1，则默认顺序号为最大的顺序号+1
			if (nNewOrder == -1) {
				setOrder(nMaxOrder + 1);
				return;
			} else {
				nDirection = DIRECTION_MOVE_FORWARD;
				nStartOrder = nNewOrder;
				nEndOrder = nMaxOrder;
			}
		} else {// 更新模式
			// 如果顺序号没有更新，则顺序号不需要做调整处理
			if (!isChangeProperty("FORDER"))
				return;
			// 更新后的顺序号
			nNewOrder = getNewPropertyAsInt("FORDER", -1);
			// -1 on update moves the option last. If getOrder() already equals the maximum,
			// nothing shifts, because direction 0 over the range 0..0 adds zero. Otherwise the
			// rows after it close up: current 2 with max 5 moves 3,4,5 to 2,3,4, and this option
			// takes 5.
			if (nNewOrder == -1) {
				int nMaxOrder = getMaxOrder();
				if (nMaxOrder == getOrder())
					nNewOrder = getOrder();
				else {
					nDirection = DIRECTION_MOVE_BACK;
					nStartOrder = getOrder() + 1;
					nEndOrder = nMaxOrder;
					nNewOrder = nMaxOrder;
				}
			} else if (nNewOrder > getOrder()) {
				// Moving down the list, e.g. from 2 to 4: rows 3..4 drop by one to 2..3, which
				// leaves 4 free.
				nDirection = DIRECTION_MOVE_BACK;
				nStartOrder = getOrder() + 1;
				nEndOrder = nNewOrder;
			} else {
				// Moving up the list, e.g. from 4 to 2: rows 2..3 rise to 3..4, which leaves 2
				// free. An equal value gives the empty range new..new-1.
				nDirection = DIRECTION_MOVE_FORWARD;
				nStartOrder = nNewOrder;
				nEndOrder = getOrder() - 1;
			}
		}
		// 设置更新范围
		String whereClause = "FORDER" + ">=" + nStartOrder + " AND "
				+ "FORDER" + " <= " + nEndOrder + " and " + "GROUPID" + "="
				+ getGroupId();
		// 更新顺序号
		String SQL = "UPDATE " + DB_TABLE_NAME + " SET " + "FORDER" + " = "
				+ "FORDER" + "+(" + nDirection + ") WHERE " + whereClause;
		// The WHERE clause limits the shift to this option's group, and in both update directions
		// the range excludes this option's own position.
		DBManager.getDBManager().sqlExecuteUpdate(SQL);
		// Records the final slot on this object so that the saved row matches the gap just opened.
		setOrder(nNewOrder);
	}

	/**
	 * 得到最大顺序号
	 * 
	 * @throws WCMException
	 */
	private int getMaxOrder() throws WCMException {
		// Highest FORDER among the options that share this GROUPID; the group id is bound as the
		// query parameter.
		String maxOrderSql = "select max(" + "FORDER"
				+ ") from " + DB_TABLE_NAME + " where "
				+ "GROUPID" + "=?";
		DBManager manager = DBManager.getDBManager();
		int nMaxOrder = manager.sqlExecuteIntQuery(maxOrderSql,
				new int[] { getGroupId() });
		return nMaxOrder;
	}

	// ////////////////////////////////////////
	// static find methods
	// ////////////////////////////////////////
	public static final FilterOption findById(int nId) throws WCMException {
		// Non-positive ids return null without a database lookup.
		if (nId <= 0)
			return null;
		return (FilterOption) BaseObj.findById(FilterOption.class, nId);
	}

	public static final FilterOption createNewInstance() throws WCMException {
		return (FilterOption) BaseObj.createNewInstance(FilterOption.class);
	}

	public static final FilterOption findByKey(Object pKey)
			throws WCMException {
		return (FilterOption) BaseObj.findByKey(FilterOption.class, pKey);
	}
}
