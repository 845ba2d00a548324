import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: the MIDlet is started once, without a window, and the test
 * class is loaded through the MIDlet's own class loader, so it sees the game's classes and state.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    private static final String[] JUNIT_CLASSES = {"org.junit.Test", "org.junit.Test$None", "org.junit.Assert",
        "org.junit.Before", "org.junit.FixMethodOrder", "org.junit.runners.MethodSorters",
        "org.junit.runner.RunWith", "MidletRunner"};
    private static ClassLoader loader;

    public MidletRunner(Class<?> testClass) throws InitializationError {
        super(load(testClass));
    }

    private static synchronized Class<?> load(Class<?> testClass) throws InitializationError {
        try {
            // A test that ends the MIDlet leaves MicroEmulator's launcher; the next class gets a new MIDlet.
            if (loader == null || MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != loader) {
                Headless.main(new String[] {"--appclasspath", "target/classes", "--appclasspath",
                    "target/test-classes", "--logCallLocation", "false", "BabesShuttleMidlet"});
                loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
                for (String name : JUNIT_CLASSES) {
                    ((MIDletClassLoader) loader).disableClassPreporcessing(name);
                }
            }
            return loader.loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
