// Stand-in for the start-up library the app takes its singleton from; App only reads INSTANCE.
package com.startup.core;

public enum Bootstrap {
    INSTANCE
}
