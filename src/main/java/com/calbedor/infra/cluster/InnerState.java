package com.calbedor.infra.cluster;

/**
 * 类型安全的状态常量的基类（ACK、Lock、Member、ClusterContext、ClusterTransporter的State）。
 * 每个状态只有一个实例，所以可以用==比较。
 */
public abstract class InnerState
{
    /**
     * 状态的整数编码，对应各State类的valueOf(int)
     */
    private final int id;

    private final String name;

    /**
     * Protected, so only subclasses make the single instances that == relies on.
     */
    protected InnerState(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
