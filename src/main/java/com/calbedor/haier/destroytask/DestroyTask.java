package com.calbedor.haier.destroytask;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * 撤销发布任务（撤销申请）：要撤销发布的内容（类型605文档或614栏目文档，及其id），
 * 作为工作流内容流转，审批通过后由PublishContentActionHandlerContainsDestory执行撤销。
 */
public class DestroyTask extends CMSObj
{
	/**
	 * 对象类型（工作流中的内容类型）
	 */
	public static final int OBJ_TYPE = 1911367336;

	/**
	 * 数据库表名
	 */
	public static final String DB_TABLE_NAME = "XWCMDESTROYTASK";

	/**
	 * 对象id的在数据库中对应表中的实际字段名
	 */
	public static final String DB_ID_NAME = "DESTROYTASKID";

	public DestroyTask()
	{
	}

	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	/**
	 * 要撤销的内容类型：605为文档，614为栏目文档
	 */
	public int getContentType()
	{
		// Returns 0 when the property is unset, which isValid treats as missing.
		return getPropertyAsInt("CONTENTTYPE", 0);
	}

	/**
	 * 要撤销的内容id
	 */
	public int getContentId()
	{
		return getPropertyAsInt("CONTENTID", 0);
	}

	/**
	 * A new object needs a positive content type and id; an existing one must have at least one
	 * changed property.
	 */
	public boolean isValid() throws WCMException
	{
		if (isAddMode())
		{
			// <= 0 catches both an unset property (default 0) and a negative value.
			if (getContentType() <= 0 || getContentId() <= 0)
			{
				throw new WCMException(1106, I18NMessage.get(DestroyTask.class, "DestroyTask.label1",
						"属性ContentType或ContentId没有设置(DestroyTask.isValid)"));
			}
		}
		else if (!isModified())
		{
			// Saving an existing object without changes is rejected with code 1107.
			throw new WCMException(1107, I18NMessage.get(DestroyTask.class, "DestroyTask.label2",
					"对象属性没有更改(DestroyTask.isValid)"));
		}
		return true;
	}
}
