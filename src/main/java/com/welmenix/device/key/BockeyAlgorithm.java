/*
 * Key algorithm (RSA, SM2) and digest (SHA-1, SHA-256) choices; sign takes one of each.
 */
package com.welmenix.device.key;

public enum BockeyAlgorithm {
    BOCRSA,
    BOCSM2,
    BOCSHAH1,
    BOCSHA256
}
