package javassist.tools.rmi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The client side of remote objects: it looks up objects exported by an object server and
 * sends the calls on their stubs to it, over HTTP.
 *
 * <p>A stub is an instance of the class that {@link StubGenerator} made under the name of the
 * remote object's class; the stub class is loaded by the class loader of this class, so run
 * the program with a {@link javassist.Loader} that has the generator as its translator.
 *
 * <pre>
 * ObjectImporter importer = new ObjectImporter("localhost", port);
 * Clock clock = (Clock)importer.lookupObject("clock");
 * long now = clock.time();
 * </pre>
 *
 * <p>The server takes a POST to <code>/lookup</code> with the name (as
 * <code>writeUTF</code>) and answers with the object identifier (<code>int</code>, negative
 * if the name is unknown) and the class name; it takes a POST to <code>/call</code> with the
 * object identifier, the method index and the arguments (Java serialization) and answers
 * with <code>true</code> and the result, or <code>false</code> and the message of the
 * exception thrown by the method.
 */
public class ObjectImporter {
    private final String host;
    private final int port;

    /**
     * Constructs an importer for the object server at the given host and port.
     *
     * @param host      the server host.
     * @param port      the server port.
     */
    public ObjectImporter(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Returns a stub for the object exported under the given name.
     *
     * @param name      the name of the exported object.
     * @throws ObjectNotFoundException if the server exports no object under that name, or
     *                                 no stub can be made for it.
     */
    public Object lookupObject(String name) throws ObjectNotFoundException {
        int objectId;
        String classname;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            // writeUTF prefixes the name with its two-byte length, so the server must read it with
            // readUTF.
            out.writeUTF(name);
            out.flush();
            HttpURLConnection con = post("/lookup", bout.toByteArray());
            try (DataInputStream in = new DataInputStream(con.getInputStream())) {
                // The reply must be read in the server's order: the int first, then the string.
                objectId = in.readInt();
                classname = in.readUTF();
            }
        }
        catch (IOException e) {
            throw new ObjectNotFoundException(name, e);
        }

        // This check runs only after the reply stream is closed.
        if (objectId < 0)
            throw new ObjectNotFoundException(name);

        try {
            // Loading through this class's loader is what yields the generated stub and not the
            // class the server has.
            Class<?> clazz = Class.forName(classname, true,
                                           ObjectImporter.class.getClassLoader());
            // A stub needs a public (ObjectImporter, int) constructor. Any reflective failure here
            // is reported as ObjectNotFoundException.
            Constructor<?> cons = clazz.getConstructor(ObjectImporter.class, int.class);
            return cons.newInstance(this, objectId);
        }
        catch (Exception e) {
            throw new ObjectNotFoundException(name, e);
        }
    }

    /**
     * Calls a method of a remote object. The stubs call it.
     *
     * @param objectId      the identifier of the remote object.
     * @param methodIndex   the index of the method in <code>getMethods()</code> of its class.
     * @param args          the arguments.
     * @return the result of the method, or null if it returns void.
     * @throws RemoteException if the call fails or the method throws an exception.
     */
    public Object call(int objectId, int methodIndex, Object[] args) throws RemoteException {
        boolean ok;
        Object result;
        String message = null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // ObjectOutputStream writes a stream header first, so the server must read the request
            // with ObjectInputStream.
            ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeInt(objectId);
            out.writeInt(methodIndex);
            // Every argument must be serializable, or the resulting IOException becomes a
            // RemoteException.
            out.writeObject(args);
            out.flush();
            HttpURLConnection con = post("/call", bout.toByteArray());
            try (ObjectInputStream in = new ObjectInputStream(con.getInputStream())) {
                ok = in.readBoolean();
                if (ok)
                    result = in.readObject();
                else {
                    result = null;
                    message = in.readUTF();
                }
            }
        }
        catch (IOException | ClassNotFoundException e) {
            throw new RemoteException(e);
        }

        if (!ok)
            throw new RemoteException(message);

        return result;
    }

    private HttpURLConnection post(String path, byte[] body) throws IOException {
        URL url = new URL("http", host, port, path);
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        // A fixed-length body sends Content-Length up front, and exactly body.length bytes must
        // then be written.
        con.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body);
        }

        // Any status other than 200 becomes an IOException, which each caller maps to its own
        // exception.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("object server sent HTTP status " + con.getResponseCode());

        return con;
    }
}
