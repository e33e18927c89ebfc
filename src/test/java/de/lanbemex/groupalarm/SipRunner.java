package de.lanbemex.groupalarm;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric leaves javax.sip to the JVM's class loader, which makes JAIN-SIP's stack there; its
 * gov.nist classes have to come from that loader too.
 */
public class SipRunner extends RobolectricTestRunner {

	public SipRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Keeps gov.nist out of Robolectric's instrumenting loader, so JAIN-SIP's stack, which the
		// JVM loader creates, sees the same gov.nist classes.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("gov.nist.").build();
	}
}
