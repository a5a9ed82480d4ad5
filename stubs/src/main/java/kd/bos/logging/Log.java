// Stand-in for the host platform: a logger; info is dropped, errors go to standard error.
package kd.bos.logging;

public class Log {
    public void info(String message) {
    }

    public void error(Object error) {
        System.err.println(error);
    }
}
