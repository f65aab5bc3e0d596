/*
 * Finds the Java module name of a continuation's class by reflection. Method handles for
 * Class.getModule, Module.getDescriptor and ModuleDescriptor.name are resolved once and kept in
 * the static cachedInfo. If any lookup fails, the shared emptyInfo marker is cached instead, and
 * every later call returns null. getModuleName calls the three methods in turn and returns null as
 * soon as a step gives null or the name is not a String.
 */
package unnamed;

import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

public final class ModuleNameResolver
{
	public static final ModuleNameResolver shared;
	public static final ModuleNameResolver.ModuleInfo emptyInfo;
	public static ModuleNameResolver.ModuleInfo cachedInfo;

	/**
	 * Module and ModuleDescriptor are loaded through the continuation's class loader. On runtimes
	 * without them, the lookup throws and emptyInfo is stored.
	 */
	public final ModuleNameResolver.ModuleInfo loadModuleInfo(BaseContinuationImpl continuation) {
		try {
			Method getModuleMethod = Class.class.getDeclaredMethod("getModule", new Class[0]);
			Method getDescriptorMethod = continuation.getClass().getClassLoader().loadClass("java.lang.Module")
					.getDeclaredMethod("getDescriptor", new Class[0]);
			Method getNameMethod = continuation.getClass().getClassLoader().loadClass("java.lang.module.ModuleDescriptor")
					.getDeclaredMethod("name", new Class[0]);
			cachedInfo = new ModuleNameResolver.ModuleInfo(getModuleMethod, getDescriptorMethod, getNameMethod);
		} catch (Exception e) {
			cachedInfo = emptyInfo;
		}

		return cachedInfo;
	}

	public final String getModuleName(BaseContinuationImpl continuation) {
		try {
			Intrinsics.checkNotNullParameter(continuation, "continuation");
			// The first call fills the cache; later calls reuse it for any continuation.
			ModuleNameResolver.ModuleInfo moduleInfo = cachedInfo;
			if (moduleInfo == null) {
				moduleInfo = this.loadModuleInfo(continuation);
			}

			// Identity check against the marker, so a failed lookup is never retried.
			if (moduleInfo == emptyInfo) {
				return null;
			} else {
				Object module = null;
				Method getModuleMethod = moduleInfo.getModuleMethod;
				if (getModuleMethod != null) {
					// getModule is invoked on the continuation's Class object, its receiver.
					module = getModuleMethod.invoke(continuation.getClass(), new Object[0]);
				}

				if (module == null) {
					return null;
				} else {
					Object descriptor = null;
					Method getDescriptorMethod = moduleInfo.getDescriptorMethod;
					if (getDescriptorMethod != null) {
						descriptor = getDescriptorMethod.invoke(module, new Object[0]);
					}

					if (descriptor == null) {
						return null;
					} else {
						Object name = null;
						Method getNameMethod = moduleInfo.getNameMethod;
						if (getNameMethod != null) {
							name = getNameMethod.invoke(descriptor, new Object[0]);
						}

						return name instanceof String ? (String) name : null;
					}
				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows reflection exceptions unchanged without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static final class ModuleInfo {
		public final Method getModuleMethod;
		public final Method getDescriptorMethod;
		public final Method getNameMethod;

		public ModuleInfo(Method getModuleMethod, Method getDescriptorMethod, Method getNameMethod) {
			this.getModuleMethod = getModuleMethod;
			this.getDescriptorMethod = getDescriptorMethod;
			this.getNameMethod = getNameMethod;
		}
	}
	static {
		shared = new ModuleNameResolver();
		// All-null handles, compared only by identity as the failed-lookup marker.
		emptyInfo = new ModuleInfo((Method) null, (Method) null, (Method) null);
	}


}
