package sample.hotswap;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.util.HotSwapAgent;
import javassist.util.HotSwapper;

/**
 * Run in a child JVM by HotSwapTest: prints Counter.value(), swaps in a new
 * body ("agent": through HotSwapAgent, "jdwp PORT": through HotSwapper) and
 * prints it again.
 */
public class SwapMain {
    public static void main(String[] args) throws Exception {
        // Made before the swap; the same instance prints the new value, since only the method body
        // changes.
        Counter c = new Counter();
        System.out.println(c.value());
        CtClass cc = ClassPool.getDefault().get("sample.hotswap.Counter");
        // Edits only the CtClass; the loaded Counter changes at redefine or reload.
        cc.getDeclaredMethod("value").setBody("{ return 2; }");
        // args[0] must be given; any value other than "agent" needs the port in args[1].
        if (args[0].equals("agent"))
            HotSwapAgent.redefine(Counter.class, cc);
        else
            new HotSwapper(args[1]).reload(cc.getName(), cc.toBytecode());

        System.out.println(c.value());
    }
}
