package com.allefen.config;

/**
 * The kind of device the app runs on.
 */
public enum DeviceType {
    PHONE, TABLET, SSR_S4
}
