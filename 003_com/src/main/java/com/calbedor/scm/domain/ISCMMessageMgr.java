package com.calbedor.scm.domain;

public interface ISCMMessageMgr {
}
