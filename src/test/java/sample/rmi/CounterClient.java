package sample.rmi;

import javassist.tools.rmi.ObjectImporter;
import javassist.tools.rmi.ObjectNotFoundException;

/**
 * The client side of the remote stub tests. It is loaded through a loader that turns
 * {@link Counter} into a stub, so its counter is the one on the server.
 */
public class CounterClient {
    /**
     * Adds <code>n</code> twice to the remote counter called <code>name</code> and returns
     * the results of both calls.
     */
    public static int[] addTwice(int port, String name, int n) throws ObjectNotFoundException {
        ObjectImporter importer = new ObjectImporter("127.0.0.1", port);
        // The cast holds only because the loader turned Counter into a stub.
        Counter counter = (Counter)importer.lookupObject(name);
        // The calls run left to right on the server's counter: on a fresh counter, n = 5 gives {5,
        // 10}.
        return new int[] { counter.add(n), counter.add(n) };
    }

    /**
     * Calls the method of the remote counter that throws.
     */
    public static void fail(int port, String name) throws ObjectNotFoundException {
        Counter counter = (Counter)new ObjectImporter("127.0.0.1", port).lookupObject(name);
        // Throws on the server; what the client then sees is decided by the stub.
        counter.fail();
    }
}
