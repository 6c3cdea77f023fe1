package com.calbedor.scm.publish.domain;

public interface ISCMMCPublishTaskMgr {
}
