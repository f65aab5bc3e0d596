package unnamed;

import kotlin.Function;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.markers.KMappedMarker;

public abstract class TypeIntrinsics
{
	public static Iterable asMutableIterable(final Object value) {
		// A KMappedMarker (read-only Kotlin collection) that is not also an ExtendedIo is rejected.
		// Everything else goes through a plain cast.
		if (value instanceof KMappedMarker && !(value instanceof ExtendedIo)) {
			throwCastFailure(value, "kotlin.collections.MutableIterable");
		}
		return castToIterable(value);
	}
	public static Object asFunction(final Object value, final int arity) {
		// null passes through. A non-null value must be a kotlin Function with exactly this arity.
		if (value != null && !isFunctionOfArity(value, arity)) {
			throwCastFailure(value, "kotlin.jvm.functions.Function" + arity);
		}
		return value;
	}
	public static Iterable castToIterable(final Object obj) {
		try {
			return (Iterable)obj;
		}
		catch (ClassCastException e) {
			throw throwClassCast(e);
		}
	}
	/**
	 * FunctionBase takes priority. The fixed interfaces give 0 to 3, and -1 means the arity is
	 * unknown.
	 */
	public static int getFunctionArity(final Object function) {
		if (function instanceof FunctionBase) {
			return ((FunctionBase)function).getArity();
		}
		if (function instanceof Function0) {
			return 0;
		}
		if (function instanceof Function1) {
			return 1;
		}
		if (function instanceof Function2) {
			return 2;
		}
		if (function instanceof TripleCallback) {
			return 3;
		}
		return -1;
	}
	public static boolean isFunctionOfArity(final Object function, final int arity) {
		return function instanceof Function && getFunctionArity(function) == arity;
	}
	public static Throwable sanitizeStackTrace(final Throwable throwable) {
		return stripStackTrace(throwable, TypeIntrinsics.class.getName());
	}
	/** Drops the frames up to and including the last one of the named class. */
	public static Throwable stripStackTrace(final Throwable throwable, final String className) {
		final StackTraceElement[] trace = throwable.getStackTrace();
		int last = -1;
		for (int i = 0; i < trace.length; i++) {
			if (className.equals(trace[i].getClassName())) last = i;
		}
		throwable.setStackTrace(java.util.Arrays.copyOfRange(trace, last + 1, trace.length));
		return throwable;
	}
	public static ClassCastException throwClassCast(final ClassCastException e) {
		// Always throws. The ClassCastException return type only lets callers write throw.
		throw (ClassCastException) sanitizeStackTrace(e);
	}
	public static void throwCastFailure(final Object value, final String name) {
		final StringBuilder sb = new StringBuilder();
		String s;
		// The message reads, for example, "null cannot be cast to kotlin.jvm.functions.Function2".
		if (value == null) {
			s = "null";
		}
		else {
			s = value.getClass().getName();
		}
		throwClassCastMessage(sb.append(s).append(" cannot be cast to ").append(name).toString());
	}
	public static void throwClassCastMessage(final String message) {
		throw throwClassCast(new ClassCastException(message));
	}
}
