package unnamed;

import org.slf4j.ILoggerFactory;

public class LoggerFactory implements ILoggerFactory {

	@Override
	public Logger5 getLogger(String name) {
		// Every name yields the same shared NopLogger.INSTANCE.
		return NopLogger.INSTANCE;
	}

}
