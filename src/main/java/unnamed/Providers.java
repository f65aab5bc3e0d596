/*
 * Holds five shared Scheduler instances that the static initializer creates once. Four come from
 * holder classes whose singletons are handed to ErrorHandler init methods through Callable
 * providers, and engine is TrampolineScheduler's instance without any wrapping. getModel and
 * getView pass their stored scheduler through ErrorHandler again on every call.
 */
package unnamed;

import java.util.concurrent.Callable;

public abstract class Providers {
	public static final Scheduler config;
	public static final Scheduler engine;
	public static final Scheduler model;
	public static final Scheduler settings;
	public static final Scheduler view;

	/**
	 * The result comes from ErrorHandler.onModel on each call, so it may differ from the stored
	 * model field.
	 */
	public static Scheduler getModel() {
		return ErrorHandler.onModel(model);
	}

	public static Scheduler getView() {
		return ErrorHandler.onView(view);
	}

	public abstract static class EngineHolder {
		public static final Scheduler instance;

		static {
			// The JVM runs this block the first time instance is read, so EngineProvider.call() is
			// what first creates the scheduler.
			EngineScheduler scheduler = new EngineScheduler();
			instance = scheduler;
		}
	}

	public static final class EngineProvider implements Callable<Scheduler> {
		@Override
		public Scheduler call() {
			return EngineHolder.instance;
		}
	}

	public abstract static class ModelHolder {
		public static final Scheduler instance;

		static {
			ModelScheduler scheduler = new ModelScheduler();
			instance = scheduler;
		}
	}

	public static final class ModelProvider implements Callable<Scheduler> {
		@Override
		public Scheduler call() {
			return ModelHolder.instance;
		}
	}

	public abstract static class ConfigHolder {
		public static final Scheduler instance;

		static {
			SingleScheduler scheduler = new SingleScheduler();
			instance = scheduler;
		}
	}

	public static final class ConfigProvider implements Callable<Scheduler> {
		@Override
		public Scheduler call() {
			return ConfigHolder.instance;
		}
	}

	public abstract static class ViewHolder {
		public static final Scheduler instance;

		static {
			ViewScheduler scheduler = new ViewScheduler();
			instance = scheduler;
		}
	}

	public static final class ViewProvider implements Callable<Scheduler> {
		@Override
		public Scheduler call() {
			return ViewHolder.instance;
		}
	}

	static {
		// Fields are set in order settings, model, view, engine, config; config is built from the
		// EngineProvider and settings from the ConfigProvider.
		ConfigProvider configProvider;
		configProvider = new ConfigProvider();
		settings = ErrorHandler.initSettings(configProvider);
		ModelProvider modelProvider;
		modelProvider = new ModelProvider();
		model = ErrorHandler.initModel(modelProvider);
		ViewProvider viewProvider;
		viewProvider = new ViewProvider();
		view = ErrorHandler.initView(viewProvider);
		engine = TrampolineScheduler.getInstance();
		EngineProvider engineProvider;
		engineProvider = new EngineProvider();
		config = ErrorHandler.initConfig(engineProvider);
	}
}
