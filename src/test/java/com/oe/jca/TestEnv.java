/*
 * Prepares the shared services for tests. It fixes the English locale for both the JVM default and
 * JcaRes, and recreates an empty client.properties in the profile folder under the user's home. It
 * then registers a PropertyService over that file and conf/application.properties, plus a
 * VersionService, with ServiceUtil.
 */
package com.oe.jca;

import com.oe.common.services.IPropertyService;
import com.oe.common.services.PropertyService;
import com.oe.common.services.VersionService;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/** Sets up the services that App.init registers, on a fresh user profile under target/. */
public final class TestEnv {

    private TestEnv() {
    }

    public static IPropertyService init() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        JcaRes.init(Locale.ENGLISH);
        File conf = new File(System.getProperty("user.home"), ".outcomeengenuity/jca/conf");
        conf.mkdirs();
        File props = new File(conf, "client.properties");
        // Deleting and then recreating the file means each call starts with no stored properties,
        // so settings written by one test class do not carry into the next.
        Files.deleteIfExists(props.toPath());
        props.createNewFile();
        PropertyService prop = new PropertyService(props.getPath(), new File("conf/application.properties").getPath());
        ServiceUtil.put(IPropertyService.class, prop);
        ServiceUtil.put(VersionService.class, new VersionService());
        return prop;
    }
}
