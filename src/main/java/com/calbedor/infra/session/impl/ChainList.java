/*
 * Keeps values in a circular doubly linked list built around one sentinel node, pole, which links
 * to itself when the list is empty. Each ChainNode records its owning list, so add ignores a node
 * already in any list and cut refuses a node of another list. add, cut, cutByValue and size lock
 * on the list, while the iterator walks the links without locking.
 */
package com.calbedor.infra.session.impl;

import java.util.Iterator;

/**
 * A simple linkable list
 */
class ChainList
{

    private String  name;

    private String  alias;

    private ChainNode pole;

    private int     size;

    public ChainList(String name)
    {
        this(name, null);
    }

    public ChainList(String name, String nick)
    {
        this.name = name;
        this.alias = nick;
        size = 0;
        // Self-linked sentinel: the head is pole.next and the tail is pole.prev, so neither end
        // needs a null check.
        pole = new ChainNode();
        pole.next = pole;
        pole.prev = pole;
    }

    public synchronized void add(ChainNode node)
    {
        if (node.list != null) return;
        // Appends just before the sentinel; with only A in the list, pole.prev is A, so the links
        // become A, node, pole.
        ChainNode tail = pole.prev;
        node.list = this;
        tail.next = node;
        node.prev = tail;
        node.next = pole;
        pole.prev = node;
        size++;
    }

    public synchronized boolean cut(ChainNode node)
    {
        if (size == 0) return false;
        if (node.list == null || node.list != this) return false;
        node.list = null;
        node.next.prev = node.prev;
        node.prev.next = node.next;
        // 清除死结，以利于GC 
        node.prev = null;
        node.next = null;
        size--;
        return true;
    }

    /**
     * Compares by identity, not equals, and cuts only the first match. The walk and the cut
     * both run under the lock.
     */
    public synchronized boolean cutByValue(Object value)
    {
        if (value == null) return false;

        ChainNode poleLocal = pole;
        for (ChainNode peek = poleLocal.next; peek != poleLocal; peek = peek.next)
        {
            if (peek.value == value) return cut(peek);
        }
        return false;
    }

    public String name()
    {
        return name;
    }

    public String alias()
    {
        return alias;
    }

    public synchronized int size()
    {
        return size;
    }

    public Iterator iterator()
    {
        return new Iterator()
        {

            // Starts on the sentinel, so the first next returns the head value; remove leaves the
            // list unchanged.
            ChainNode peek = pole;

            public boolean hasNext()
            {
                if (peek.next != pole) return true;
                return false;
            }

            public Object next()
            {
                peek = peek.next;
                return peek.value;
            }

            public void remove()
            {
                // nothing to do
            }
        };
    }
}
