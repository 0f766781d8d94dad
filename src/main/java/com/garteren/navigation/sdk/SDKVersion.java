/*
 * Immutable major and minor version pair whose private constructor lets only this class or native
 * code create instances.
 */
package com.garteren.navigation.sdk;

public class SDKVersion {
    private SDKVersion(int majorVersion, int minorVersion) {
        m_majorVersion = majorVersion;
        m_minorVersion = minorVersion;
    }

    public int getMajorVersion() {
        return m_majorVersion;
    }

    public int getMinorVersion() {
        return m_minorVersion;
    }

    private int m_majorVersion;
    private int m_minorVersion;
}
