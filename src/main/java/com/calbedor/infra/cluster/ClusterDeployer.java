/*
 * Marks a cluster message listener as a deployer, adding no methods.
 */
package com.calbedor.infra.cluster;

public interface ClusterDeployer extends ClusterMessageListener
{
}
