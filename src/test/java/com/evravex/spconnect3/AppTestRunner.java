package com.evravex.spconnect3;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with org.apache.http taken from httpclient 4.5 (the app's HTTP library) rather
 * than from the few older classes of that package that android-all holds, which break its
 * SSL socket factory.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Leaving the package unacquired lets the parent class loader supply it, so httpclient's
     * classes on the test classpath are used rather than android-all's; every test method gets
     * this configuration.
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                // Robolectric reuses a sandbox whose configuration is equal, and equality does not
                // look at the packages left out; naming one class of the package as well keeps
                // this sandbox apart from a plain RobolectricTestRunner's.
                .doNotAcquireClass("org.apache.http.client.HttpClient")
                .build();
    }
}
