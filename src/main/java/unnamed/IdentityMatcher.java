/*
 * Matcher that adds only a factory and leaves matching to BaseMatcher.
 */
package unnamed;

public final class IdentityMatcher extends BaseMatcher
{
	@Override
	public boolean matches(Object actual)
	{
		return super.matches(actual);
	}

	public static IdentityMatcher create() {
		return new IdentityMatcher();
	}

}
