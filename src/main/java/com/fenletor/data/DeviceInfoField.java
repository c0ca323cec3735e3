package com.fenletor.data;

/**
 * Fields definition of {@link DeviceInfo}
 * <p>
 * This class will indicate the presence of a deviceInfo field in the deviceInfo"
 */
public enum DeviceInfoField {
    androidID, appVersionCode, appVersionName, packageName, 
    phoneModel, androidVersion,
    build {
        @Override
        public boolean containsKeyValuePairs(){
            return true;
        }
    },
    serial, product,
    display {
        @Override
        public boolean containsKeyValuePairs(){
            return true;
        }
    },
    deviceID, ip;
    
    /**
     * Only build and display override this to return true; every other field holds a single value.
     */
    public boolean containsKeyValuePairs(){
        return false;
    }
}
