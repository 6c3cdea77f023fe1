package com.calbedor.scm.domain;

public interface ISCMGroupMgr {
}
