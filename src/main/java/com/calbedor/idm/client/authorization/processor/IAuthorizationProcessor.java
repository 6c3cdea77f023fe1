package com.calbedor.idm.client.authorization.processor;

import com.calbedor.idm.client.actor.ActorException;

/**
 * Handles one command of the authorization service. The request data and the answer are XML:
 * request {@code <data><name>N</name><item>A</item>...</data>}, answer
 * {@code <result code="1|0"><name>N</name><item>A</item>...</result>}.
 */
public interface IAuthorizationProcessor {

	/**
	 * Invalid request data throws ActorException instead of returning a code 0 answer.
	 */
	String process(String data) throws ActorException;
}
