/*
 * Marks BaseJob subclasses as Quartz stateful jobs and adds no members.
 */
package com.calbedor.infra.util.job;

import org.quartz.StatefulJob;

public abstract class BaseStatefulJob  extends BaseJob implements StatefulJob{
	
}
