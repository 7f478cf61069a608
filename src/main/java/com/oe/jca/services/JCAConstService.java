/*
 * Supplies fixed application constants to the common framework: document suffix, accepted document
 * versions, short name and per-user data folder.
 */
package com.oe.jca.services;

import com.oe.common.services.IConstService;
import com.oe.jca.App;
import com.oe.jca.JcaConst;

import java.io.File;

public class JCAConstService implements IConstService {

    @Override
    public String getDocSuffix() {
        return ".jcat";
    }

    @Override
    public int getDocVersionCurrent() {
        return JcaConst.DOC_VERSION_CURRENT;
    }

    @Override
    public int getDocVersionMin() {
        return 1;
    }

    @Override
    public int getDocVersionMax() {
        return 1;
    }

    @Override
    public String getAppShortName() {
        return "jca";
    }

    @Override
    public String getUserDataPath() {
        // Builds a folder under the user's home ending in jca or, in demo mode, jca_demo, so demo
        // data stays apart.
        return System.getProperty("user.home") + File.separator +
               ".outcomeengenuity" + File.separator +
               "jca" + (App.isDemoMode() ? "_demo" : "");
    }
}
