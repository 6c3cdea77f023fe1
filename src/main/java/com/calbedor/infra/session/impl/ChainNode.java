/*
 * Node for ChainList: holds a value, its two neighbours, and the owning list, which ChainList sets
 * on add and clears on cut.
 */
package com.calbedor.infra.session.impl;

class ChainNode
{

    /**
     * 所在链表
     */
    ChainList list = null;

    /**
     * 下一个结点
     */
    ChainNode next = null;

    /**
     * 上一个结点
     */
    ChainNode prev = null;

    /**
     * 被存储对象
     */
    Object    value;

    public ChainNode()
    {
        this(null);
    }

    public ChainNode(Object obj)
    {
        value = obj;
    }

    public ChainList getList()
    {
        return list;
    }

    public Object getValue()
    {
        return value;
    }
}
