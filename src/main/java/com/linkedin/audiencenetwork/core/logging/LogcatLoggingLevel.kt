package com.linkedin.audiencenetwork.core.logging

/**
 * Logcat logging levels of the SDK; [DISABLED] turns logcat logging off.
 */
enum class LogcatLoggingLevel {
    ERROR,
    WARN,
    INFO,
    DEBUG,
    /**
     * Declared from most to least severe; DISABLED follows DEBUG.
     */
    DISABLED
}
