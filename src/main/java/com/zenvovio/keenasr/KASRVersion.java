/*
 * Supplies a fixed version string, which the recognizer logs during initialization and returns
 * from its version method.
 */
package com.zenvovio.keenasr;

class KASRVersion {
    public static String getVersion() {
        return "1.0_RC5(fad0d8a250d5fc30469377ba08b6d660c975dfb8)";
    }
}
