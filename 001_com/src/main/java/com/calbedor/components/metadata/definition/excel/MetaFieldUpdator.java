/*
 * Changes the data type of existing metadata DB fields by rebuilding each one. A copy carrying the
 * new type is saved under a temporary name, and SQL copies the column's values into it. The view
 * fields that pointed at the old field are cloned to point at the copy. The old field is then
 * deleted, the copy is saved again under the old name, and the cloned view fields are saved. Every
 * save and delete goes through the manager obtained from DreamFactory, acting as the user given to
 * the constructor.
 */
package com.calbedor.components.metadata.definition.excel;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.definition.IMetaDataDefMgr;
import com.calbedor.components.metadata.definition.MetaDBField;
import com.calbedor.components.metadata.definition.MetaDBFields;
import com.calbedor.components.metadata.definition.MetaDataType;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.definition.MetaViewFields;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

import java.util.ArrayList;

public class MetaFieldUpdator
{
    private IMetaDataDefMgr m_oDataDefMgr = null;
    private User m_currUser = null;

    public MetaFieldUpdator(User _currUser)
    {
        m_oDataDefMgr = (IMetaDataDefMgr) DreamFactory.createObjectById("IMetaDataDefMgr");
        m_currUser = _currUser;
    }

    /**
     * Fields already of the target type are left alone, and so are fields whose name ends in "1".
     * Each remaining field is rebuilt in turn; an exception from any save, delete or SQL statement
     * stops the loop, leaving earlier fields already changed.
     */
    public void alterTypeOfDBFields(MetaDBFields _dbFields, MetaDataType _oNewDataType) throws Exception
    {
        for (int i = _dbFields.size() - 1; i >= 0; i--)
        {
            MetaDBField oSrcFieldInfo = (MetaDBField) _dbFields.getAt(i);
            if (oSrcFieldInfo.getType() != _oNewDataType.getDataType())
            {
                String sOldDBName = oSrcFieldInfo.getName();
                if (sOldDBName.endsWith("1"))
                {
                    continue;
                }

                MetaDBField oNewDBField = (MetaDBField) oSrcFieldInfo.cloneToNewObj();
                // For a field named Price the temporary field is PriceNew, which exists alongside
                // Price until the old field is deleted.
                String sNewDBFieldName = sOldDBName + "New";
                oNewDBField.setName(sNewDBFieldName);
                oNewDBField.setType(_oNewDataType.getDataType());
                oNewDBField.setDBType(_oNewDataType.getSqlDataType());
                oNewDBField.setLength(_oNewDataType.getMaxLength());
                m_oDataDefMgr.save(m_currUser, oNewDBField.getMetaDBTable(), oNewDBField);

                // Copies values only from rows whose old value is non-null and has a length above
                // zero; other rows are not touched by this statement.
                String sUpdateSQL = "update "
                                + MetaDataConstants.makeTrueTableName(oSrcFieldInfo
                                                .getTableName())
                                + " set "
                                + sNewDBFieldName
                                + "="
                                + oSrcFieldInfo.getName()
                                + " where length("
                                + sOldDBName
                                + ")>0 "
                                + " and "
                                + sOldDBName
                                + " is not null";
                DBManager.getDBManager().sqlExecuteUpdate(
                                sUpdateSQL);

                // The view fields are found by the old field's id and cloned here, before the
                // delete below, while that id still identifies them.
                WCMFilter filter = new WCMFilter("", "DBField=?", "");
                filter.addSearchValues(oSrcFieldInfo.getId());
                MetaViewFields oSrcViewFields = MetaViewFields.openWCMObjs(null, filter);
                ArrayList arNewViewFields = new ArrayList();
                for (int nViewFieldIndex = 0; nViewFieldIndex < oSrcViewFields.size(); nViewFieldIndex++)
                {
                    MetaViewField newViewField = (MetaViewField) oSrcViewFields.getAt(
                                    nViewFieldIndex).cloneToNewObj();
                    newViewField.setDBField(oNewDBField.getId());
                    newViewField.setType(_oNewDataType.getDataType());
                    newViewField.setDBType(_oNewDataType.getSqlDataType());
                    newViewField.setLength(_oNewDataType.getMaxLength());
                    arNewViewFields.add(newViewField);
                }

                m_oDataDefMgr.delete(m_currUser, oSrcFieldInfo);
                // The same object is saved a second time, now carrying the original name, so
                // callers keep using the old field name.
                oNewDBField.setName(sOldDBName);
                m_oDataDefMgr.save(m_currUser, oNewDBField.getMetaDBTable(), oNewDBField);

                for (int nViewFieldIndex = 0; nViewFieldIndex < arNewViewFields.size(); nViewFieldIndex++)
                {
                    MetaViewField newViewField = (MetaViewField) arNewViewFields.get(nViewFieldIndex);
                    // Each clone is saved into the view found through its own view id.
                    m_oDataDefMgr.save(m_currUser, MetaView.findById(newViewField.getViewId()), newViewField);
                }
            }
        }
    }

}
