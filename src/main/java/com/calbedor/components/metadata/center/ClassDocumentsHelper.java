/*
 * Finds view data classified under every given class. Each non-null ClassInfo is expanded to its
 * subtree, or to that subtree's leaves only, and becomes one EXISTS test against
 * XWCMClassInfoView; the tests are joined with "and". The result is merged with the caller's
 * filter, sorted by MetaDataId descending, and used to open a MetaViewDatas.
 */
package com.calbedor.components.metadata.center;

import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * ClassDocumentsHelper
 * 
 */
public class ClassDocumentsHelper {
		
 	public static MetaViewDatas queryMetaViewDatas(MetaView metaview,ClassInfos classinfos,boolean endnode,WCMFilter filter) throws WCMException {
				
		MetaViewDatas mvds = new MetaViewDatas(metaview);
		String truetable = metaview.getTrueTableName();
		
		int count = classinfos.size();
		StringBuffer cond = new StringBuffer(count*100);
		
		//构造查询
		for (int i = 0, size = classinfos.size(); i < size; i++) {
			ClassInfo ci = (ClassInfo)classinfos.getAt(i);
			if (ci==null){
				continue;
			}
			// When endnode is true, a class with children contributes only its leaf descendants,
			// so data tagged on the class itself does not match.
			ClassInfos tempinfos = makeAllChildren(ci,endnode);			
			//分类树没有值，直接返回空列表
			if (tempinfos.isEmpty()){
				// The result is returned empty and unopened, since one empty "and" term could
				// match nothing. Null entries add no term, so an empty list also ends unopened at
				// the length check below.
				return mvds;
			}
			cond.append("exists(");
			cond.append("select 1 from XWCMClassInfoView");
			cond.append(" where ");
			cond.append("XWCMClassInfoView.");cond.append("ViewId");cond.append("=");cond.append(metaview.getId());cond.append(" and ");
			cond.append("XWCMClassInfoView.ClassInfoId");cond.append(" in(");cond.append(tempinfos.getIdListAsString());cond.append(")");cond.append(" ");//实现多分类法号
			cond.append(" and  XWCMClassInfoView.MetaDataId");cond.append("=");cond.append(truetable+"."+MetaDataConstants.FIELDNAME_METADATA_ID);
			cond.append(")");
			cond.append(" and ");
		}
		if (cond.length()==0){
			//没有有效的分类
			return mvds;
		}
		
		// Drops the trailing " and " (5 characters). For example, "exists(...) and exists(...) and
		// " becomes "exists(...) and exists(...)".
		cond.setLength(cond.length()-5);//减去最后一个and
		WCMFilter tmpWFilter = new WCMFilter(truetable,cond.toString(),MetaDataConstants.FIELDNAME_METADATA_ID+" desc");
		tmpWFilter.mergeWith(filter);
		mvds.open(tmpWFilter);
		return mvds;
	}
	
	//获得分类及其所有子孙节点，endnode为true时只取叶子节点
	private static ClassInfos makeAllChildren(ClassInfo ci,boolean endnode) throws WCMException{		
		ClassInfos infos = new ClassInfos(null);
		if ( ci == null){
			return infos;
		}		
		makeAllChildren(ci,infos,endnode);
		return infos;
	}
	
	//递归实现
	private static void makeAllChildren(ClassInfo ci,ClassInfos infos,boolean endnode) throws WCMException{			
		// The walk is depth-first and post-order, so children are added before their parent. For
		// class A with leaf children B and C, endnode true gives B, C, and false gives B, C, A.
		ClassInfos children = ci.getChildren(true);
		int count = 0;
		for (int i = 0,size = children.size();i < size;i++){			
			ClassInfo aci = (ClassInfo) children.getAt(i);
			if (aci==null){
				continue;
			}
			count++;
			makeAllChildren(aci,infos,endnode);
		}
		if(endnode){
			if (count==0){
				infos.addElement(ci);
			}
		}else{
			infos.addElement(ci);
		}
	}
}
