/*
 * Runs a generated RMI stub against a live ObjectServer. setUp exports a Counter under the name
 * "counter" and registers a StubGenerator as translator of a javassist Loader. It then has the
 * generator make a proxy for Counter, so CounterClient, loaded through that loader, reaches the
 * server's counter. The client helper calls a static method of CounterClient reflectively and
 * rethrows what that method threw. tearDown stops the server after each test.
 */
package javassist.tools.rmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javassist.ClassPool;
import javassist.Loader;
import objectserver.ObjectServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import sample.rmi.Counter;

public class StubGeneratorTest {
    private ObjectServer server;
    private Counter counter;
    private Loader loader;

    @Before
    public void setUp() throws Exception {
        server = new ObjectServer();
        counter = new Counter();
        server.exportObject("counter", counter);
        ClassPool pool = new ClassPool(true);
        StubGenerator gen = new StubGenerator();
        loader = new Loader(pool);
        loader.addTranslator(pool, gen);
        assertTrue(gen.makeProxyClass(Counter.class));
        // The proxy is recorded under the class name sample.rmi.Counter; both checks must pass
        // before any client class is loaded.
        assertTrue(gen.isProxyClass("sample.rmi.Counter"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs a static method of sample.rmi.CounterClient loaded through the loader. */
    private Object client(String name, Object... args) throws Throwable {
        Class<?> c = loader.loadClass("sample.rmi.CounterClient");
        // Takes the first public method with that name, ignoring parameter types, so
        // CounterClient's method names must not be overloaded.
        for (Method m: c.getMethods())
            if (m.getName().equals(name))
                try {
                    return m.invoke(null, args);
                }
                catch (InvocationTargetException e) {
                    // Unwraps the reflective wrapper so tests see the exception the client method
                    // itself threw.
                    throw e.getTargetException();
                }

        throw new NoSuchMethodException(name);
    }

    @Test
    public void stubCallsRunOnTheServerObject() throws Throwable {
        // Two adds of 5 return 5 then 10, and the local counter reads 10, so the calls changed the
        // exported object itself.
        Object results = client("addTwice", server.getPort(), "counter", 5);
        assertArrayEquals(new int[] { 5, 10 }, (int[])results);
        assertEquals(10, counter.get());
    }

    @Test
    public void unknownNameAndServerExceptionsAreThrown() throws Throwable {
        try {
            client("addTwice", server.getPort(), "nothing", 1);
            throw new AssertionError("no exception");
        }
        catch (Exception e) {
            // Class names are compared rather than classes, so the check holds even if the loader
            // defined its own copy of the exception class.
            assertEquals(ObjectNotFoundException.class.getName(), e.getClass().getName());
        }

        try {
            client("fail", server.getPort(), "counter");
            throw new AssertionError("no exception");
        }
        catch (RuntimeException e) {
            assertEquals(RemoteException.class.getName(), e.getClass().getName());
            assertTrue(e.getMessage(), e.getMessage().contains("counter broken"));
        }
        // Neither the unknown name nor the failing call changed the counter.
        assertEquals(0, counter.get());
    }
}
