/*
 * Stand-in for a MongoDB server, for trying the example: starts the served mongo-java-server with
 * its in-memory backend on 127.0.0.1 at the port given by the setting mongo.port (default 27018),
 * and keeps it running until the process is stopped.
 */
package example;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServerLauncher {

    public static void main(String[] args) throws InterruptedException {
        int port = Integer.getInteger("mongo.port", 27018);
        // Unlike MongoDB, data is lost on stop.
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        System.out.println("In-memory MongoDB server listening on 127.0.0.1:" + port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        Thread.currentThread().join();
    }
}
