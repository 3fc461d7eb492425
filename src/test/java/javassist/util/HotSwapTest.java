/*
 * Starts SwapMain in a child JVM in three ways: with self-attach allowed, with an agent jar on the
 * command line, and with a JDWP socket. In each case the lines made only of digits must be 1 then
 * 2. The child's whole output serves as the failure message and is otherwise ignored. The run
 * helper builds the command, bounds the wait and filters the output.
 */
package javassist.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import javassist.ClassPool;
import sample.hotswap.SwapMain;

public class HotSwapTest {
    /* Runs SwapMain in a child JVM; returns the numbers it printed. */
    private static List<String> run(String flag, String... args) throws Exception {
        // The library's classes first, then the test classes holding SwapMain.
        String cp = new File(ClassPool.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    + File.pathSeparator
                    + new File(SwapMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> cmd = new ArrayList<>(List.of(
            new File(System.getProperty("java.home"), "bin/java").getPath(), flag,
            "-cp", cp, SwapMain.class.getName()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Closing the child's stdin gives it end of input at once, so it never waits on the
        // console.
        p.getOutputStream().close();
        // A 120-second bound turns a hung child into a failure, and the process is killed so it
        // does not outlive the test.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("the child JVM did not end");
        }

        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        List<String> numbers = new ArrayList<>();
        // \R splits on any line break, and only all-digit lines are kept, so JVM warnings on the
        // merged stream do not count.
        for (String line: out.split("\\R"))
            if (line.matches("\\d+"))
                numbers.add(line);

        // The exit code is checked after the output is collected, so a failure reports everything
        // the child printed.
        assertEquals(out, 0, p.exitValue());
        return numbers;
    }

    @Test
    public void agentAttachesToItsOwnJvm() throws Exception {
        assertEquals(List.of("1", "2"), run("-Djdk.attach.allowAttachSelf=true", "agent"));
    }

    @Test
    public void agentJarOnTheCommandLine() throws Exception {
        // createAgentJarFile writes the agent jar at that path; deleteOnExit removes it when the
        // test JVM ends.
        File jar = File.createTempFile("hotswap", ".jar");
        jar.deleteOnExit();
        HotSwapAgent.createAgentJarFile(jar.getPath());
        assertEquals(List.of("1", "2"), run("-javaagent:" + jar.getPath(), "agent"));
    }

    @Test
    public void hotSwapperOverJdwp() throws Exception {
        int port;
        // Port 0 asks the system for a free loopback port, which is read and then released for the
        // child's JDWP agent to bind.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        assertEquals(List.of("1", "2"),
                     run("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=localhost:" + port,
                         "jdwp", Integer.toString(port)));
    }
}
