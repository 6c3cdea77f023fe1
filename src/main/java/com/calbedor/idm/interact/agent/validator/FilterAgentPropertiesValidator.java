package com.calbedor.idm.interact.agent.validator;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.PropertyUtil;
import com.calbedor.idm.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Checks /trsids-agent.properties for what the filter's agent needs: agent.name,
 * idm.server.host, a port in 1025..65535, and a loadable coAppActor.className.
 */
public class FilterAgentPropertiesValidator implements IAgentPropertiesValidator {
	private static final Logger LOG = Logger.getLogger(FilterAgentPropertiesValidator.class);

	/**
	 * Problems found by the latest check, cleared at its start so a repeated check does not report
	 * old ones.
	 */
	private List errors = new ArrayList();

	public boolean check() {
		errors.clear();
		Properties props;
		try {
			// A load failure ends the check at once, since no key can be read without the
			// properties.
			props = PropertyUtil.assertAndLoadFromResource(FilterAgentPropertiesValidator.class, "/trsids-agent.properties");
		} catch (IdMException e) {
			errors.add(e.getMessage());
			LOG.error("agent properties invalid: " + errors);
			return false;
		}
		if (StringHelper.isEmpty(props.getProperty("agent.name"))) {
			errors.add("agent.name is empty");
		}
		if (StringHelper.isEmpty(props.getProperty("idm.server.host"))) {
			errors.add("idm.server.host is empty");
		}
		// A missing idm.server.port falls back to 2005, which passes the range test below.
		int port = PropertyUtil.getPropertyAsInt(props, "idm.server.port", 2005);
		if (port <= 1024 || port > 65535) {
			errors.add("idm.server.port is not in 1025..65535: " + port);
		}
		String actorClass = PropertyUtil.getTrimString(props, "coAppActor.className", null);
		if (actorClass == null) {
			errors.add("coAppActor.className is empty");
		} else {
			try {
				// Class.forName also runs the class's static initializer. Catching Throwable turns
				// linkage and initializer errors into a reported problem instead of a crash.
				Class.forName(actorClass);
			} catch (Throwable t) {
				errors.add("coAppActor.className can not be loaded: " + actorClass);
			}
		}
		// Every problem is collected before logging, so one log line lists them all.
		if (!errors.isEmpty()) {
			LOG.error("agent properties invalid: " + errors);
		}
		return errors.isEmpty();
	}
}
