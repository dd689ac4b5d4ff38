package com.dalvidor.component.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

public class ConstantsPropertyUtilTest {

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
        assertNull(ConstantsPropertyUtil.getConfig("no-such-constants.properties"));
    }
}
