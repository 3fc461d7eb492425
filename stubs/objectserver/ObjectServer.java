/*
 * Stand-in for the object server that the remote stubs of javassist.tools.rmi talk to. The
 * library holds only the client side (ObjectImporter); this small HTTP server, used by the
 * tests and examples, exports objects by name and runs each call on the exported object.
 */
package objectserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An object server on 127.0.0.1 at a port chosen when it starts. It speaks the protocol of
 * <code>javassist.tools.rmi.ObjectImporter</code>: <code>/lookup</code> answers the
 * identifier and class name of an exported object (identifier -1 if the name is unknown);
 * <code>/call</code> runs the method of the given index (in <code>getMethods()</code> order,
 * as the stub generator numbers them) on the object and answers its result, or the
 * exception it threw.
 */
public class ObjectServer {
    private final HttpServer server;
    private final List<Object> objects = new ArrayList<>();
    private final Map<String, Integer> names = new HashMap<>();

    /**
     * Starts a server on 127.0.0.1 at a free port.
     */
    public ObjectServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/lookup", this::lookup);
        server.createContext("/call", this::call);
        server.start();
    }

    /**
     * Returns the port the server listens on.
     */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Exports an object under a name.
     */
    public synchronized void exportObject(String name, Object obj) {
        objects.add(obj);
        names.put(name, objects.size() - 1);
    }

    /**
     * Stops the server.
     */
    public void stop() {
        server.stop(0);
    }

    private void lookup(HttpExchange ex) throws IOException {
        String name = new DataInputStream(ex.getRequestBody()).readUTF();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        synchronized (this) {
            Integer id = names.get(name);
            out.writeInt(id == null ? -1 : id);
            out.writeUTF(id == null ? "" : objects.get(id).getClass().getName());
        }
        out.flush();
        reply(ex, bout.toByteArray());
    }

    private void call(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bout);
        try {
            ObjectInputStream in = new ObjectInputStream(ex.getRequestBody());
            int objectId = in.readInt();
            int methodIndex = in.readInt();
            Object[] args = (Object[])in.readObject();
            Object target;
            synchronized (this) {
                target = objects.get(objectId);
            }
            Method m = target.getClass().getMethods()[methodIndex];
            Object result = m.invoke(target, args);
            out.writeBoolean(true);
            out.writeObject(result);
        }
        catch (InvocationTargetException e) {
            out.writeBoolean(false);
            out.writeUTF(e.getTargetException().toString());
        }
        catch (Exception e) {
            out.writeBoolean(false);
            out.writeUTF(e.toString());
        }
        out.flush();
        reply(ex, bout.toByteArray());
    }

    private static void reply(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
