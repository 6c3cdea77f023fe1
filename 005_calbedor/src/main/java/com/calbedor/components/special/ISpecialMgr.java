package com.calbedor.components.special;

public interface ISpecialMgr
{
}
