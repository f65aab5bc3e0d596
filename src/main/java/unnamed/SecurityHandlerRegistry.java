/*
 * Registry mapping names and protection classes to PDF security handler classes, preloaded with
 * two handlers; getHandler builds a fresh handler through its no-argument constructor on each
 * call.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public final class SecurityHandlerRegistry {

    public static final SecurityHandlerRegistry INSTANCE = new SecurityHandlerRegistry();

    static {
        // Static initializers run in textual order, so INSTANCE is built before this provider is
        // added; the constructor only fills the maps.
        Security.addProvider(new BouncyCastleProvider());
    }

    public final Map handlersByName = new HashMap();
    public final Map handlersByClass = new HashMap();

    public SecurityHandlerRegistry() {
        register("Standard", StandardHandler.class, StandardProtection.class);
        register("Adobe.PubSec", PubSecHandler.class, PubSecProtection.class);
    }

    /**
     * Every reflective failure, including an exception thrown by the constructor itself, is
     * rethrown as an unchecked RuntimeException.
     */
    public static PdfSecurityHandler instantiate(Class klass, Class[] argClasses, Object[] args)
    {
        try {
            Constructor ctor = klass.getDeclaredConstructor(argClasses);
            // the created instance is handed out
            return Casts.cast(ctor.newInstance(args));
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
    
    public PdfSecurityHandler getHandler(String name)
    {
        Class klass = (Class)handlersByName.get(name);
        if (klass == null)
        {
            // An unknown name gives null rather than an exception.
            return null;
        }
        else
        {
            return instantiate(klass, new Class[0], new Object[0]);
        }
    }

    public void register(String name, Class cls, Class handlerClass) {
        // Duplicate names are rejected, but a repeated protection class replaces its earlier entry
        // in handlersByClass.
        if (handlersByName.containsKey(name)) {
            throw new IllegalStateException("The security handler name is already registered");
        }
        handlersByName.put(name, cls);
        handlersByClass.put(handlerClass, cls);        
    }
}
