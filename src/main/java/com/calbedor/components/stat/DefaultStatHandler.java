/*
 * Handles each statistics row by storing column 1 as the count under a key built from the row,
 * then recording column 2 as a major object. SQL errors are logged at debug level and rethrown as
 * WCMException.
 */
package com.calbedor.components.stat;

import com.calbedor.infra.common.WCMException;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DefaultStatHandler extends BaseStatHandler {

    private static Logger logger = Logger.getLogger(DefaultStatHandler.class);

    @Override
    public void visitStatItem(ResultSet rs, int nIndex) throws WCMException {
        try {
            int statCount = rs.getInt(1);
            // setValue replaces any earlier value for the same key; it does not add to it.
            setValue(nIndex, makeKey(rs), statCount);
            // 添加关键对象
            addMajorObject(rs.getString(2));
        } catch (SQLException e) {
            logger.debug("构造结果集时出现异常", e);
            throw new WCMException("构造结果集时出现异常", e);
        }
    }

}
