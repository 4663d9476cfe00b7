/*
 * Assigns each kind of security violation an integer code; NotSet uses -97, apart from the
 * positive codes 1 to 9.
 */
package com.quavora.assessment.data;

public enum SecurityViolationType {
    NotSet(-97),
    Bluetooth(1),
    Wifi(2),
    DevOps(3),
    DataNetwork(4),
    Gps(5),
    MockLocation(6),
    TimeAndTimeZone(7),
    LocationPermission(8),
    CameraPermission(9);

    final int value;

    SecurityViolationType(int v) {
        value = v;
    }

    public int getValue() {
        return value;
    }
}
