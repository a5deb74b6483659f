// Host stand-in (Robolectric shadow of com.parse.Parse): Android creates MyApplication once per process, Robolectric once per test.
package stubs.parse;

import com.parse.Parse;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Lets each test's new Application initialize Parse again: the plugin registries the previous
 * test's Application filled are cleared first, as a process end would.
 */
@Implements(Parse.class)
public class ParseStandIn {

    @Implementation
    protected static void initialize(Parse.Configuration configuration) {
        if (ReflectionHelpers.<Boolean>callStaticMethod(Parse.class, "isInitialized")) {
            ReflectionHelpers.setStaticField(Parse.class, "eventuallyQueue", null);
            Object corePlugins = ReflectionHelpers.callStaticMethod(forName("com.parse.ParseCorePlugins"), "getInstance");
            ReflectionHelpers.callInstanceMethod(corePlugins, "reset");
            ReflectionHelpers.callStaticMethod(forName("com.parse.ParsePlugins"), "reset");
        }
        Shadow.directlyOn(Parse.class, "initialize", ClassParameter.from(Parse.Configuration.class, configuration));
    }

    private static Class<?> forName(String name) {
        try {
            return Class.forName(name, true, Parse.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
