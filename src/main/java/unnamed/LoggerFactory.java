package unnamed;

import org.slf4j.ILoggerFactory;

public class LoggerFactory implements ILoggerFactory {

	@Override
	public org.slf4j.Logger getLogger(String name) {
		// Every name yields the same shared no-op logger.
		return org.slf4j.helpers.NOPLogger.NOP_LOGGER;
	}

}
