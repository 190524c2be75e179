// Stand-in for the platform's log: hands on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message, Object... args) {
        logger.log(Level.INFO, message, args);
    }

    public void error(Throwable error) {
        logger.log(Level.SEVERE, error.getMessage(), error);
    }
}
