package unnamed;

public class CharSequenceWrapper implements SequenceFinder {

    public final Finder delegate;

    public CharSequenceWrapper(Finder delegate){
        this.delegate = delegate;
    }

    public static SequenceFinder wrap(Finder finder){
        // A DelegatingFinder is returned as is and must already implement SequenceFinder. A null
        // finder gives null.
        if (finder instanceof DelegatingFinder) return (SequenceFinder)finder;
        return finder == null ? null : new CharSequenceWrapper(finder);
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public int findSequence(FinderState crypt, CharSequence sequence, int offset) {
        // The sequence is converted to a String on every call.
        return delegate.find(crypt, sequence.toString(), offset);
    }

    public Finder getDelegate(){
        return delegate;
    }
}
