/*
 * Reads, saves, restores and deletes backup versions of documents, and lists a version's
 * attachments, related documents and extension field values. Most public methods follow one order:
 * get the logged-in user from ContextHelper, load the Document named by DocumentId in the
 * MethodContext, pass both to validateRight, and only then call one of the manager objects held in
 * the fields. validateRight asks DocumentAuthServer and throws a WCMException when the right is
 * refused, so no manager call runs for a refused user. backup collects per-document results in a
 * Reports object. queryExtendFields turns stored enumeration values into display text with
 * pairSplit.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.domain.ContentExtFieldMgr;
import com.calbedor.components.wcm.content.domain.DocBakMgr;
import com.calbedor.components.wcm.content.domain.RelationMgr;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ContentExtField;
import com.calbedor.components.wcm.content.persistent.ContentExtFields;
import com.calbedor.components.wcm.content.persistent.DocBak;
import com.calbedor.components.wcm.content.persistent.DocBaks;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.Relations;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

/**
 * 文档版本管理服务类
 */
public class DocumentBakServiceProvider implements IGlueServiceProvider {

	// ----------------------------------------------------------------------------------
	//
	// 定义所有成员信息
	//
	// ----------------------------------------------------------------------------------
	/**
	 * 版本管理服务对象
	 */
	private DocBakMgr m_oDocBakMgr = null;

	/**
	 * 附件管理服务对象
	 */
	private AppendixMgr m_oAppendixMgr = null;

	/**
	 * 稿件相关文档管理服务对象
	 */
	private RelationMgr m_oRelationMgr = null;

	/**
	 * 文档扩展字段管理服务对象
	 */
	private ContentExtFieldMgr m_oExtFieldMgr = null;

	// ----------------------------------------------------------------------------------
	//
	// 定义所有构造方法
	//
	// ----------------------------------------------------------------------------------
	/**
	 * Default constructor
	 */
	public DocumentBakServiceProvider() {
		// Each manager is created by id through DreamFactory once per provider instance, and every
		// service method below reuses these same objects.
		this.m_oDocBakMgr = (DocBakMgr) DreamFactory
				.createObjectById("DocBakMgr");
		this.m_oAppendixMgr = (AppendixMgr) DreamFactory
				.createObjectById("AppendixMgr");
		this.m_oRelationMgr = (RelationMgr) DreamFactory
				.createObjectById("RelationMgr");
		this.m_oAppendixMgr = (AppendixMgr) DreamFactory
				.createObjectById("AppendixMgr");
		this.m_oExtFieldMgr = (ContentExtFieldMgr) DreamFactory
				.createObjectById("ContentExtFieldMgr");
	}

	// ----------------------------------------------------------------------------------
	//
	// 实现（或覆盖）基类方法
	//
	// ----------------------------------------------------------------------------------
	/**
	 * 删除指定文档的若干版本（ObjectIds为逗号分隔的版本号）
	 */
	public void delete(MethodContext oContext) throws Throwable {
		// The user is fetched first because both right checks and the refusal message need it.
		User oLoginUser = this.getLoginUser();

		// 校验当前用户对文档的权限
		Document oDocument = Document.findById(oContext.getValue("DocumentId",
				0));
		// The right check runs before any version is read, so a refused user deletes nothing.
		this.validateRight(oLoginUser, null, oDocument,
				33,
				I18NMessage
						.get(
								DocumentBakServiceProvider.class,
								"DocumentBakServiceProvider.label1",
								"删除文档版本"));

		// 拼接版本信息(," + versions + ",)
		DocBaks oDocBaks = this.m_oDocBakMgr.findDocBaks(oDocument, null);
		// ObjectIds is a comma-separated list of version numbers; wrapping it in commas makes
		// indexOf match whole entries only. Example: "3,12" becomes ",3,12,"; version 1 searches
		// for ",1," and is not found, while a bare "1" would have matched inside "12". Entries
		// with spaces around them never match.
		String versions = oContext.getValue("ObjectIds");
		// A null or empty ObjectIds deletes nothing and raises no error.
		if (versions != null && !versions.equals("")) {
			versions = "," + versions + ",";
			int size = oDocBaks.size();
			DocBak oDocBak;
			// The stored backups drive the loop, so numbers in the list that match no stored
			// version are ignored, and a number listed twice still deletes its version only once.
			for (int i = 0; i < size; i++) {
				oDocBak = (DocBak) oDocBaks.getAt(i);
				if (oDocBak != null
						&& (versions.indexOf("," + oDocBak.getVersion() + ",") != -1)) {
					this.m_oDocBakMgr.deleteDocBak(oDocBak);
				}
			}
		}

	}

	/**
	 * 查询指定文档的版本列表
	 */
	public Object query(MethodContext oContext) throws Throwable {
		User oLoginUser = this.getLoginUser();

		// 校验指定文档存在
		int iDocumentId = oContext.getValue("DocumentId", 0);
		// A missing or non-positive DocumentId returns null, while a positive id with no document
		// throws the not-found error below.
		if (iDocumentId <= 0)
			return null;

		Document oDocument = Document.findById(iDocumentId);
		if (oDocument == null) {
			throw new WCMException(
					200006,
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(iDocumentId),
							WCMTypes.getLowerObjName(Document.OBJ_TYPE) }));
		}
		// 权限数据验证
		this.validateRight(oLoginUser, null, oDocument,
				32,
				I18NMessage
						.get(
								DocumentBakServiceProvider.class,
								"DocumentBakServiceProvider.label2",
								"获取文档版本列表"));

		// 查询文档版本数据
		WCMFilter oFilter = new WCMFilter(oContext.getQueryFilter());
		// The request's query filter is wrapped in a WCMFilter and passed with the document, so
		// the list returned is whatever the manager selects under that filter.
		return this.m_oDocBakMgr.findDocBaks(oDocument, oFilter);
	}

	/**
	 * Returns 0 without touching any data; new versions are made through backup.
	 */
	public int save(MethodContext context) throws Throwable {
		return 0;
	}

	/**
	 * 获取指定文档的指定版本（ObjectId为版本号）
	 */
	public Object findById(MethodContext oContext) throws Throwable {
		User oLoginUser = this.getLoginUser();

		// 查找文档版本
		int iDocumentId = oContext.getValue("DocumentId", 0);
		// The version number comes from ObjectId here, while recover and the per-version queries
		// read a Version value.
		int iVersion = oContext.getObjectId();
		Document oDocument = Document.findById(iDocumentId);
		if (oDocument == null) {
			throw new WCMException(
					200006,
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(iDocumentId),
							WCMTypes.getLowerObjName(Document.OBJ_TYPE) }));
		}
		// 权限数据验证
		this.validateRight(oLoginUser, null, oDocument,
				34,
				I18NMessage
						.get(
								DocumentBakServiceProvider.class,
								"DocumentBakServiceProvider.label3",
								"获取文档版本"));

		// An unknown version throws the same not-found code as a missing document, with the
		// version number in the message.
		DocBak oDocBak = this.m_oDocBakMgr.getDocBak(oDocument, iVersion);
		if (oDocBak == null) {
			throw new WCMException(
					200006,
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(iVersion),
							WCMTypes.getLowerObjName(DocBak.OBJ_TYPE) }));
		}
		return oDocBak;
	}

	public Object findByIds(MethodContext context) throws Throwable {
		return null;
	}

	// ----------------------------------------------------------------------------------
	//
	// 定义自己的方法
	//
	// ----------------------------------------------------------------------------------

	/**
	 * 批量保存指定文档版本<br>
	 * 
	 * @param oContext
	 *            方法调用上下文
	 * @return String 批量保存结果报表
	 * @throws Throwable
	 */
	public String backup(MethodContext oContext) throws Throwable {
		User oLoginUser = this.getLoginUser();

		// DocIds is passed unchanged to Documents.findByIds together with the user.
		Documents oDocuments = Documents.findByIds(oLoginUser, oContext
				.getValue("DocIds"));
		// Every document is checked before any backup starts, so one refused document aborts the
		// whole batch with no versions saved.
		this.validateRight(oLoginUser, null, oDocuments,
				32, I18NMessage
								.get(
										DocumentBakServiceProvider.class,
										"DocumentBakServiceProvider.label4",
										"保存版本"));

		// 创建SUCCESS报表对象
		Reports oReports = new Reports(
				I18NMessage
						.get(DocumentBakServiceProvider.class,
								"DocumentBakServiceProvider.label5",
								"保存文档版本"));

		// ExcludeTrashed defaults to false, so trashed documents are backed up unless the caller
		// asks otherwise.
		boolean bExcludeTrashed = oContext.getValue("ExcludeTrashed", false);
		int size = oDocuments.size();
		for (int i = 0; i < size; i++) {
			Document oDoc = (Document) oDocuments.getAt(i);
			if (oDoc != null) {
				// 判断"不包含废稿文档"设置，且当前文档被废弃，则抛出异常
				if (bExcludeTrashed
						&& oDoc.getStatusId() < 0) {
					// This throw sits outside the try below, so it ends the loop and the report is
					// not returned; documents earlier in the list have already been backed up.
					throw new WCMException(
							oDoc
									.getTitle()
									+ I18NMessage
											.get(
													DocumentBakServiceProvider.class,
													"DocumentBakServiceProvider.label6",
													"[文档-")
									+ oDoc.getId()
									+ I18NMessage
											.get(
													DocumentBakServiceProvider.class,
													"DocumentBakServiceProvider.label7",
													"]尚在废稿箱中，您暂时无法对其进行此操作！"));
				}

				// A failing backup is caught and recorded as a failed report entry, so the
				// remaining documents are still processed.
				try {
					// 数据操作
					DocBak oDocBak = this.m_oDocBakMgr.bakupDocument(oDoc);
					// 输出成功消息
					// 当前版本为：返回版本号+1
					int iVersion = oDocBak.getVersion() + 1;
					oReports
							.addSucessedReport(I18NMessage
									.get(
											DocumentBakServiceProvider.class,
											"DocumentBakServiceProvider.label8",
											"保存文档[")
									+ oDoc.getTitle()
									+ I18NMessage
											.get(
													DocumentBakServiceProvider.class,
													"DocumentBakServiceProvider.label9",
													"]版本成功！版本号为：")
									+ iVersion);
				} catch (Exception e) {
					// 输出失败报表
					oReports
							.addFailedReport(I18NMessage
									.get(
											DocumentBakServiceProvider.class,
											"DocumentBakServiceProvider.label20",
											"保存文档[")
									+ oDoc.getTitle()
									+ I18NMessage
											.get(
													DocumentBakServiceProvider.class,
													"DocumentBakServiceProvider.label10",
													"]版本失败！"), e);
				}
			}
		}

		// The caller receives the collected success and failure entries serialized by toJSONXML.
		return oReports.toJSONXML();
	}

	/**
	 * 批量恢复指定文档版本
	 * 
	 * @param oContext
	 *            方法调用上下文
	 * @throws Throwable
	 */
	public void recover(MethodContext oContext) throws Throwable {
		User oLoginUser = this.getLoginUser();
		// 校验指定文档存在
		int iDocumentId = oContext.getValue("DocumentId", 0);
		// Version defaults to 0 when the request does not supply it.
		int iVersion = oContext.getValue("Version", 0);
		Document oDocument = Document.findById(iDocumentId, oContext
				.getValue("SelectFields"));
		if (oDocument == null) {
			throw new WCMException(
					200006,
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(iDocumentId),
							WCMTypes.getLowerObjName(Document.OBJ_TYPE) }));
		}
		// 权限数据验证
		this.validateRight(oLoginUser, null, oDocument,
				32, I18NMessage
								.get(
										DocumentBakServiceProvider.class,
										"DocumentBakServiceProvider.label11",
										"恢复当前文档版本"));
		// The version is looked up only after the right check, and an unknown number throws before
		// anything is restored.
		DocBak oDocBak = this.m_oDocBakMgr.getDocBak(oDocument, iVersion);
		if (oDocBak == null) {
			throw new WCMException(
					200006,
					I18NMessage.makeObjectNotFound(new String[] {
							String.valueOf(iVersion),
							WCMTypes.getLowerObjName(DocBak.OBJ_TYPE) }));
		}
		// The backup and the live document are both handed to the manager, which restores the
		// document from that version.
		this.m_oDocBakMgr.recoverDocument(oDocBak, oDocument);

	}

	/**
	 * 获取文档指定版本的附件
	 * 
	 * @param oContext
	 *            方法调用上下文
	 * @return Appendixes 附件集合
	 * @throws Throwable
	 */
	public Appendixes queryAppendixes(MethodContext oContext) throws Throwable {
		User oLoginUser = this.getLoginUser();

		// AppendixType defaults to 50 when the request does not supply it.
		int appendixType = oContext.getValue("AppendixType",
				50);
		int iDocumentId = oContext.getValue("DocumentId", 0);
		int iVersion = oContext.getValue("Version", 0);

		Document oDocument = Document.findById(iDocumentId, oContext
				.getValue("SelectFields"));
		
		this.validateRight(oLoginUser, null, oDocument,
				34, I18NMessage
								.get(
										DocumentBakServiceProvider.class,
										"DocumentBakServiceProvider.label12",
										"获取文档附件"));

		// The attachment query runs against the version backup rather than the live document, so
		// it returns that version's attachments.
		DocBak oDocBak = this.m_oDocBakMgr.getDocBak(oDocument, iVersion);

		WCMFilter oFilter = new WCMFilter(oContext.getQueryFilter());
		Appendixes oAppendixes = this.m_oAppendixMgr.getAppendixes(oDocBak,
				appendixType, oFilter);

		return oAppendixes;
	}

	/**
	 * 查询文档指定版本的相关文档列表
	 * 
	 * @param oContext
	 *            方法调用上下文
	 * @return Relations 相关文档集合
	 * @throws Throwable
	 */
	public Relations queryRelations(MethodContext oContext) throws Throwable {
		User oLoginUser = this.getLoginUser();

		int iDocumentId = oContext.getValue("DocumentId", 0);
		int iVersion = oContext.getValue("Version", 0);

		Document oDocument = Document.findById(iDocumentId, oContext
				.getValue("SelectFields"));

		this.validateRight(oLoginUser, null, oDocument,
				34, I18NMessage
								.get(
										DocumentBakServiceProvider.class,
										"DocumentBakServiceProvider.label13",
										"获取相关文档"));

		DocBak oDocBak = this.m_oDocBakMgr.getDocBak(oDocument, iVersion);
		WCMFilter oFilter = new WCMFilter(oContext.getQueryFilter());
		// As with attachments, the related-document lookup is keyed by the version backup, not the
		// document.
		Relations oRelations = this.m_oRelationMgr.getRelations(oDocBak,
				oFilter);
		return oRelations;
	}

	/**
	 * 查询文档指定版本的扩展字段
	 * 
	 * @param oContext
	 *            方法调用上下文
	 * @return ContentExtendValues 扩展字段值集合
	 * @throws Throwable
	 */
	public ContentExtendValues queryExtendFields(MethodContext oContext)
			throws Throwable {
		User oLoginUser = this.getLoginUser();

		int iDocumentId = oContext.getValue("DocumentId", 0);
		int iVersion = oContext.getValue("Version", 0);
		Document oDocument = Document.findById(iDocumentId, oContext
				.getValue("SelectFields"));
		// Field values are read from the backup, while the list of fields comes from the
		// document's current channel.
		DocBak oDocByk = this.m_oDocBakMgr.getDocBak(oDocument, iVersion);
		Channel oChannel = oDocument.getChannel();

		// With no channel, a ContentExtendValues built from the user alone is returned, and no
		// right check is made.
		if (oChannel == null) {
			// 如果频道为空
			return new ContentExtendValues(oLoginUser);
		}

		// This is the only right check in the provider that passes a channel along with the
		// document.
		this.validateRight(oLoginUser, oChannel, oDocument,
				34, I18NMessage
						.get(
								DocumentBakServiceProvider.class,
								"DocumentBakServiceProvider.label14",
								"获取扩展字段"));
		// 扩展字段
		WCMFilter oFilter = new WCMFilter(oContext.getQueryFilter());
		ContentExtFields oExtFields = this.m_oExtFieldMgr.getExtFields(
				oChannel, oFilter, false);
		// 扩展字段值集合
		ContentExtendValues oValues = new ContentExtendValues(oLoginUser,
				oExtFields.size(), 1);
		// 扩展字段
		int size = oExtFields.size();
		for (int i = 0; i < size; i++) {
			ContentExtField oExtField = (ContentExtField) oExtFields.getAt(i);
			// Null fields are skipped, but addElement below uses i + 1, so positions still follow
			// the field list and may leave gaps.
			if (oExtField == null)
				continue;
			// 获取扩展字段属性
			String sFieldName = oExtField.getName();
			String sFieldDesc = oExtField.getDesc();
			// 扩展字段值
			String sField = oDocByk.getPropertyAsString(sFieldName);
			// 获取扩展字段类型
			String sFieldType = CMyString.filterForHTMLValue(oExtField
					.getAttributeValue("FIELDTYPE"));
			String sOrign = null;
			// A type string found inside "678", such as "7", takes the enumeration path; other
			// types keep the raw stored value.
			if (sField != null && sFieldType != null
					&& "678".indexOf(sFieldType) != -1) {
				// 查询枚举类型
				String sEnmValues = CMyString.filterForHTMLValue(oExtField
						.getAttributeValue("ENMVALUE"));
				// An enumeration field with no ENMVALUE is skipped entirely and gets no entry in
				// the result.
				if (CMyString.isEmpty(sEnmValues))
					continue;
				// '`'左边为显示文字，右边为值.
				String sEnmFileds[] = sEnmValues.split("~");
				String sFieldValues[] = sField.split(","), tempValues[];
				// true为第一次循环,先只取文字部分，第二次循环起加入","
				boolean bFlag = true;
				for (String sEnmField : sEnmFileds) {
					tempValues = pairSplit(sEnmField);
					for (int j = 0; j < sFieldValues.length; j++) {
						if (sFieldValues[j].trim().equalsIgnoreCase(
								tempValues[1])) {
							sField = bFlag ? tempValues[0] : sField + ","
									+ tempValues[0];
							bFlag = false;
						}
					}
				}
			}
			// The value and the type are joined by "~", for example "Red,Blue~7"; a null value or
			// type becomes the text "null" in this string.
			sOrign = sField + "~" + sFieldType;
			oValues
					.addElement(i + 1, sFieldDesc, sFieldName, sOrign);
		}
		return oValues;
	}

	// ----------------------------------------------------------------------------------
	//
	// 实现所有私有方法
	//
	// ----------------------------------------------------------------------------------
	/**
	 * 分割枚举字段的显示文字,如果不存在'`'，用值做显示文字
	 * 
	 * @param sEnmValue
	 *            枚举项
	 * @return 显示文字与值
	 */
	private String[] pairSplit(String sEnmValue) {
		// Examples: "Red`1" gives [Red, 1]; "Red" gives [Red, Red]; "`1" gives ["", 1]; "Red`"
		// splits to one part because split drops trailing empty strings, giving [Red, Red]; three
		// or more parts, such as "a`b`c", leave both entries empty.
		String[] sValues = { "", "" };
		if (sEnmValue.indexOf("`") != -1) {
			String tempValues[] = sEnmValue.split("`");
			if (tempValues.length == 2) {
				sValues[0] = tempValues[0];
				sValues[1] = tempValues[1];
			} else if (tempValues.length == 1) {
				sValues[0] = sValues[1] = tempValues[0];
			}
		} else {
			sValues[0] = sEnmValue;
			sValues[1] = sEnmValue;
		}
		return sValues;
	}

	/**
	 * 获取当前登陆用户
	 * 
	 * @return com.calbedor.cms.auth.persistent.User 当前登陆用户
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * 批量校验指定频道文档的权限<br>
	 */
	private void validateRight(User oLoginUser, BaseChannel oBaseChannel,
			Documents oDocuments, int iAuthType, String sActionName)
			throws WCMException {
		Document oDocument;
		int size = oDocuments.size();
		// Null entries are skipped, and the first refused document throws, so later documents are
		// not checked.
		for (int i = 0; i < size; i++) {
			oDocument = (Document) oDocuments.getAt(i);
			if (oDocument != null) {
				this.validateRight(oLoginUser, oBaseChannel, oDocument,
						iAuthType, sActionName);
			}
		}
	}

	/**
	 * 校验指定频道文档的权限<br>
	 */
	private void validateRight(User oLoginUser, BaseChannel oBaseChannel,
			Document oDocument, int iAuthType, String sActionName)
			throws WCMException {
		// The channel may be null, and the refusal message is filled with the user's name, the
		// action label and the document's string form.
		if (!DocumentAuthServer.hasRight(oLoginUser, oBaseChannel, oDocument,
				iAuthType))
			throw new WCMException(
					CMyString
							.format(
									I18NMessage
											.get(
													DocumentBakServiceProvider.class,
													"DocumentBakServiceProvider.label20",
													"对不起，您[{0}]没有权限{1}:{2}."),
									new Object[] { oLoginUser.getName(),
											sActionName, oDocument }));
	}
}
