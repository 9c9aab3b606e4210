/*
 * Creates daemon threads named with the "3T::" prefix, so they do not keep the JVM alive. For
 * example, getFactory("io") names its threads "3T::io _0", "3T::io _1", and so on.
 */
package t3.utils;

import java.util.concurrent.ThreadFactory;

public class Daemon3TThread extends Thread {
    public static final String namePrefix = "3T::";

    public Daemon3TThread(Runnable target, String threadName) {
        super(target);
        this.setName(namePrefix + threadName);
        this.setDaemon(true);
    }

    public static ThreadFactory getFactory(String name) {
        return new ThreadFactory() {
            private int count = 0;

            @Override
            public Thread newThread(Runnable r) {
                return new Daemon3TThread(r, name + " _" + count++);
            }
        };
    }
}
