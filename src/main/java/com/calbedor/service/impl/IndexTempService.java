/*
 * Saves temporary document templates for data import: the constructor gets an IndexTmpMgr from
 * DreamFactory, and save hands each IndexTemp straight to that manager's add method.
 */
package com.calbedor.service.impl;

import com.calbedor.DreamFactory;
import com.calbedor.index.domain.IndexTmpMgr;
import com.calbedor.index.persistent.IndexTemp;
import com.calbedor.infra.common.WCMException;
import com.calbedor.service.IIndexTempService;

/**
 * ClassName:IndexTempService <br/>
 * Function: 数据接入生成临时文档模板类. <br/>
 */
public class IndexTempService implements IIndexTempService {
    public IndexTmpMgr m_oIndexTempMgr = null;

    public IndexTempService() {
        m_oIndexTempMgr = (IndexTmpMgr) DreamFactory.createObjectById("IndexTmpMgr");
    }

    public void save(IndexTemp indexTmp) throws WCMException {
        m_oIndexTempMgr.add(indexTmp);
    }
}
