/*
 * Loads properties configurations by path, caches them, and picks one as the program's constants
 * source. getConfig loads each path only once: successes go into configurationMap and failures
 * into badAddressMap, so neither is attempted again. getConstantsConfig tries the path from the
 * propPath system property, then the dev file, then the test file, then the default file, and
 * stops at the first one that loads. The static initializer runs this selection when the class is
 * first initialised. getConstantsValue reads single keys from the chosen configuration, which is
 * kept in the shared config field.
 */
package com.dalvidor.component.configuration;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConstantsPropertyUtil {

    private static Logger logger = LoggerFactory.getLogger(ConstantsPropertyUtil.class);
    /**
     * Loaded configurations keyed by the requested path; only the two synchronized methods read or
     * write this map.
     */
    private static Map<String, PropertiesConfiguration> configurationMap = new HashMap<String, PropertiesConfiguration>();
    /**
     * Paths that failed to load, used as a set: each key maps to itself.
     */
    private static Map<String, String> badAddressMap = new HashMap<String, String>();
    private static PropertiesConfiguration config = null;
    //读取配置文件
    private static String PROPERTIES_FILE = "constants.properties";
    //测试环境配置文件
    private static String TEST_PROPERTIES_FILE = "test-constants.properties";
    //本地环境配置文件
    private static String DEV_PROPERTIES_FILE = "dev-constants.properties";
    //配置文件路径通过jvm参数传递进来
    private static String PROPERTIES_KEY = "propPath";

    static {
        // If no candidate file loads, the RuntimeException thrown here makes class initialisation
        // fail.
        config = getConstantsConfig();
    }

    public static synchronized PropertiesConfiguration getConfig(String resourcePathInClasses) {
        PropertiesConfiguration cp = null;
        if (!configurationMap.containsKey(resourcePathInClasses)) {
            try {
                //从classpath路径加载
                cp = new PropertiesConfiguration(resourcePathInClasses);
            } catch (ConfigurationException e) {
                logger.error(e.getMessage(), e);
                // The fallback resolves the path against the classpath root's absolute location,
                // which is null when the classes come from an archive.
                try {
                    //从classpath根目录的绝对路径加载
                    URL root = ConstantsPropertyUtil.class.getClassLoader().getResource("");
                    if (root != null) {
                        cp = new PropertiesConfiguration(root.getPath() + resourcePathInClasses);
                    }
                } catch (ConfigurationException ex) {
                    ex.printStackTrace();
                    logger.error(ex.getMessage(), ex);
                }
            }
            if (cp != null) {
                configurationMap.put(resourcePathInClasses, cp);
            } else {
                badAddressMap.put(resourcePathInClasses, resourcePathInClasses);
            }
        }
        // Returns null when the path failed to load, either in this call or in an earlier one.
        return configurationMap.get(resourcePathInClasses);
    }

    public static synchronized PropertiesConfiguration getConstantsConfig() {
        String propPath = System.getProperty(PROPERTIES_KEY);
        // Skips a path that is unset, empty or already known to fail; HashMap accepts the null key
        // checked first.
        if (!badAddressMap.containsKey(propPath) && propPath != null && !"".equals(propPath)) {
            config = getConfig(propPath);
            if (config != null) {
                logger.info("loading  properties file success !!! filename:===" + propPath + "===");
            }
        }
        if (config == null && !badAddressMap.containsKey(DEV_PROPERTIES_FILE)) {
            config = getConfig(DEV_PROPERTIES_FILE);
            if (config != null) {
                logger.info("loading  properties file success !!! filename:===" + DEV_PROPERTIES_FILE + "===");
            }
        }
        if (config == null && !badAddressMap.containsKey(TEST_PROPERTIES_FILE)) {
            config = getConfig(TEST_PROPERTIES_FILE);
            if (config != null) {
                logger.info("loading  properties file success !!! filename:===" + TEST_PROPERTIES_FILE + "===");
            }
        }
        if (config == null && !badAddressMap.containsKey(PROPERTIES_FILE)) {
            config = getConfig(PROPERTIES_FILE);
            if (config != null) {
                logger.info("loading  properties file success !!! filename:===" + PROPERTIES_FILE + "===");
                System.out.println("loading  properties file success !!! filename:===" + PROPERTIES_FILE + "===");
            }
        }
        // Reached when every candidate tried has failed, in this call or in earlier ones.
        if (config == null) {
            throw new RuntimeException("properties file not found！");
        }
        return config;
    }

    public static String getConstantsValue(String definedKey) {
        // Reloads lazily if config is unset; getConstantsConfig throws when no file can be loaded.
        if (config == null) {
            config = getConstantsConfig();
        }
        System.out.println("config:" + config);
        return config.getString(definedKey);
    }

}
