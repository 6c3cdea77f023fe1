package com.calbedor.infra.update;

/**
 * One start-time upgrade step, run once by UpdateServer (configured by UpdateCommanderConfig).
 */
public interface IUpdateCommander {
	/**
	 * Declares no checked exception, so a step cannot report failure through its signature.
	 */
	public void doUpdate();
}
