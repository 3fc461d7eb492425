package javassist;

import static org.junit.Assert.assertTrue;

import javassist.tools.rmi.ObjectNotFoundException;
import javassist.tools.rmi.RemoteException;
import org.junit.Test;

/**
 * The classes decode their hidden strings through a bootstrap method that looks up its decoder by
 * name; a wrong name makes every such string throw.
 */
public class HiddenStringsTest {
    @Test
    public void exceptionMessagesDecode() {
        String m1 = new ObjectNotFoundException("counter").getMessage();
        String m2 = new ObjectNotFoundException("counter", new Exception("x")).getMessage();
        String m3 = new RemoteException(new Exception("boom")).getMessage();
        // Each message comes partly from a hidden string, so a decoding failure would throw here
        // rather than return.
        assertTrue(m1, m1.startsWith("counter") && m1.length() > "counter".length());
        assertTrue(m2, m2.startsWith("counter") && m2.endsWith("java.lang.Exception: x"));
        assertTrue(m3, m3.endsWith("java.lang.Exception: boom"));
    }
}
