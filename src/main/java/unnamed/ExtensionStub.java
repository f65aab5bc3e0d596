/*
 * Concrete ExtensionBase with an empty constructor and no members of its own.
 */
package unnamed;

public class ExtensionStub extends ExtensionBase {
        public ExtensionStub() {
        }
}
