/*
 * Lists the fields of a metadata view for a list tag. makeCurrView fixes the view once per
 * instance from an upper field group element, the ViewId attribute, or an upper channel or view,
 * and rejects other hosts. findObjects returns the upper group's fields directly when the upper
 * element is a field group. Otherwise it builds a where clause from flag attributes, queries
 * fields ordered by FieldOrder descending, then prunes the list in place by field type when
 * SearchField is set, and by include names or, only when include is absent, exclude names.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.IMetaDataDefMgr;
import com.calbedor.components.metadata.definition.IMetaViewFieldGroupMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViewFieldGroup;
import com.calbedor.components.metadata.definition.MetaViewFields;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.sql.Types;

/**
 * 视图字段列表置标解析器<br>
 * 可用属性：ViewId，InOutline，InDetail，SearchField，OnlyOtherTableFields，
 * NOTINGROUP，include(只输出的字段名，多个以逗号分隔)，exclude(排除的字段名，多个以逗号分隔)<br>
 * 上层发布对象为视图字段组时，输出该组下的字段<br>
 */

public class WCMTagParserViewFields extends BaseTagParser4List {

	/**
	 * The definition manager is obtained from the object factory once per parser instance.
	 */
	public WCMTagParserViewFields() {
		m_oMetaDataDefMgr = (IMetaDataDefMgr) DreamFactory
				.createObjectById("IMetaDataDefMgr");
	}

	@Override
	protected CMSBaseObjs findObjects(PublishTagContext context)
			throws WCMException {
		makeCurrView(context);
		IPublishElement upperObj=context.getUpperHost();
		// 上层为视图字段组时，取该组下的字段
		if(upperObj instanceof PublishContentViewFieldGroupImpl){
			IMetaViewFieldGroupMgr oMetaViewFieldGroupMgr = (IMetaViewFieldGroupMgr) DreamFactory
				.createObjectById("IMetaViewFieldGroupMgr");
			return oMetaViewFieldGroupMgr.queryViewFieldsByViewAndGroup(null, m_oCurrView, (MetaViewFieldGroup)upperObj.getSubstance());
		}
		// 构造查询语句
		StringBuffer sbWhere = new StringBuffer(256);
		// 概览页字段
		boolean bInOutline = context.getAttribute("InOutline", false);
		if (bInOutline) {
			sbWhere.append(" AND ");
			sbWhere.append("InOutline=1");
		}
		// 细览页字段
		boolean bInDetail = context.getAttribute("InDetail", false);
		if (bInDetail) {
			sbWhere.append(" AND ");
			sbWhere.append("InDetail=1");
		}
		// 检索字段
		boolean bSearchField = context.getAttribute("SearchField", false);
		if (bSearchField) {
			sbWhere.append(" AND ");
			sbWhere.append("SearchField=1");
		}
		// 只取出非主表的字段
		boolean otherTableFields = context.getAttribute(
				"OnlyOtherTableFields", false);
		if (otherTableFields) {
			sbWhere.append(" AND ");
			sbWhere.append("FromMainTable=0");
		}
		// 只取不在分组的字段
		boolean notInGroups = context.getAttribute("NOTINGROUP", false);
		if (notInGroups) {
			sbWhere.append(" AND ");
			sbWhere.append("(FieldGroupId is null or FieldGroupId=0)");
		}
		WCMFilter oFilter = new WCMFilter("", "", "FieldOrder desc");
		// Each condition is prefixed with " AND ", so the first prefix is cut off. Example:
		// InOutline and InDetail give "InOutline=1 AND InDetail=1". With no flags the where part
		// stays empty and only the ordering applies.
		int index = " AND ".length();
		if (sbWhere.length() > index) {
			oFilter.setWhere(sbWhere.substring(index));
		}
		MetaViewFields oMetaviewfields = m_oMetaDataDefMgr.getViewFields(null,
				m_oCurrView, oFilter);
		// 输出查询字段
		if (bSearchField) {
			// Backward iteration keeps the indices valid while fields are removed.
			for (int i = oMetaviewfields.size() - 1; i >= 0; i--) {
				MetaViewField oMetaviewfield = (MetaViewField) oMetaviewfields
						.getAt(i);
				// 排除特定类型的字段，以及CLOB存储的类型1字段
				int indexType = oMetaviewfield.getType();
				int iDbType = oMetaviewfield.getDBType();
				if (indexType == 12
						|| indexType == 8
						|| indexType == 14
						|| (indexType == 1 && iDbType == Types.CLOB))
					oMetaviewfields.remove(oMetaviewfield, false);
			}
		}
		// 只保留include指定的字段
		String sIncludeNames = context.getAttribute("include");
		// Names are split on commas and compared case-insensitively by isContain, so
		// include="title,Body" keeps fields named Title and BODY. This branch returns, so exclude
		// never applies when include is set.
		if (!CMyString.isEmpty(sIncludeNames)) {
			String[] ssKeys = CMyString.split(sIncludeNames, ",");
			for (int i = oMetaviewfields.size() - 1; i >= 0; i--) {
				MetaViewField oField = (MetaViewField) oMetaviewfields.getAt(i);
				// Null entries are skipped and stay in the list.
				if (oField == null)
					continue;
				if (!isContain(ssKeys, oField.getName())) {
					oMetaviewfields.remove(oField, false);
				}
			}
			return oMetaviewfields;
		}
		String sExcludeNames = context.getAttribute("exclude");
		// 排除exclude指定的字段
		if (!CMyString.isEmpty(sExcludeNames)) {
			String[] ssKeys = CMyString.split(sExcludeNames, ",");
			for (int i = oMetaviewfields.size() - 1; i >= 0; i--) {
				MetaViewField oField = (MetaViewField) oMetaviewfields.getAt(i);
				if (oField == null)
					continue;
				if (isContain(ssKeys, oField.getName())) {
					oMetaviewfields.remove(oField, false);
				}
			}
		}
		return oMetaviewfields;
	}

	/**
	 * 判断数组中是否包含指定的字符串(忽略大小写)
	 * 
	 * @param strs2
	 * @param sKey
	 * @return
	 */
	private boolean isContain(String[] strs2, String sKey) {
		// A null or empty key list matches no name.
		if (strs2 == null || strs2.length == 0) {
			return false;
		} else {
			for (int i = 0; i < strs2.length; i++) {
				// Each key must be non-null; a null sKey matches nothing, since equalsIgnoreCase
				// returns false for null.
				if (strs2[i].equalsIgnoreCase(sKey)) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	protected boolean isValidate(PublishTagContext context) throws WCMException {
		// Resolving the view here means an unsupported host or missing view throws during
		// validation.
		makeCurrView(context);
		return true;
	}

	/**
	 * 确定当前发布的视图
	 * 
	 * @param context
	 * @throws WCMException
	 */
	private void makeCurrView(PublishTagContext context) throws WCMException {
		/**
		 * 获取当前发布视图
		 */
		if (null != m_oCurrView) {
			// Once a view is set, later calls on this instance reuse it.
			return;
		}
		IPublishElement poObj=context.getUpperHost();
		CMSObj oObj =poObj.getSubstance();
		// The upper field group is checked before ViewId, so ViewId has no effect inside a group.
		if(poObj instanceof PublishContentViewFieldGroupImpl){
			MetaViewFieldGroup oViewFieldGroup = (MetaViewFieldGroup)poObj.getSubstance();
			this.m_oCurrView=MetaView.findById(oViewFieldGroup.getMetaViewId());
			return;
		}
		// A positive ViewId must name an existing view, or an error is thrown.
		int iViewId = context.getAttribute("ViewId", 0);
		if (iViewId > 0) {
			this.m_oCurrView = MetaView.findById(iViewId);
			if (m_oCurrView == null) {
				throw new WCMException(I18NMessage.get(WCMTagParserViewFields.class,"WCMTagParserViewFields.label1","指定的视图不存在！Id=") + iViewId); //$NON-NLS-1$
			}
			return;
		}
		// A channel must have a view configured; otherwise an error names the channel.
		if (oObj instanceof Channel) {
			this.m_oCurrView = ((IMetaViewEmployerMgr) DreamFactory
					.createObjectById("IMetaViewEmployerMgr"))
					.getViewOfEmployer((Channel) oObj);
			if (this.m_oCurrView == null)
				throw new WCMException(
						CMyString
								.format(
										I18NMessage.get(WCMTagParserViewFields.class,"WCMTagParserViewFields.label4","当前发布栏目[{0}]上没有配置视图"),
										new Object[] { oObj }));
		} else if (oObj instanceof MetaView) {
			this.m_oCurrView = ((MetaView) oObj);
			return;
		} else {
			// Any other upper host is rejected, with its class name in the message.
			throw new WCMException(
					I18NMessage.get(WCMTagParserViewFields.class,"WCMTagParserViewFields.label2","置标使用场景不对，只能用在元数据视图上！当前对象是[")
							+ oObj.getClassName(true)
							+ I18NMessage.get(WCMTagParserViewFields.class,"WCMTagParserViewFields.label3","]的实例")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * 元数据定义管理句柄
	 */
	private IMetaDataDefMgr m_oMetaDataDefMgr = null;

	/**
	 * 当前视图
	 */
	private MetaView m_oCurrView = null;
}
