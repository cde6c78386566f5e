package ch.dalsavex.central.framework;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggerContextListener;
import ch.qos.logback.core.spi.ContextAwareBase;
import ch.qos.logback.core.spi.LifeCycle;
import ch.dalsavex.tools.file.OsFileTools;

/**
 * Logback configuration listener that started even before initialization of logback happens, thus suitable to set up the required environment variables before the logback xml configuration is parsed.
 * Slf4j calls are ok, even if very early during startup
 */
public class LoggerStartupListener extends ContextAwareBase implements LoggerContextListener, LifeCycle {

    private boolean started = false;

    @Override
    public boolean isResetResistant() {
        return true;
    }

    @Override
    public void onStart(LoggerContext context) {
    }

    @Override
    public void onReset(LoggerContext context) {
    }

    @Override
    public void onStop(LoggerContext context) {
    }

    @Override
    public void onLevelChange(Logger logger, Level level) {
    }

    /**
     * Started during logger context initialization
     */
    @Override
    public void start() {
        if (started) {
            return;
        }
        context.putProperty("LOG_PATH", OsFileTools.getLogPath64());
        started = true;
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isStarted() {
        return started;
    }
}
