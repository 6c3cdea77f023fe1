package com.calbedor.components.common.publish.domain.taskdispatch;

public interface ILaborResourceMgr
{
}
