/*
 * Lists the three alarm kinds with the string each is stored under in preferences, and maps a
 * stored string back to its constant, returning null for any unknown string.
 */
package com.calvetec.devichand.batterypreferences.battery;

import java.util.HashMap;
import java.util.Map;

public enum AlarmType {
    RING("ring"),
    VIBRATE("vibrate"),
    SILENT("silent");

    private String name;

    private static Map<String, AlarmType> map = new HashMap<String, AlarmType>();

    static {
        map.put("ring", RING);
        map.put("vibrate", VIBRATE);
        map.put("silent", SILENT);
    }

    AlarmType(String name) {
        this.name = name;
    }

    public String getFName() {
        return name;
    }

    public static AlarmType enumFromValue(String name) {
        return map.get(name);
    }
}
