package unnamed;

abstract class sn3 {
	/**
	 * the initializer is checked before a SynchronizedLazy is built around it
	 */
	public static ContactHolder a(Callback3 initializer){
		ParamChecks.requireParam(initializer, "initializer");
		return new SynchronizedLazy(initializer, null, 2, null);
	}
}
