/*
 * Queries channel documents for a site, one channel or several channels. Each query puts a status
 * clause from makeStatusWhere, a site or channel condition and, for one site or channel with a
 * resolved view, a DocKind condition into a WCMCHNLDOC filter, then merges the caller's filter.
 * Without a view the documents open through ViewDocuments; with one, DocId and DocChannel in the
 * select list are renamed and MetaViewDatas.openWCMObjsNew opens them. Overloads without a status
 * use 99999 (status above 0), and the recycle ones use -99999 (status below 0).
 */
package com.calbedor.components.metadata.center;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetaViewDataMgr implements IMetaViewDataMgr {
	private IMetaViewEmployerMgr m_oEmployerMgr = (IMetaViewEmployerMgr) DreamFactory
			.createObjectById("IMetaViewEmployerMgr");

	@Override
	public CMSBaseObjs queryDatas(BaseChannel _oSiteOrChannel,
			WCMFilter _filter, int... _pStatusIds) throws Exception {
		if (_oSiteOrChannel == null)
			throw new ParameterError("没有指定站点或者栏目");
		if (_pStatusIds == null || _pStatusIds.length <= 0)
			throw new ParameterError("没有指定状态！");
		MetaView view = m_oEmployerMgr.getViewOfEmployer(_oSiteOrChannel);
		String sDataTableName = findDataTableName(view);

		//打开文稿(注意哪些情况下走openViewDocumentsNew,哪些情况下走MetaViewDatas.openWCMObjsNew)
		WCMFilter oFilter = new WCMFilter("WCMCHNLDOC", "", "");
		StringBuffer sbWhere = makeStatusWhere(_pStatusIds); // 加上状态条件
		// makeStatusWhere always ends with the MODAL condition, so this check always holds and the
		// next condition is joined with and.
		if (sbWhere.length() > 0) {
			sbWhere.append(" and ");
		}

		sbWhere.append(_oSiteOrChannel.isSite() ? "WCMChnlDoc.SiteId=?"
				: " WCMChnlDoc.ChnlId=?");
		oFilter.addSearchValues(_oSiteOrChannel.getId());

		// The view ID is bound as the DocKind value; without a view no DocKind condition is added.
		if(null != view){
			//设置dockind 作为模板区分
			sbWhere.append(" and WCMChnlDoc.DocKind=? ");
			oFilter.addSearchValues(view.getId());
		}
		
		// The join is added only when the caller's where clause, upper-cased, mentions the data
		// table. For example, with no view, a where clause containing WCMDocument.DocTitle adds
		// WCMChnlDoc.DocId=WCMDocument.DocId.
		if (_filter.getWhere() != null
				&& _filter.getWhere().toUpperCase().indexOf(sDataTableName) >= 0) {
			sbWhere.append(view == null ? " and WCMChnlDoc.DocId=WCMDocument.DocId "
					: " and WCMChnlDoc.DocId=" + sDataTableName
							+ ".MetaDataId ");
		}

		oFilter.setWhere(sbWhere.toString());
		// The status, site or channel and DocKind conditions are set before the caller's filter is
		// merged in.
		oFilter.mergeWith(_filter);

		if (view == null) {
			return openViewDocumentsNew(_oSiteOrChannel,oFilter);
		} else {
			replaceFieldForMetaView(oFilter);
			return MetaViewDatas.openWCMObjsNew(view, oFilter);
		}
	}

	/**
	 * Needs at least one status. A single value picks a case: -99999 and 99999 test the sign,
	 * 88888 takes positive statuses other than 10 with timed publishing set, 0 adds no status
	 * test, and any other value is an exact match without timed publishing. Several values, for
	 * example {1, 10}, give WCMCHNLDOC.DOCSTATUS in(1,10) and WCMCHNLDOC.ISTIMINGPUBLISH = 0.
	 * Every result ends with WCMCHNLDOC.MODAL > 0.
	 */
	private StringBuffer makeStatusWhere(int... _pStatusIds) {
		StringBuffer sbWhere;
		if (_pStatusIds.length == 1) {
			switch (_pStatusIds[0]) {
			case -99999 :
				sbWhere = new StringBuffer("WCMCHNLDOC.DOCSTATUS<0");
				break;
			case 99999 :
				sbWhere = new StringBuffer("WCMCHNLDOC.DOCSTATUS>0");
				break;
			case 88888 :

				sbWhere = new StringBuffer("WCMCHNLDOC.DOCSTATUS>0 ");
				sbWhere.append(" and WCMCHNLDOC.DOCSTATUS <> ").append(
						10).append(
						" and WCMCHNLDOC.ISTIMINGPUBLISH = 1 ");
				break;
			case 0 :
				// An empty start; the model condition below then opens the clause without a
				// leading " and ".
				sbWhere = new StringBuffer("");
				break;
			default :
				sbWhere = new StringBuffer("WCMCHNLDOC.DOCSTATUS="
						+ _pStatusIds[0]);
				// 过滤定时操作的稿件
				sbWhere
						.append(" and WCMCHNLDOC.ISTIMINGPUBLISH = 0 ");
				break;
			}
		} else {
			sbWhere = new StringBuffer("WCMCHNLDOC.DOCSTATUS in(");
			for (int nStatusId : _pStatusIds) {
				sbWhere.append(nStatusId);
				sbWhere.append(',');
			}
			// Removes the comma after the last status.
			sbWhere.setLength(sbWhere.length() - 1);
			sbWhere.append(")").append(" and WCMCHNLDOC.ISTIMINGPUBLISH = 0 ");
		}
		//只返回模型数据
		if (sbWhere.length() > 0) {
			sbWhere.append(" and ");
		}
		sbWhere.append("WCMCHNLDOC.MODAL > 0 ");
		return sbWhere;
	}

	@Override
	public String findDataTableName(BaseChannel _oSiteOrChannel)
			throws Exception {
		MetaView view = m_oEmployerMgr.getViewOfEmployer(_oSiteOrChannel);

		return findDataTableName(view);
	}

	/**
	 * Falls back to WCMDOCUMENT when there is no view; upper-casing lets callers compare it with
	 * an upper-cased where clause.
	 */
	private String findDataTableName(MetaView _view) {
		String sDataTableName = "WCMDOCUMENT";

		if (_view != null) {
			sDataTableName = _view.getTrueTableName();
		}
		sDataTableName = sDataTableName.toUpperCase();

		return sDataTableName;
	}

	@Override
	public CMSBaseObjs queryDatas(BaseChannel _oSiteOrChannel,
			WCMFilter _filter) throws Exception {

		return queryDatas(_oSiteOrChannel, _filter, 99999);
	}

	@Override
	public CMSBaseObjs queryDatas(Channels _channels, WCMFilter _filter,
			int... _pStatusIds) throws Exception {
		if (_channels == null || _channels.isEmpty())
			return new ViewDocuments(null);

		// A single channel goes through the site-or-channel overload, which also adds the DocKind
		// condition that this multi-channel path leaves out.
		if (_channels.size() == 1) {
			return queryDatas((Channel) _channels.getAt(0), _filter, _pStatusIds);
		}
		MetaView view = m_oEmployerMgr.findOneAndSameViewOfEmployer(_channels);
		String sDataTableName = findDataTableName(view);

		WCMFilter oFilter = new WCMFilter("WCMCHNLDOC", "", "");
		// Appending " and ..." directly relies on the status clause, which always holds at least
		// the model condition.
		StringBuffer sbWhere = makeStatusWhere(_pStatusIds);
			
		sbWhere.append(" and WCMChnlDoc.ChnlId in(");
		int nSize = _channels.size();
		for (int i = 0; i < nSize; i++) {
			Channel channel = (Channel) _channels.getAt(i);
			if (channel == null)
				continue;
			// Null channels are skipped; each placeholder is paired with one bound channel ID.
			sbWhere.append("?,");
			oFilter.addSearchValues(channel.getId());
		}
		sbWhere.setLength(sbWhere.length() - 1);
		sbWhere.append(")");
		if (_filter.getWhere() != null
				&& _filter.getWhere().toUpperCase().indexOf(sDataTableName) >= 0) {
			sbWhere.append(view == null ? " and WCMChnlDoc.DocId=WCMDocument.DocId "
					: " and WCMChnlDoc.DocId=" + sDataTableName
							+ ".MetaDataId ");
		}
		oFilter.setWhere(sbWhere.toString());
		oFilter.mergeWith(_filter);

		if (view == null) {
			return openViewDocumentsNew(null, oFilter);
		} else {
			replaceFieldForMetaView(oFilter);
			return MetaViewDatas.openWCMObjsNew(view, oFilter);
		}
	}

	/**
	 * 对有专题表的情况下,修改过滤器中select字段.<br>
	 * 过程：将select字段中包含DocId替换为MetaDataId,包含DocChannel替换为ChannelId.<br>
	 * @param _oFilter
	 * @return void
	 */
	private void replaceFieldForMetaView(WCMFilter _oFilter) {
		// Case-insensitive whole-word rename, where a word boundary is any non-letter or the
		// string edge. "DocId,DocTitle" becomes "MetaDataId,DocTitle", "MyDocId" is left alone,
		// and DocChannel becomes ChannelId.
		if (!CMyString.isEmpty(_oFilter.getSelect())) {
			String sDocIdReg = "(?i)(^|[^a-zA-Z]+)(docid)([^a-zA-Z]+|$)";
			String sSelect = _oFilter.getSelect().replaceAll(sDocIdReg,
					"$1MetaDataId$3");

			String sDocChannelReg = "(?i)(^|[^a-zA-Z]+)(DocChannel)([^a-zA-Z]+|$)";
			sSelect = sSelect.replaceAll(sDocChannelReg, "$1ChannelId$3");
			_oFilter.setSelect(sSelect);
		}
	}

	@Override
	public CMSBaseObjs queryDatas(Channels _channels, WCMFilter _filter)
			throws Exception {
		return queryDatas(_channels, _filter, 99999);
	}

	private ViewDocuments openViewDocumentsNew(BaseChannel _host,
			WCMFilter _filter) throws WCMException {
		// A host is passed only for a single site or channel; the multi-channel query passes null.
		ViewDocuments oViewDocuments = _host == null ? new ViewDocuments(null) :
			new ViewDocuments(null, _host);
		oViewDocuments.setSelectFields(_filter.getExtSelect(), _filter
				.getSelect());
		// Paging from the filter applies only when it does not load all rows.
		if (!_filter.isLoadAll()) {
			oViewDocuments.setPageSize(_filter.getPageSize());
			oViewDocuments.setCurrPage(_filter.getCurrPage());
		}
		oViewDocuments.openViewDocuments(_filter);
		return oViewDocuments;
	}

	@Override
	public CMSBaseObjs queryDatasInRecyle(BaseChannel _oSiteOrChannel,
			WCMFilter _filter) throws Exception {
		return queryDatas(_oSiteOrChannel, _filter,
				-99999);
	}

	@Override
	public CMSBaseObjs queryDatasInRecyle(Channels _channels, WCMFilter _filter)
			throws Exception {
		return queryDatas(_channels, _filter, -99999);
	}

	/**
	 * Prints each test string, the group count 3, the span of each docid match and the replaced
	 * string. For example, "T,D,DocId" prints 4-9 and then "T,D,MyId".
	 */
	public static void main(String[] args) {
		//测试Docid字段的正则替换
		String sDocIdReg = "(?i)(^|[^a-zA-Z]+)(docid)([^a-zA-Z]+|$)";
		String[] pTestData = {
				"DocId,test,My",
				"T, DocId,Test",
				"T,D,DocId"
		};
		for (String sTestData : pTestData) {
			System.out.println(sTestData);
			Matcher matcher = Pattern.compile(sDocIdReg).matcher(sTestData);
			System.out.println(matcher.groupCount());
			while (matcher.find()) {
				System.out.println(matcher.start(2)+"-"+matcher.end(2));
			}
			System.out.println(sTestData.replaceAll(sDocIdReg,"$1"+"MyId"+"$3"));
		}	
	}
}
