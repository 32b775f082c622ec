/*
 * Implements a logback filter that drops events from one logger-name prefix when they are below a
 * set level, and abstains on everything else. Both settings must be present before start takes
 * effect.
 */
package com.quarera.android;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

public class PackageLoggerFilter extends Filter<ILoggingEvent> {

    private Level level;
    private String logger;

    // Denies events of the given logger prefix whose level is below the configured one
    @Override
    public FilterReply decide(final ILoggingEvent event) {
        // Until a successful start, level or logger may be null, so the filter abstains.
        if (!this.isStarted())
            return FilterReply.NEUTRAL;

        // This is a prefix match, so a logger setting of "com.a" also covers "com.ab".
        if (!event.getLoggerName().startsWith(logger))
            return FilterReply.NEUTRAL;

        // NEUTRAL rather than ACCEPT lets later filters still decide.
        if (event.getLevel().isGreaterOrEqual(level))
            return FilterReply.NEUTRAL;

        return FilterReply.DENY;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setLogger(String logger) {
        this.logger = logger;
    }

    @Override
    public void start() {
        if (this.level != null && this.logger != null)
            super.start();
    }
}
