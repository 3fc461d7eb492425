package javassist.tools.rmi;

/**
 * The interface that every stub class made by {@link StubGenerator} implements.
 */
public interface Proxy {
    /**
     * Returns the identifier of the remote object that the stub stands for.
     */
    int _getObjectId();
}
