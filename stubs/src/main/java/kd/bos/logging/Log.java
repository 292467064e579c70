// Stand-in for the platform base framework's log: java.util.logging with {} placeholders.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String msg, Object... args) {
        logger.info(format(msg, args));
    }

    public void warn(String msg, Object... args) {
        logger.warning(format(msg, args));
    }

    public void warn(String msg, Throwable e) {
        logger.log(Level.WARNING, msg, e);
    }

    private static String format(String msg, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(msg, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(msg.substring(from)).toString();
    }
}
