/*
 * MongoStub: the MongoDB stand-in of the example, mongo-java-server's in-memory backend (not MongoDB: no capped
 * collections, nothing kept on disk) served on 127.0.0.1 at the port given as the first argument (default 27017).
 * Start: mvn -f stubs/mongo/pom.xml compile exec:java -Dport=27017
 */
package mongo;

public class MongoStub {

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        new de.bwaldvogel.mongo.MongoServer(new de.bwaldvogel.mongo.backend.memory.MemoryBackend()).bind("127.0.0.1", port);
        System.out.println("MongoStub listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

}
