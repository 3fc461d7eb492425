/*
 * Checks proxies that ProxyFactory builds from Service plus the Audited interface. Handler logs
 * each method name, adds 100 to Integer results and answers methods that have no proceed. The
 * tests follow calls through the handler, through serialization, and through classes made with an
 * empty filter signature or with interfaces only. Hidden and Shown give a public class that
 * inherits a public method from a package-private class and overrides it covariantly, which
 * creates bridge methods. The last checks show each call through a bridge reaches the handler
 * once.
 */
package javassist.util.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import sample.proxy.Audited;
import sample.proxy.Service;

public class ProxyFactoryTest {
    /* Logs each call, adds 100 to int results, answers abstract methods. */
    static class Handler implements MethodHandler, Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Serialized along with the handler, so a deserialized proxy still carries the earlier
         * entries.
         */
        final List<String> log = new ArrayList<>();

        public Object invoke(Object self, Method m, Method proceed, Object[] args) throws Throwable {
            log.add(m.getName());
            // proceed is null when there is no body to call, as for the abstract audit, and such
            // calls answer "audited".
            if (proceed == null)
                return "audited";

            Object r = proceed.invoke(self, args);
            // Only Integer results change: 13 from work(3) comes back as 113.
            return r instanceof Integer ? (Integer)r + 100 : r;
        }
    }

    /* A package-private class whose public method the public subclass below shows
     * through a bridge. */
    static class Hidden {
        public String name() {
            return "hidden";
        }

        public Object self() {
            return this;
        }
    }

    /** A public subclass of a package-private class, with a covariant override. */
    public static class Shown extends Hidden {
        @Override
        public Shown self() {
            return this;
        }
    }

    private static ProxyFactory factory() {
        ProxyFactory f = new ProxyFactory();
        f.setSuperclass(Service.class);
        f.setInterfaces(new Class[] { Audited.class });
        return f;
    }

    @Test
    public void proxyForwardsSerializesAndNamesUniquely() throws Exception {
        ProxyFactory f = factory();
        Class<?> c = f.createClass();
        Service s = (Service)c.getConstructor().newInstance();
        Handler h = new Handler();
        ((Proxy)s).setHandler(h);
        assertEquals(113, s.work(3));
        assertEquals("audited", ((Audited)s).audit());
        assertEquals(List.of("work", "audit"), h.log);

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bout)) {
            out.writeObject(s);
        }
        Object t = new ObjectInputStream(new ByteArrayInputStream(bout.toByteArray())).readObject();
        assertEquals(114, ((Service)t).work(4));
        assertEquals("audited", ((Audited)t).audit());
        assertEquals(List.of("work", "audit", "work", "audit"),
                     ((Handler)((ProxyObject)t).getHandler()).log);

        // The same factory returns its cached class, while a new factory with the same settings
        // makes a class with another name.
        assertSame(c, f.createClass());
        assertNotEquals(c.getName(), factory().createClass().getName());
        assertEquals("sample.proxy", c.getPackageName());
    }

    @Test
    public void forwardingRules() throws Exception {
        Class<?> c = factory().createClass();
        Service plain = (Service)c.getConstructor(int.class).newInstance(1);
        assertEquals(4, plain.work(3));         // the default handler proceeds
        try {
            ((Audited)plain).audit();
            fail();
        }
        catch (UnsupportedOperationException e) {}

        Service s = (Service)c.getConstructor(int.class).newInstance(1);
        Handler h = new Handler();
        ((Proxy)s).setHandler(h);
        // A final method cannot be overridden, so fixed bypasses the handler and never enters the
        // log.
        assertEquals(1, s.fixed());             // final: not forwarded
        // callScale and the protected scale it calls are both logged; the long result is passed on
        // unchanged because the handler alters only Integers.
        assertEquals(7L, s.callScale(3L, 2.5)); // protected, long and double
        assertEquals("tag", ((Audited)s).tag()); // default method proceeds
        assertEquals(List.of("callScale", "scale", "tag"), h.log);

        // An empty filter signature forwards nothing, so work(3) gives 13 without the added 100.
        Service none = (Service)factory().createClass(new byte[0]).getConstructor().newInstance();
        ((Proxy)none).setHandler(h);
        assertEquals(13, none.work(3));         // the signature selects no method

        ProxyFactory f = new ProxyFactory();
        f.setInterfaces(new Class[] { Audited.class });
        // With no superclass set, the proxy still implements Audited and is named in Audited's
        // package.
        Object o = f.createClass().getConstructor().newInstance();
        ((Proxy)o).setHandler(h);
        assertEquals("audited", ((Audited)o).audit());
        assertTrue(o.getClass().getName().startsWith("sample.proxy."));

        f.setSuperclass(Shown.class);
        Shown shown = (Shown)f.createClass().getConstructor().newInstance();
        ((Proxy)shown).setHandler(h);
        // The log is cleared so only the two calls below count; one entry each shows a bridge and
        // its target are not both forwarded.
        h.log.clear();
        assertEquals("hidden", shown.name());   // behind a bridge: still forwarded
        assertSame(shown, ((Hidden)shown).self());  // the covariant bridge: forwarded once
        assertEquals(List.of("name", "self"), h.log);
    }
}
