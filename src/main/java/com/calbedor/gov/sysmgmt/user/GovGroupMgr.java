/*
 * Manages groups and their membership rows in WCMGRPUSER: admin flags, adding and removing users,
 * moving, ordering and deleting groups. Batch methods loop over their input and collect one Report
 * per item, so one item's failure shows up as a report of type 5 while the loop carries on. The
 * admin methods mark success as type 3. A WCMException from any item stops the loop and the
 * collected reports are lost. findGroupUser returns an unsaved new instance when no row exists,
 * which is why callers test getId() rather than null.
 */
package com.calbedor.gov.sysmgmt.user;

import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.GroupUser;
import com.calbedor.cms.auth.persistent.GroupUsers;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.gov.common.GovCommonConstants;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.support.I18NMessageProperties;

import org.apache.log4j.Logger;

public class GovGroupMgr implements IGovGroupMgr {
    private static final Logger logger = Logger.getLogger(GovGroupMgr.class.getName());

    @Override
    public Reports saveGroupAdmin(Group group, Users admins, User loginUser) throws WCMException {
        Reports result = new Reports("设置管理员");
        for (int i = 0; i < admins.size(); i++) {
            User admin = (User) admins.getAt(i);
            Report report = new Report("");
            // Returns an unsaved new instance when there is no membership row. Such a user is
            // reported as a failure and nothing is saved.
            GroupUser groupUser = findGroupUser(group, admin);
            // A user who is already an administrator also falls to the else branch and is reported
            // as a failure.
            if (groupUser.getId() > 0 && groupUser.isAdministrator() == false) {
                groupUser.setIsAdministrator(GovCommonConstants.TrueOrFalse.TRUE.intValue);
                groupUser.save();
                report.setRportDetail(I18NMessageProperties.get("GovGroupServiceProvider.success.set.user.admin", admin.getName()));
                report.setType(3);
                report.setRportTitle("设置管理员成功！");
            } else {
                report.setRportDetail(I18NMessageProperties.get("GovGroupServiceProvider.fail.set.user.admin", admin.getName()));
                report.setType(5);
                report.setRportTitle("设置管理员失败！");
            }
            result.addReport(report);
        }
        return result;
    }

    @Override
    public Reports cancelGroupAdmin(Group group, Users admins, User loginUser) throws WCMException {
        Reports result = new Reports("取消管理员");
        for (int i = 0; i < admins.size(); i++) {
            User admin = (User) admins.getAt(i);
            Report report = new Report("取消管理员");
            GroupUser groupUser = findGroupUser(group, admin);
            // Unlike saveGroupAdmin, there is no getId() check. The decision rests only on the
            // administrator flag of the found or newly created row, and a user whose flag is not
            // set is reported as a failure.
            if (groupUser.isAdministrator() == true) {
                groupUser.setIsAdministrator(GovCommonConstants.TrueOrFalse.FALSE.intValue);
                groupUser.save();
                report.setRportDetail(I18NMessageProperties.get("GovGroupServiceProvider.success.cancel.user.admin", admin.getName()));
                report.setType(3);
                report.setRportTitle("取消管理员成功！");
            } else {
                report.setRportDetail(I18NMessageProperties.get("GovGroupServiceProvider.fail.cancel.user.admin", admin.getName()));
                report.setType(5);
                report.setRportTitle("取消管理员失败！");
            }
            result.addReport(report);
        }
        return result;
    }

    @Override
    public boolean hasUsers(Group group) throws WCMException {
        WCMFilter filter = new WCMFilter("WCMGRPUSER", "GROUPID = ?", "");
        filter.addSearchValues(group.getId());
        GroupUsers groupUsers = GroupUsers.openWCMObjs(null, filter);
        return groupUsers != null && groupUsers.size() > 0;
    }


    @Override
    public Reports addUsers(Group group, Users users, User loginUser) throws WCMException {
        Reports reports = new Reports("添加用户");
        for (int i = 0; i < users.size(); i++) {
            User user = (User) users.getAt(i);
            Report report = saveGroupUser(group, user, loginUser);
            reports.addReport(report);
        }
        return reports;
    }

    @Override
    public Reports removeUsers(Group group, Users users) throws WCMException {
        Reports reports = new Reports(String.format("移除组织[%s]下的用户", group.getName()));
        for (int i = 0; i < users.size(); i++) {
            User user = (User) users.getAt(i);
            Report report = deleteGroupUser(group, user);
            reports.addReport(report);
        }
        return reports;
    }

    /**
     * [方法介绍] 移动组织
     *
     * @param groups
     * @param targetParentGroup
     * @param loginUser
     * @throws WCMException
     */
    @Override
    public void moveGroups(Groups groups, Group targetParentGroup, User loginUser) throws WCMException {
        for (int i = 0; i < groups.size(); i++) {
            Group group = (Group) groups.getAt(i);
            moveGroup(group, targetParentGroup, loginUser);
        }
    }

    @Override
    public void moveGroup(Group group, Group targetParentGroup, User loginUser) throws WCMException {
        group.setParent(targetParentGroup == null ? 0 : targetParentGroup.getId());
        group.setGroupOrder(-1);
        group.update(loginUser);
    }

    @Override
    public void saveGroup(Group group, User loginUser) throws WCMException {
        Group lastChild = findLastChild(Group.findById(group.getParentId()));
        if (group.isAddMode()) {
            group.setGroupOrder(lastChild.getGroupOrder() + 1);
        }
        group.save(loginUser);
    }

    @Override
    public void setPosition(Group group, int targetGroupOrder) throws WCMException {
        group.setGroupOrder(targetGroupOrder);
        group.update();
    }

    @Override
    public Report saveGroupUser(Group group, User user, User loginUser) throws WCMException {
        Report report = new Report(String.format("添加用户[%s]到组织[%s]", user.getName(), group.getName()));
        GroupUser existingGroupUser = findGroupUser(group, user);
        if (existingGroupUser.getId() <= 0) {
            GroupUser groupUser = GroupUser.createNewInstance();
            groupUser.setGroupId(group.getId());
            groupUser.setUserId(user.getId());
            groupUser.setIsAdministrator(GovCommonConstants.TrueOrFalse.FALSE.intValue);
            groupUser.save(loginUser);
            report.setRelateObject(groupUser);
        } else {
            report.setType(5);
            report.setRportDetail("用户已存在");
            report.setRelateObject(existingGroupUser);
        }
        return report;
    }

    @Override
    public Reports removeGroups(Groups groups) throws WCMException {
        Reports reports = new Reports("删除组织");
        for (int i = 0; i < groups.size(); i++) {
            Group group = (Group) groups.getAt(i);
            Report report = removeGroup(group);
            reports.addReport(report);
        }
        return reports;
    }

    @Override
    public Report removeGroup(Group group) throws WCMException {
        Report report = new Report(String.format("删除组织[%s]", group.getName()));
        if (hasUsers(group)) {
            report.setType(5);
            report.setRportDetail("删除失败，组织下存在用户");
        } else {
            group.delete();
            deleteAllUsers(group);
        }
        return report;
    }

    private void deleteAllUsers(Group group) throws WCMException {
        WCMFilter filter = new WCMFilter("WCMGRPUSER", "GROUPID = ?", "");
        filter.addSearchValues(group.getId());
        GroupUsers groupUsers = GroupUsers.openWCMObjs(null, filter);
        for (int i = 0; i < groupUsers.size(); i++) {
            GroupUser groupUser = (GroupUser) groupUsers.getAt(i);
            groupUser.delete();
        }
    }

    @Override
    public Report deleteGroupUser(Group group, User user) throws WCMException {
        Report report = new Report(String.format("从组织[%s]移除用户[%s]", group.getName(), user.getName()));
        WCMFilter filter = new WCMFilter("WCMGRPUSER", "GROUPID = ? AND USERID = ?", "");
        filter.addSearchValues(group.getId());
        filter.addSearchValues(user.getId());
        GroupUsers groupUsers = GroupUsers.openWCMObjs(null, filter);
        if (groupUsers == null || groupUsers.isEmpty()) {
            report.setType(5);
            report.setRportDetail("用户不存在");
        } else {
            for (int i = 0; i < groupUsers.size(); i++) {
                groupUsers.getAt(i).delete();
            }
        }
        return report;
    }

    /**
     * Never returns null. It gives the first matching row, or an unsaved new instance whose id is
     * not positive.
     */
    private GroupUser findGroupUser(Group group, User admin) throws WCMException {
        WCMFilter filter = new WCMFilter("WCMGRPUSER", "GROUPID = ? AND USERID = ?", "");
        filter.addSearchValues(group.getId());
        filter.addSearchValues(admin.getId());
        GroupUsers groupUsers = GroupUsers.openWCMObjs(null, filter);
        return groupUsers == null || groupUsers.size() <= 0 ? GroupUser.createNewInstance() :(GroupUser) groupUsers.getAt(0);
    }

    /**
     * Fetches a single page of one row sorted by GROUPORDER descending, so the result is the child
     * with the highest order. A null parent or a parent with id 0 searches the root level 0. With
     * no children, a new unsaved group is returned.
     */
    private Group findLastChild(Group parentGroup) throws WCMException {
        WCMFilter filter = new WCMFilter("WCMGROUP", "PARENTID = ?", "GROUPORDER DESC");
        filter.addSearchValues(parentGroup==null || parentGroup.getId() == 0 ? 0 : parentGroup.getId());
        filter.setPageSize(1);
        filter.setCurrPage(1);
        Groups children = Groups.openWCMObjs(null, filter);
        return children == null || children.size() <= 0 ? Group.createNewInstance() :(Group) children.getAt(0);
    }

    /**
     * Returns the siblings under the parent whose order is at or after the given value, in
     * ascending order.
     */
    private Groups findGroupsToMoveBehind(int parentId, int groupOrder) throws WCMException {
        WCMFilter filter = new WCMFilter("WCMGROUP", "PARENTID = ? AND GROUPORDER >= ?", "GROUPORDER ASC");
        filter.addSearchValues(parentId);
        filter.addSearchValues(groupOrder);
        return Groups.openWCMObjs(null, filter);
    }

}
