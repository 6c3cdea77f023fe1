/*
 * Opens view data limited to metadata records linked to every given classification or its
 * descendants. For each classification, makeAllChildren walks its subtree and collects either all
 * nodes or only leaves. Those IDs form one exists subquery on XWCMClassInfoView, and the
 * subqueries are joined with " and ", so a record must match each classification. The caller's
 * extra filter is merged in and rows are ordered by MetaDataId descending; with nothing to match,
 * the MetaViewDatas is returned without being opened.
 */
package com.calbedor.components.metadata.center;

import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/************************************************************************
 * Doc:		文档与分类关联处理助手
 * 
 ***********************************************************************/
public class ClassDocumentsHelper {
	public static MetaViewDatas queryMetaViewDatas(MetaView _view,
			ClassInfos _classInfos, boolean _bOnlyLeaf, WCMFilter _extraFilter)
			throws WCMException {
		MetaViewDatas viewDatas = new MetaViewDatas(_view);
		String sTrueTableName = _view.getTrueTableName();
		int nClassInfoSize = _classInfos.size();
		StringBuffer sbClassInfoWhere = new StringBuffer(nClassInfoSize * 100);
		int nSize = _classInfos.size();
		for (int i = 0; i < nSize; i++) {
			ClassInfo classInfo = (ClassInfo) _classInfos.getAt(i);
			if (classInfo == null)
				continue;
			ClassInfos classInfos = makeAllChildren(classInfo, _bOnlyLeaf);
			// The conditions are joined with and, so a classification that yields no IDs would
			// match nothing; the result is returned unopened.
			if (classInfos.isEmpty())
				return viewDatas;
			sbClassInfoWhere
					.append("exists(select 1 from XWCMClassInfoView where ")
					.append("XWCMClassInfoView.ViewId=").append(_view.getId())
					.append(" and ").append("XWCMClassInfoView.ClassInfoId in(")
					.append(classInfos.getIdListAsString()).append(")")
					.append(" and  ").append("XWCMClassInfoView.MetaDataId=")
					.append(sTrueTableName).append(".MetaDataId").append(")");
			sbClassInfoWhere.append(" and ");
		}
		if (sbClassInfoWhere.length() == 0)
			return viewDatas;
		// 去掉末尾的" and "
		sbClassInfoWhere.setLength(sbClassInfoWhere.length() - 5);
		WCMFilter filter = new WCMFilter(sTrueTableName, sbClassInfoWhere
				.toString(), "MetaDataId desc");
		filter.mergeWith(_extraFilter);
		viewDatas.open(filter);
		return viewDatas;
	}
	private static ClassInfos makeAllChildren(ClassInfo _firstClassInfo,
			boolean _bOnlyLeaf) throws WCMException {
		ClassInfos recordClassInfos = new ClassInfos(null);
		if (_firstClassInfo == null)
			return recordClassInfos;
		makeAllChildren(_firstClassInfo, recordClassInfos, _bOnlyLeaf);
		return recordClassInfos;
	}

	/**
	 * Post-order walk: children are recorded before their parent. Example: A has children B and C,
	 * and C has child D; leaf-only collects B, D, otherwise B, D, C, A.
	 */
	private static void makeAllChildren(ClassInfo _parentClassInfo,
			ClassInfos _recordClassInfos, boolean _bOnlyLeaf)
			throws WCMException {
		ClassInfos children = _parentClassInfo.getChildren(true);
		int nSize = children.size();
		int nChildSize = 0;
		for (int nIndex = 0; nIndex < nSize; nIndex++) {
			ClassInfo child = (ClassInfo) children.getAt(nIndex);
			if (child == null)
				continue;
			nChildSize++;
			makeAllChildren(child, _recordClassInfos, _bOnlyLeaf);
		}
		// Null children are not counted, so a node whose only children are null counts as a leaf.
		if (_bOnlyLeaf) {
			if (nChildSize == 0)
				_recordClassInfos.addElement(_parentClassInfo);
		} else
			_recordClassInfos.addElement(_parentClassInfo);
	}
}
