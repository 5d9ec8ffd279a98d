package com.allefen.config;

/**
 * The build variant the app runs as.
 */
public enum AppVariant {
    DEFAULT, SSR_S4
}
