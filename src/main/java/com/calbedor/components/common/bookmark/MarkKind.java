/*
 * Stores one bookmark folder as a row keyed by KINDID, with name, description, parent id and
 * attribute values kept in the inherited property map through getProperty and setProperty. Every
 * setParent path ends in the same negative-id check before PARENTID is written. isValid must pass
 * before a save: it requires name and parent on new objects and rejects a name the same creator
 * already uses under the same parent. Related rows are reached by opening collections with
 * WCMFilter queries: the parent through its id, bookmarks through MKind, and shares through
 * ObjType 307 plus this folder's id.
 */
package com.calbedor.components.common.bookmark;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

/**
 * 书签文件夹（书签分类）类
 * 
 * @TABLENAME WCMMARKKIND
 * @TABLEDESC "书签文件夹"
 * @GROUP 书签管理
 */
public class MarkKind extends CMSObj
{
	/**
	 * @HIDDEN {BOLD='FALSE'}
	 */
	public static final int OBJ_TYPE = 307;
	
	/**
	 * @HIDDEN {BOLD='FALSE'}
	 */
	public static final String DB_TABLE_NAME = "WCMMARKKIND";
	
	/**
	 * @HIDDEN {BOLD='FALSE'}
	 */
	public static final String DB_ID_NAME = "KINDID";

	/**
	 * @HIDDEN {BOLD='FALSE'}
	 */
	public MarkKind()
	{
	}

	/**
	 * 取对象所在的数据表名称
	 */
	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	/**
	 * 取对象所在的数据表主键ID
	 */
	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	/**
	 * 拿到该对象的数据类型 307
	 */
	public int getWCMType()
	{
		// MarkShare rows store this same value in ObjType to point at a folder, so getMarkShares
		// and isShared filter on it.
		return OBJ_TYPE;
	}

	/**
	 * 取书签分类的名称
	 * 
	 * @COLUMN NAME="KNAME"
	 */
	public String getName()
	{
		return (String) getProperty("KNAME");
	}

	/**
	 * 设置书签分类的名称
	 * @param sName -
	 *            分类名称
	 */
	public boolean setName(String sName) throws WCMException
	{
		return setProperty("KNAME", sName);
	}

	/**
	 * 取书签分类的描述
	 * 
	 * @COLUMN NAME="KDESC"
	 */
	public String getDesc()
	{
		return (String) getProperty("KDESC");
	}

	/**
	 * 设置书签分类的描述
	 * @param sDesc -
	 *            分类描述
	 */
	public boolean setDesc(String sDesc) throws WCMException
	{
		return setProperty("KDESC", sDesc);
	}

	/**
	 * 取所属父分类的ID
	 * 
	 * @COLUMN NAME="PARENTID"
	 */
	public int getParentId()
	{
		// A missing PARENTID reads as 0, the same value that setParent(null) stores.
		return getPropertyAsInt("PARENTID", 0);
	}

	/**
	 * 取父对象
	 * @return 父对象
	 * @exception WCMException -
	 *                当获取父对象时出错时抛出
	 */
	public MarkKind getParent() throws WCMException
	{
		// The parent is looked up by its KindId, as the system user rather than a caller-supplied
		// user.
		WCMFilter filter = new WCMFilter("", "KindId=" + getParentId(), "");
		// Page 1 with a page size of 1 loads at most the first matching row.
		MarkKinds kinds = new MarkKinds(com.calbedor.cms.auth.persistent.User.getSystem(), 1, 1);
		MarkKind parent = null;
		try
		{
			kinds.open(filter);
			// When no row matches the parent id, parent stays null and is returned as null instead
			// of raising an error.
			parent = kinds.isEmpty() ? null : (MarkKind) kinds.getAt(0);
			kinds.clear();
		} 
		catch (WCMException exp)
		{
			// Any query failure is rethrown with code 1100, and the original exception is kept as
			// the cause.
			throw new WCMException(1100,
					I18NMessage.get(MarkKind.class, "MarkKind.label1", "\u83b7\u53d6\u7236\u5bf9\u8c61\u65f6\u5931\u8d25\uff08MarkKind.getParent\uff09"),
					exp);
		}
		return parent;
	}

	/**
	 * 设置父对象ID
	 * @param nParentId -
	 *            父对象ID，为正整数或零，零为顶级分类
	 * 
	 * @exception WCMException -
	 *                当ParentId小于0时抛出
	 */
	public boolean setParentId(int nParentId) throws WCMException
	{
		// Delegates to setParent(int), so the negative-id check applies here too.
		return setParent(nParentId);
	}

	/**
	 * 设置父分类
	 * @param nParentId -
	 *            父分类ID，为正整数或零，零为顶级分类
	 * 
	 * @exception WCMException -
	 *                当ParentId小于0时抛出
	 */
	public boolean setParent(int nParentId) throws WCMException
	{
		// Negative ids raise code 1104 and nothing is stored; zero and positive ids are written
		// unchanged.
		if (nParentId < 0)
		{
			throw new WCMException(1104,
							I18NMessage.get(MarkKind.class, "MarkKind.label2", "ParentId\u503c\u65e0\u6548(MarkKind.setParentId)"));
		} else
		{
			return setProperty("PARENTID", nParentId);
		}
	}

	/**
	 * 设置父分类
	 * @param parent -
	 *            父分类（MarkKind类型的对象）
	 * 
	 * @exception WCMException -
	 *                当父对象无效时抛出
	 */
	public boolean setParent(MarkKind parent) throws WCMException
	{
		if (parent == null)
		{
			// A null parent is stored as id 0.
			return setParent(0);
		} else if (parent.isValidInstance())
		{
			// Only a parent that passes isValidInstance has its id copied; any other parent raises
			// code 10.
			return setParent(parent.getId());
		} else
		{
			throw new WCMException(10,
					I18NMessage.get(MarkKind.class, "MarkKind.label3", "\u65e0\u6548\u7684\u7236\u5bf9\u8c61"));
		}
	}

	/**
	 * 取附加属性字符串
	 * 
	 * @COLUMN NAME="ATTRIBUTE"
	 */

	public String getAttribute()
	{
		return (String) getProperty("ATTRIBUTE");
	}

	/**
	 * 设置对象的属性字符串
	 * @param sAttr -
	 *            对象的属性字符串（XML格式）
	 */
	public boolean setAttribute(String sAttr) throws WCMException
	{
		return setProperty("ATTRIBUTE", sAttr);
	}

	/**
	 * 检查对象是否有效，这是个根据对象自身的逻辑有效性的一个通用检查方法， 此方法多用于在插入和修改数据之前的逻辑有效性的检查和模板变量解析时对象的正确性的检查。
	 * @return 如果有效则返回True。否则抛出一个异常，该异常描述了对象出错的信息。
	 * @exception WCMException -
	 *                检查出错的异常说明。
	 */
	public boolean isValid() throws WCMException
	{
		String sName = null;
		Number nParentId = null;

		// For a new object both KNAME and PARENTID must already be in the full property map, or
		// code 1106 is raised for whichever is missing first.
		if (isAddMode())
		{
			sName = (String) getAllProperty().get("KNAME");
			nParentId = (Number) getAllProperty().get("PARENTID");
			if (sName == null)
			{
				throw new WCMException(1106,
								I18NMessage.get(MarkKind.class, "MarkKind.label4", "\u5c5e\u6027Name\u6ca1\u6709\u8bbe\u7f6e(MarkKind.isValid)"));
			}
			if (nParentId == null)
			{
				throw new WCMException(1106,
						I18NMessage.get(MarkKind.class, "MarkKind.label5",
								"\u5c5e\u6027ParentId\u6ca1\u6709\u8bbe\u7f6e(MarkKind.isValid)"));
			}
		} else if (isModified())
		{
			// When editing, only changed values come back from getNewProperty. If one of the pair
			// changed, the other is filled in from the full map so the duplicate check sees a
			// complete name-and-parent pair. If neither changed, both stay null and the check
			// below is skipped.
			sName = (String) getNewProperty("KNAME");
			nParentId = (Number) getNewProperty("PARENTID");
			if (sName != null && nParentId == null)
			{
				nParentId = (Number) getAllProperty().get("PARENTID");
			}
			if (nParentId != null && sName == null)
			{
				sName = (String) getAllProperty().get("KNAME");
			}
		} else
		{
			// An object that is neither new nor modified fails with code 1107.
			throw new WCMException(1107,
					I18NMessage.get(MarkKind.class, "MarkKind.label6", "\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(MarkKind.isValid)"));
		}

		if (sName != null || nParentId != null)
		{
			//需要检查sName和nParentId是否已经存在
			String sWhere = null;
			// Uniqueness is scoped per creator and per parent. For example, a second folder with
			// the same name under parent 5 by the same CrUser clashes, but the same name under
			// parent 6 does not; the name goes through CMyString.filterForSQL before it is quoted.
			sWhere = " (CrUser='" + getCrUserName() + "') and " + " (ParentId=" + nParentId + " ) and "
			+ " (KName='" + CMyString.filterForSQL(sName) + "') ";
			if (!isAddMode())
			{
				// When editing, this row's own id is excluded, so re-saving the current name does
				// not match itself.
				sWhere += " and " + getIdFieldName() + "<>" + getId();
			}
			if (checkExists(sWhere))
			{
				throw new WCMException(1108,
						I18NMessage.get(MarkKind.class, "MarkKind.label7", "\u540d\u79f0\u5df2\u7ecf\u5b58\u5728\uff08MarkKind.isValid\uff09"));
			}
		}
		return true;
	}

	/**
	 * 向数据库中插入该对象。
	 * @param user -
	 *            执行该操作的当前用户
	 * @exception WCMException -
	 *                执行该操作时的异常说明，存取错误
	 */
	public void insert(User user) throws WCMException
	{
		//只能在添加模式下的对象操作
		if (isAddMode() && getAllProperty() != null)
		{
			// Runs only for objects in add mode with a property map; in any other state insert
			// does nothing and raises no error.
			setCrTime();
			super.insert(user);
		}
	}

	/**
	 * 取该类别中书签集合
	 * @param user -
	 *            执行该操作的当前用户
	 * @return（BookMarks）该书签分类中的所有书签 的列表
	 * @exception WCMException -
	 *                操作过程中的异常说明，存取错误
	 */
	public BookMarks getBookMarks(User user) throws WCMException
	{
		// Bookmarks are tied to a folder by the MKind column holding the folder id. The opened
		// collection is returned to the caller without being cleared.
		WCMFilter filter = new WCMFilter("", "MKind=" + getId(), "");
		BookMarks bookmarks = new BookMarks(user);
		try
		{
			bookmarks.open(filter);
			return bookmarks;
		} catch (WCMException exp)
		{
			throw new WCMException(1100,
					I18NMessage.get(MarkKind.class, "MarkKind.label8",
							"\u53d6\u8be5\u7c7b\u522b\u4e2d\u4e66\u7b7e\u96c6\u5408\u65f6\u51fa\u9519(MarkKind.getBookMarks)"), exp);
		}
	}

	/**
	 * 取书签分类中的书签共享信息集合
	 * @param user -
	 *            执行该操作的当前用户
	 * @return（MarkShares）相关的共享对象集合
	 * @exception WCMException -
	 *                取书签共享中的共享信息时发生的异常说明，存取错误
	 */
	public MarkShares getMarkShares(User user) throws WCMException
	{
		// Shares point at a folder by the pair ObjType 307 and ObjId equal to this id, the same
		// pair MarkShare.getObject resolves.
		WCMFilter filter = new WCMFilter("", "ObjType=" + MarkKind.OBJ_TYPE + " and ObjId=" + getId(), "");
		MarkShares markShares = new MarkShares(user);
		try
		{
			markShares.open(filter);
			return markShares;
		} catch (WCMException exp)
		{
			throw new WCMException(1100,
					I18NMessage.get(MarkKind.class, "MarkKind.label9",
							"\u53d6\u4e66\u7b7e\u5206\u7c7b\u4e2d\u7684\u4e66\u7b7e\u5171\u4eab\u4fe1\u606f\u65f6\u51fa\u9519(MarkKind.getMarkShares)"), exp);
		}
	}

	/**
	 * 判断书签分类是否已经共享
	 * @param user -
	 *            执行该操作的当前用户
	 * @return - 如果书签分类已经共享则返回True，没有共享则返回False
	 * 
	 * @exception WCMException -
	 *                查询数据库出错的异常说明，存取错误
	 */
	public boolean isShared(User user) throws WCMException
	{
		// Uses the same ObjType/ObjId pair as getMarkShares, with ShareId as an extra filter
		// argument. Only whether the result is empty is used, and the list is cleared before
		// returning.
		WCMFilter filter = new WCMFilter("", "ObjType=" + MarkKind.OBJ_TYPE + " and ObjId=" + getId(), "", "ShareId");
		MarkShares markShares = new MarkShares(user);
		boolean isShared = false;
		try
		{
			markShares.open(filter);
			isShared = !markShares.isEmpty();
			markShares.clear();
		} catch (WCMException exp)
		{
			throw new WCMException(1100,
					I18NMessage.get(MarkKind.class, "MarkKind.label10",
							"\u5224\u65ad\u4e66\u7b7e\u5206\u7c7b\u662f\u5426\u5171\u4eab\u65f6\u51fa\u9519(MarkKind.isShared)"), exp);
		}
		return isShared;
	}

	/**
	 * 按指定对象ID取对象,并装载属性
	 * @param nId -
	 *            指定的对象ID
	 * @return - 指定的对象
	 */
	public final static MarkKind findById(int nId) throws WCMException
	{
		// Ids of 0 or below return null without touching the database.
		if (nId <= 0)
		{
			return null;
		}
		return (MarkKind) BaseObj.findById(MarkKind.class, nId);
	}

	/**
	 * 创建一个新的MarkKind对象
	 * @return -新创建的MarkKind对象
	 * 
	 * @exception WCMException -
	 *                新建MarkKind对象时发生的异常，存取错误
	 */
	public final static MarkKind createNewInstance() throws WCMException
	{
		return (MarkKind) BaseObj.createNewInstance(MarkKind.class);
	}

	/**
	 * 按指定关键值取对象，并装载属性
	 * @return 指定的对象
	 */
	public final static MarkKind findByKey(Object oKeyValue) throws WCMException
	{
		return (MarkKind) BaseObj.findByKey(MarkKind.class, oKeyValue);
	}

	/**
	 * 取得该对象的描述文字，返回该对象的文字描述
	 */
	public String toString()
	{
		//根据是否英文版本，返回不同的字符串
		if (IS_ENGVERSION)
		{
			// The English build shows the bare name; other builds append a localized label, the id
			// and a closing bracket after the name.
			return getName();
		} else
		{
			return getName() + I18NMessage.get(MarkKind.class, "MarkKind.label11", "[\u4e66\u7b7e\u6587\u4ef6\u5939-")
					+ getId() + "]";
		}
	}
}
