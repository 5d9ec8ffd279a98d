/*
 * A concrete initialisation failure with fixed reason, solution and steps strings, which toString
 * prints as a class-tagged list of the three single-quoted fields.
 */
package com.allefen.remo.errors;

public class NoImagesFoundError extends InitialiseFailureError
{
    public NoImagesFoundError()
    {
        super("No Sdcard permission",
                "provide sdcard permission to scan images from camera roll",
                "go to appsettings");
    }

    @Override
    public String toString()
    {
        return "NoImagesFoundError{" +
                "reason='" + reason + '\'' +
                ", solution='" + solution + '\'' +
                ", steps='" + steps + '\'' +
                '}';
    }
}
