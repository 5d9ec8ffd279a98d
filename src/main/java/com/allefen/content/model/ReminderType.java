package com.allefen.content.model;

/**
 * Whether the user has a reminder for a program.
 */
public enum ReminderType {
    NO_REMINDER, REMINDED
}
