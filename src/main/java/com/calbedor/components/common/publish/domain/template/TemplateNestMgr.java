/*
 * Maintains WCMTEMPLATENEST, which links a parent template (TEMPLATEID) to each template it nests
 * (NESTEDTEMPLATEID). Pairs are added one at a time, with a lookup first so each pair is stored
 * once. Rows are removed in bulk per parent and read back in either direction as Templates
 * collections opened through a WCMFilter under the logged-in user. Each JDBC method takes its own
 * pooled connection from DBManager and returns it in finally, so calls share no connection.
 * Database failures are wrapped in WCMException code 1100, and a null template argument gives code
 * 10.
 */
package com.calbedor.components.common.publish.domain.template;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.common.publish.persistent.template.Templates;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class TemplateNestMgr {
    private static final Logger logger = Logger.getLogger(TemplateNestMgr.class.getName());

    /**
     * Resolves the nested template by name within the folder through TemplateCacheMgr, then
     * delegates to the id-based overload. An unknown name throws code 10 before anything is
     * inserted.
     */
    public boolean addNestRecord(int templateId,IPublishFolder folder,String strNestedTemplateName) throws WCMException{
        //根据nestedTemplateName和folder获取nestedTemplate
        TemplateCacheMgr tMgr =(TemplateCacheMgr) DreamFactory.createObjectById("TemplateCacheMgr");
        Template nestedTemplate = tMgr.lookupByName(folder, strNestedTemplateName);
        if(nestedTemplate == null){
            throw new WCMException(10,"Template ["
                    +strNestedTemplateName+"] is not found!");
        }
        return addNestRecord(templateId ,nestedTemplate.getId());
    }

    public boolean addNestRecord(int templateId, int nestedTemplateId) throws WCMException {
        //同一记录只需插入一次
        if (isExistsNestRecord(templateId, nestedTemplateId)) {
            return true;
        }
        Connection conn = null;
        PreparedStatement ps = null;
        DBManager dbManager = DBManager.getDBManager();
        try {
            String sql = "INSERT INTO WCMTEMPLATENEST(TEMPLATEID, NESTEDTEMPLATEID) values(?, ?)";
            conn = dbManager.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, templateId);
            ps.setInt(2, nestedTemplateId);
            // Returns true only when the driver reports at least one inserted row.
            return ps.executeUpdate() > 0;
        } catch (Exception e) {
            throw new WCMException(1100,
                    "Failed to add template nest record!", e);
        } finally {
            // The statement is closed before the connection goes back to the pool. A close failure
            // is only logged, so it cannot replace the insert's result or its exception.
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                    TemplateNestMgr.logger.error("Failed to close prepared statement", e);
                }
            }
            if (conn != null) {
                dbManager.freeConnection(conn);
            }
        }
    }

    /**
     * Any row returned by the query means the pair is already linked.
     */
    private boolean isExistsNestRecord(int templateId, int nestedTemplateId) throws WCMException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet res = null;
        DBManager dbManager = DBManager.getDBManager();
        try {
            String sql = "select NESTEDTEMPLATEID from WCMTEMPLATENEST where TEMPLATEID=? and NESTEDTEMPLATEID=?";
            conn = dbManager.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, templateId);
            ps.setInt(2, nestedTemplateId);
            res = ps.executeQuery();
            return res.next();
        } catch (Exception e) {
            throw new WCMException(1100, "Failed to add template nest record!", e);
        } finally {
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) {
                    TemplateNestMgr.logger.error("Failed to close resultSet", e);
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                    TemplateNestMgr.logger.error("Failed to close prepared statement", e);
                }
            }
            if (conn != null) {
                dbManager.freeConnection(conn);
            }
        }
    }

    /**
     * Deletes every row where the template is the parent and returns the number deleted, 0 if it
     * nested nothing. Rows where it is the nested child are left in place.
     */
    public int clearNestRecordsOf(Template template) throws WCMException {
        if (template == null) {
            throw new WCMException(10, "Valid template required!");
        }

        Connection conn = null;
        PreparedStatement ps = null;
        DBManager dbManager = DBManager.getDBManager();
        try {
            String sql = "DELETE FROM WCMTEMPLATENEST WHERE TEMPLATEID=?";
            conn = dbManager.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setInt(1, template.getId());
            return ps.executeUpdate();
        } catch (Exception e) {
            throw new WCMException(1100, "Failed to clear template nest record!", e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                    TemplateNestMgr.logger.error("Failed to close prepared statement", e);
                }
            }
            if (conn != null) {
                dbManager.freeConnection(conn);
            }
        }
    }

    /**
     * 获取某一模板所嵌套的所有子模板
     *
     * @param aTemplate 父模板
     * @return 子模板
     */
    public Templates getNestedTemplates(Template aTemplate) throws WCMException {
        if (aTemplate == null) {
            throw new WCMException(10, "Valid template required!");
        }
        @SuppressWarnings("unused") Connection conn = null;
        try {
            // Queries the nest table directly and returns the child ids under the column name
            // TEMPID. The single placeholder is bound to the parent's id.
            WCMFilter filter = new WCMFilter("WCMTEMPLATENEST",
                    "TEMPLATEID=?", "", "NESTEDTEMPLATEID AS TEMPID");
            filter.addSearchValues(0, aTemplate.getId());

            Templates templates = new Templates(ContextHelper.getLoginUser());
            templates.open(filter);

            return templates;
        } catch (Exception e) {
            throw new WCMException(1100, "Failed to lookup the nested template!", e);
        }
    }

    /**
     * 获取某一模板被哪些模板嵌套
     *
     * @param aTemplate 被记录的子模板
     * @return 记录aTemplate为嵌套模板的父模板列表
     */
    public Templates getTemplatesNested(Template aTemplate) throws WCMException {

        if (aTemplate == null) {
            throw new WCMException(10, "Valid template required!");
        }
        @SuppressWarnings("unused") Connection conn = null;
        try {
            // Mirror of getNestedTemplates: it filters on NESTEDTEMPLATEID and returns TEMPLATEID
            // as TEMPID, giving the parents. The rename listener uses this to find the templates
            // that embed a renamed one.
            WCMFilter filter = new WCMFilter("WCMTEMPLATENEST",
                    "NESTEDTEMPLATEID=?", "", "TEMPLATEID AS TEMPID");
            filter.addSearchValues(0, aTemplate.getId());

            Templates templates = new Templates(ContextHelper.getLoginUser());
            templates.open(filter);

            return templates;
        } catch (Exception e) {
            throw new WCMException(1100,
                    "Failed to lookup the template nested!", e);
        }
    }
}
