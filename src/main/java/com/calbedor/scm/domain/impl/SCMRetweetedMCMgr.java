/*
 * Finds one SCMRetweededMC record that matches both an SCM micro-content id and a platform
 * micro-content id. It builds a WCMFilter with two positional placeholders and binds the values in
 * that same order. It then loads the matches through SCMRetweededMCs.openWCMObjs under the
 * logged-in user and returns the first element, or null.
 */
package com.calbedor.scm.domain.impl;

import com.calbedor.cms.ContextHelper;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.scm.domain.ISCMRetweededMCMgr;
import com.calbedor.scm.persistent.SCMRetweededMC;
import com.calbedor.scm.persistent.SCMRetweededMCs;

public class SCMRetweetedMCMgr implements ISCMRetweededMCMgr {

    @Override
    public SCMRetweededMC findBySCMMCIdAndMCId(int _nSCMMCid, String _sMCId) throws Exception {
        /**
         * 初始化过滤器；
         */
        WCMFilter oFitler = new WCMFilter("", "SCMMCId = ? and MCID = ?", "");
        /**
         * 添加查询条件
         */
        oFitler.addSearchValues(_nSCMMCid);
        oFitler.addSearchValues(_sMCId);
        /**
         * 调用查询方法获取查询结果
         */
        SCMRetweededMCs oSCMRetweededMCs =
                SCMRetweededMCs.openWCMObjs(ContextHelper.getLoginUser(),
                        oFitler);
        /**
         * 判断是否获得查询结果，未得到返回空；得到返回第一条查询记录；
         */
        if (oSCMRetweededMCs == null || oSCMRetweededMCs.size() == 0) {

            return null;
        } else {
            // Only index 0 is returned, so any further matching rows are ignored.
            return (SCMRetweededMC) oSCMRetweededMCs.getAt(0);
        }
    }
}
