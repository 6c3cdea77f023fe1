/*
 * Converts the storage type of a table's metadata fields by building a replacement field, copying
 * the data into it and repointing view fields at it. For each field whose type differs from the
 * requested one, a clone named with a "New" suffix is saved with the new type, filled by an SQL
 * update from the old column, and view fields that referenced the old field are cloned against it.
 * The old field is then deleted, the clone is renamed to the old name and saved again, and the
 * cloned view fields are saved last. All metadata writes go through the definition manager as the
 * user given to the constructor.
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
    private IMetaDataDefMgr m_oDataDefMgr = (IMetaDataDefMgr) DreamFactory
            .createObjectById("IMetaDataDefMgr");
    private User m_currUser = null;

    public MetaFieldUpdator(User u)
    {
        m_currUser = u;
    }

    /**
     * Walks the field list from the last index to the first. Names ending in "1" are left alone
     * even when their type differs.
     */
    public void alterTypeOfDBFields(MetaDBFields allDBFields, MetaDataType dataTypeOfDesired)
            throws Exception
    {
        for (int pos = allDBFields.size() - 1; pos >= 0; pos--)
        {
            MetaDBField dbFld = (MetaDBField) allDBFields.getAt(pos);
            if (dbFld.getType() == dataTypeOfDesired.getDataType())
                // 类型不需要改变
                continue;
            String dbFieldName = dbFld.getName();
            // 以1结尾的字段不做处理
            if (!dbFieldName.endsWith("1"))
            {
                // 添加新DBField，存储客户要修改的值
                MetaDBField newDBField = (MetaDBField) dbFld.cloneToNewObj();
                // Example: a field "Price" is first saved as "PriceNew" and later renamed back to
                // "Price".
                String fldNameForCopy = dbFieldName + "New";
                newDBField.setName(fldNameForCopy);
                newDBField.setType(dataTypeOfDesired.getDataType());
                newDBField.setDBType(dataTypeOfDesired.getSqlDataType());
                newDBField.setLength(dataTypeOfDesired.getMaxLength());
                // The update statement below writes into the column named fldNameForCopy, so it
                // runs only after this save.
                m_oDataDefMgr.save(m_currUser, newDBField.getMetaDBTable(), newDBField);
                // 复制数据： copy数据原表中的数据到新字段
                String sql = "update " + MetaDataConstants.makeTrueTableName(dbFld.getTableName())
                        + " set " + fldNameForCopy + "=" + dbFld.getName() + " where length("
                        + dbFieldName + ")>0  and " + dbFieldName + " is not null";
                // Only rows whose old value is non-null with a positive length are copied.
                DBManager.getDBManager().sqlExecuteUpdate(sql);
                // 修改MetaViewField记录，使其指向新的DBField
                WCMFilter filter = new WCMFilter("", "DBField=?", "");
                filter.addSearchValues(dbFld.getId());
                // View fields are matched by the old field's id, and this query runs before that
                // field is deleted.
                MetaViewFields viewFieldsOfOldDBField = MetaViewFields.openWCMObjs(null, filter);
                ArrayList fieldsUpdated = new ArrayList();
                for (int i = 0; i < viewFieldsOfOldDBField.size(); i++)
                {
                    MetaViewField viewField = (MetaViewField) viewFieldsOfOldDBField.getAt(i);

                    // The clones are only collected here; they are saved after the field has been
                    // renamed back.
                    MetaViewField newViewField = (MetaViewField) viewField.cloneToNewObj();
                    newViewField.setDBField(newDBField.getId());
                    newViewField.setType(dataTypeOfDesired.getDataType());
                    newViewField.setDBType(dataTypeOfDesired.getSqlDataType());
                    newViewField.setLength(dataTypeOfDesired.getMaxLength());
                    fieldsUpdated.add(newViewField);
                }
                // 将旧字段删除
                m_oDataDefMgr.delete(m_currUser, dbFld);
                // 修改新字段的名称为老字段的名称
                newDBField.setName(dbFieldName);
                // The second save carries the original name, so the replacement ends up with the
                // same name but the new type, SQL type and length.
                m_oDataDefMgr.save(m_currUser, newDBField.getMetaDBTable(), newDBField);
                for (int i = 0; i < fieldsUpdated.size(); i++)
                {
                    MetaViewField viewField = (MetaViewField) fieldsUpdated.get(i);
                    // Each clone is saved into the view found from its own view id.
                    m_oDataDefMgr.save(m_currUser, MetaView.findById(viewField.getViewId()),
                            viewField);
                }
            }
        }
    }
}
