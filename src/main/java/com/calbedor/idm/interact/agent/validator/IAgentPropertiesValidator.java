package com.calbedor.idm.interact.agent.validator;

/**
 * Checks the agent's settings before it starts.
 */
public interface IAgentPropertiesValidator {

	/** @return whether the settings allow the agent to start */
	boolean check();
}
