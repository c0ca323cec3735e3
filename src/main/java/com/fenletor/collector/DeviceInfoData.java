/*
 * Map keyed by device info field, holding one collected string value per field for the factory.
 */
package com.fenletor.collector;

import com.fenletor.data.DeviceInfoField;

import java.util.EnumMap;

public class DeviceInfoData extends EnumMap<DeviceInfoField, String> {

    private static final long serialVersionUID = 964846251867366071L;

    public DeviceInfoData() {
        super(DeviceInfoField.class);
    }
}
