/*
 * Checks how ConstantsPropertyUtil finds its properties. A file named by the propPath system
 * property takes precedence, and a missing one falls back to the test file whose project.name is
 * test_. Loading also works through a class loader built over the classpath entries.
 */
package com.dalvidor.component.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ConstantsPropertyUtilTest {

    /**
     * propPath is a JVM-wide system property, so it is cleared after each test to keep the others
     * on the default lookup.
     */
    @After
    public void clearPropPath() {
        System.clearProperty("propPath");
    }

    @Test
    public void propPathFileWinsOverClasspathFiles() {
        System.setProperty("propPath", "prop-path.properties");
        assertEquals("fromPropPath", ConstantsPropertyUtil.getConstantsConfig().getString("project.name"));
        assertEquals("fromPropPath", ConstantsPropertyUtil.getConstantsValue("project.name"));
    }

    @Test
    public void missingFileFallsThroughToTestFile() {
        System.setProperty("propPath", "no-such-constants.properties");
        assertEquals("test_", ConstantsPropertyUtil.getConstantsConfig().getString("project.name"));
        // getConfig returns null for a file that cannot be found rather than throwing.
        assertNull(ConstantsPropertyUtil.getConfig("no-such-constants.properties"));
    }

    @Test
    public void loadsFromAPackagedArchiveWithNoClasspathRootDirectory() throws Exception {
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // Like a class loader over jar files only, where the classpath root resource is null.
        ClassLoader archiveLoader = new URLClassLoader(urls.toArray(new URL[0]), null) {
            @Override
            public URL getResource(String name) {
                return name.isEmpty() ? null : super.getResource(name);
            }
        };
        Class<?> util = Class.forName(ConstantsPropertyUtil.class.getName(), true, archiveLoader);
        // Called by reflection because the class from archiveLoader is a different type from the
        // one this test imports.
        assertEquals("test_", util.getMethod("getConstantsValue", String.class).invoke(null, "project.name"));
    }
}
