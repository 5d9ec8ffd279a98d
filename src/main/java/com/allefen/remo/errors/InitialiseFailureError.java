/*
 * Abstract holder for an initialisation failure message as three strings (reason, solution and
 * steps), with only the reason exposed through a getter.
 */
package com.allefen.remo.errors;

public abstract class InitialiseFailureError
{
    protected String reason;
    protected String solution;
    protected String steps;

    InitialiseFailureError(String reason, String solution, String steps)
    {
        this.reason = reason;
        this.solution = solution;
        this.steps = steps;
    }

    public String getReason()
    {
        return this.reason;
    }
}
