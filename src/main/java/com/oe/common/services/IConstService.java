/*
 * Supplies framework constants: document file suffix, current, minimum and maximum document
 * versions, the application's short name and its user data folder.
 */
package com.oe.common.services;

/**
 * Application constants the framework needs: document suffix and versions, short name and user data folder.
 */
public interface IConstService {

    String getDocSuffix();

    int getDocVersionCurrent();

    int getDocVersionMin();

    int getDocVersionMax();

    String getAppShortName();

    String getUserDataPath();
}
