package unnamed;

/**
 * Base of the extensions (ExtensionStub); no caller uses a member of its own.
 */
public abstract class ExtensionBase {
}
