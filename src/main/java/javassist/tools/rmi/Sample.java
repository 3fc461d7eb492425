package javassist.tools.rmi;

/**
 * The template of the methods of a stub class made by {@link StubGenerator}. Each public
 * method of a stub is a copy of one of these, wrapped so that it receives its arguments as
 * an array and the index of the method.
 */
public class Sample {
    private ObjectImporter importer;
    private int objectId;

    /**
     * Sends the call of an instance method to the remote object.
     *
     * @param args          the arguments of the call.
     * @param identifier    the index of the method.
     * @return the result of the call.
     */
    public Object forward(Object[] args, int identifier) {
        // The copied body reads the importer and objectId fields by name, so a stub class must
        // declare both.
        return importer.call(objectId, identifier, args);
    }

    /**
     * A static method cannot be called remotely: it always throws.
     *
     * @param args          the arguments of the call.
     * @param identifier    the index of the method.
     */
    public static Object forwardStatic(Object[] args, int identifier)
        throws RemoteException
    {
        // A static call has no object identifier to send to the server.
        throw new RemoteException("static methods of a remote object are out of reach");
    }
}
