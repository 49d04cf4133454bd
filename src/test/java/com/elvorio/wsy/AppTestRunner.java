package com.elvorio.wsy;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The project's Robolectric runner. It leaves package backend (the backend stand-in in
 * stubs/server) to the test class loader, so every sandbox shares the one backend of this JVM.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Every test's sandbox leaves package backend to the test class loader. Static backend state,
     * such as Backend.start's instance, is then shared across sandboxes and test classes.
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The class named too: sandboxes are shared between configurations that equal each other,
        // and a package left out does not count, so a default runner's sandbox would own backend.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend.")
                .doNotAcquireClass("backend.Backend")
                .build();
    }
}
