// Robolectric as the host of the library's SIP code: the JUnit runner for tests (and the launcher) that reach JAIN-SIP.
package stubs.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric never takes javax.* into its sandbox, so javax.sip.SipFactory loads JAIN-SIP's gov.nist stack outside
 * it, while the app's own references to gov.nist (SipStackExt, AccountManager, UserCredentials) would load a second
 * copy inside it, and the casts between the two fail. This runner leaves gov.nist outside too: one copy, as on a
 * device.
 */
public class HostTestRunner extends RobolectricTestRunner {

    public HostTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("gov.nist.")
                .build();
    }
}
