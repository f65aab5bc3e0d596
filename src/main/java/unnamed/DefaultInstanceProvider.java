package unnamed;

/**
 * The provider InstanceProvider.getInstance() creates when none was assigned; it adds nothing to
 * the base class.
 */
public final class DefaultInstanceProvider extends InstanceProvider {
}
