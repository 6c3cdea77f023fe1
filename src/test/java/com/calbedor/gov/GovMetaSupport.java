package com.calbedor.gov;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.IMetaDataDefMgr;
import com.calbedor.components.metadata.definition.MetaDBField;
import com.calbedor.components.metadata.definition.MetaDBTable;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.gov.tools.MetaViewUtil;
import com.calbedor.infra.persistent.db.DBManager;

/**
 * Test support: a metadata view for the editor centre's documents, made with the code's own managers (a table
 * WCMMetaTable<name> of the default fields, its view, the view employed by the given channels).
 */
final class GovMetaSupport {
	private GovMetaSupport() {
	}

	static MetaView makeView(String _sTableName, int... _channelIds) throws Exception {
		return makeView(_sTableName, new String[0], _channelIds);
	}

	/** A view with the given text fields besides the title and the text. */
	static MetaView makeView(String _sTableName, String[] _extraFields, int... _channelIds) throws Exception {
		return makeView(_sTableName, java.sql.Types.VARCHAR, _extraFields, _channelIds);
	}

	/** A view whose text field (DocContent) has the given database type (VARCHAR of 1000, or CLOB as the documents' text). */
	static MetaView makeView(String _sTableName, int _nContentType, String[] _extraFields, int... _channelIds) throws Exception {
		User admin = User.findByName("admin");
		// The managers' calls run as admin. The context is cleared in finally, so a failure leaves
		// no user behind in this thread.
		ContextHelper.initContext(admin);
		try {
			IMetaDataDefMgr defMgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
			MetaDBTable table = MetaDBTable.createNewInstance();
			table.setName(_sTableName);
			table.setAnotherName(_sTableName);
			// save answers the stored table, and the fields below are attached to that one.
			table = defMgr.save(admin, table);
			// the title and the text of the documents, then the fields the editor centre adds to its views
			defMgr.save(admin, table, field("DocTitle", 12, 200));
			// Only a VARCHAR text gets a length (1000); a CLOB gets 0.
			defMgr.save(admin, table, field("DocContent", _nContentType, _nContentType == java.sql.Types.VARCHAR ? 1000 : 0));
			for (String sField : _extraFields)
				defMgr.save(admin, table, field(sField, 12, 200));
			// The view is made after all fields are saved, so it takes them all.
			MetaView view = defMgr.createViewFromDBTable(table);
			// The editor centre's default fields are added before the channels employ the view.
			MetaViewUtil.addDefaultFieldsResult(view);
			IMetaViewEmployerMgr employerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
			for (int nChannelId : _channelIds)
				employerMgr.setEmployer(admin, Channel.findById(nChannelId), view);
			return view;
		} finally {
			ContextHelper.clear();
		}
	}

	private static MetaDBField field(String _sName, int _nDBType, int _nLength) throws Exception {
		MetaDBField field = MetaDBField.createNewInstance();
		field.setName(_sName);
		field.setAnotherName(_sName);
		field.setDBType(_nDBType);
		field.setLength(_nLength);
		// Lengths over 200 give type 4, the rest type 3. For example, DocContent as VARCHAR 1000
		// gets 4, DocContent as CLOB (length 0) gets 3, and a 200-long field gets 3.
		field.setType(_nLength > 200 ? 4 : 3);
		return field;
	}

	/** Drops the views and tables of the given name and their definitions. */
	static void dropView(String _sTableName) throws Exception {
		DBManager db = DBManager.getDBManager();
		db.sqlExecuteUpdate("drop table if exists WCMMetaTable" + _sTableName);
		// The field infos and employers go before XWCMVIEWINFO, because their subqueries find the
		// view ids there. Once it is deleted they would match nothing.
		db.sqlExecuteUpdate("delete from XWCMVIEWFIELDINFO where VIEWID in (select VIEWINFOID from XWCMVIEWINFO where MAINTABLENAME='" + _sTableName + "')");
		db.sqlExecuteUpdate("delete from XWCMMETAVIEWEMPLOYER where VIEWID in (select VIEWINFOID from XWCMVIEWINFO where MAINTABLENAME='" + _sTableName + "')");
		db.sqlExecuteUpdate("delete from XWCMVIEWINFO where MAINTABLENAME='" + _sTableName + "'");
		// Field definitions are deleted before the table definition, in the reverse of the order
		// they were made in.
		db.sqlExecuteUpdate("delete from XWCMDBFIELDINFO where TABLENAME='" + _sTableName + "'");
		db.sqlExecuteUpdate("delete from XWCMTABLEINFO where TABLENAME='" + _sTableName + "'");
	}
}
