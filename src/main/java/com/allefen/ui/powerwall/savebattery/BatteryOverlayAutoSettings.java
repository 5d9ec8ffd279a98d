/*
 * Holds three flags recording which settings the save-battery overlay changed, so only those are
 * put back later. Each starts false and is set and read through plain accessors.
 */
package com.allefen.ui.powerwall.savebattery;

/**
 * The settings the user turned off from the save-battery overlay, so that they can be restored.
 */
public class BatteryOverlayAutoSettings {
    /**
     * False means the setting was left as it was.
     */
    private boolean bluetoothDisabled;
    private boolean autoRotateDisabled;
    private boolean screenBrightnessChanged;

    public boolean isBluetoothDisabled() {
        return bluetoothDisabled;
    }

    public void setBluetoothDisabled(boolean bluetoothDisabled) {
        this.bluetoothDisabled = bluetoothDisabled;
    }

    public boolean isAutoRotateDisabled() {
        return autoRotateDisabled;
    }

    public void setAutoRotateDisabled(boolean autoRotateDisabled) {
        this.autoRotateDisabled = autoRotateDisabled;
    }

    public boolean isScreenBrightnessChanged() {
        return screenBrightnessChanged;
    }

    public void setScreenBrightnessChanged(boolean screenBrightnessChanged) {
        this.screenBrightnessChanged = screenBrightnessChanged;
    }
}
