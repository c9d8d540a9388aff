/* Stand-in for the platform's log factory: info is dropped, warnings and errors go to standard error. */
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
            }

            @Override
            public void warn(String message, Throwable t) {
                System.err.println("WARN " + type.getSimpleName() + ": " + message + " " + t);
            }

            @Override
            public void error(String message, Throwable t) {
                System.err.println("ERROR " + type.getSimpleName() + ": " + message + " " + t);
            }
        };
    }
}
