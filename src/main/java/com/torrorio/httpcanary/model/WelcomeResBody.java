package com.torrorio.httpcanary.model;

/**
 * The server's welcome answer with two times in milliseconds, from which LicenseGuard works out
 * the real time.
 */
public class WelcomeResBody {

    public long welcomeTime;
    public long serverTime;
}
