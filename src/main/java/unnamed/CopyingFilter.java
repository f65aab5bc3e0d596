/*
 * Wraps another Clipper and, when the delegate's isReady or isIterative answers true, hands it a
 * reused private copy of the input instead of the caller's matrix. accept and apply cast their
 * arguments to AbstractMatrix, so other ReshapeMatrix types fail with ClassCastException. Each
 * cached copy is overwritten on the next call, so a delegate that keeps a reference to it sees its
 * contents replaced.
 */
package unnamed;

public class CopyingFilter implements Clipper {
	public Clipper delegate;
	public AbstractMatrix cachedXi;
	public AbstractMatrix cachedXiCopy;

	public CopyingFilter(Clipper delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean accept(ReshapeMatrix xi) {
		return copyAndTest((AbstractMatrix)xi);
	}

	@Override
	public void apply(ReshapeMatrix xi, ReshapeMatrix yi) {
		copyAndApply((AbstractMatrix)xi, (AbstractMatrix)yi);
	}

	/**
	 * Reporting false here means a CopyingFilter wrapped in another one never receives copies.
	 */
	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public boolean isIterative() {
		return false;
	}

	public boolean copyAndTest(AbstractMatrix xi) {
		// hands the delegate a private copy of the input when it asks for one
		if (delegate.isReady()) {
			if (cachedXi == null) {
				cachedXi = (AbstractMatrix)xi.copy();
			} else {
				if (cachedXi.rows != xi.rows || cachedXi.columns != xi.columns) {
					cachedXi.reshape(xi.rows, xi.columns, false);
				}
				cachedXi.copyFrom(xi);
			}
			return delegate.accept(cachedXi);
		} else {
			return delegate.accept(xi);
		}
	}

	public void copyAndApply(AbstractMatrix xi, AbstractMatrix yi) {
		if (delegate.isIterative()) {
			if (cachedXiCopy == null) {
				cachedXiCopy = (AbstractMatrix)xi.copy();
			} else {
				if (cachedXiCopy.rows != xi.rows || cachedXiCopy.columns != xi.columns) {
					cachedXiCopy.reshape(xi.rows, xi.columns, false);
				}
				cachedXiCopy.copyFrom(xi);
			}
			xi = cachedXiCopy;
		}
		delegate.apply(xi, yi);
	}
}
