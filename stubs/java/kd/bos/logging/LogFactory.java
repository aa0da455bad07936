// Stand-in for the form platform: loggers that write to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void info(String message) {
                System.err.println("[INFO] " + name + ": " + message);
            }

            public void warn(String message) {
                System.err.println("[WARN] " + name + ": " + message);
            }

            public void error(String message) {
                System.err.println("[ERROR] " + name + ": " + message);
            }

            // Prints only the throwable's toString in this stub, dropping the stack trace the
            // platform's logger records.
            public void error(String message, Throwable t) {
                System.err.println("[ERROR] " + name + ": " + message + " " + t);
            }

            public void error(Throwable t) {
                System.err.println("[ERROR] " + name + ": " + t);
            }
        };
    }
}
