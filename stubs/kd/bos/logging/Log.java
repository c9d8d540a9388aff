/* Stand-in for the platform's log. */
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Throwable t);

    void error(String message, Throwable t);
}
