package com.evnora.swirl.lib;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the wine search web service's stand-in (stubs/snooth/SnoothServer.java) for tests,
 * unless something already listens on 127.0.0.1:80, and stops it when the JVM exits.
 */
public class ServiceStub
{
    public static synchronized void start()
    {
        if (listening())
            return;
        try
        {
            // The java launcher of the running JVM is used; it runs the .java file directly in
            // single-file source mode.
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // The working directory is user.dir, so the relative source path resolves there.
            // Output is discarded so a full pipe can never block the child.
            final Process server = new ProcessBuilder(java, "stubs/snooth/SnoothServer.java")
                    .directory(new File(System.getProperty("user.dir")))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // A shutdown hook destroys the child process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Waits up to 300 times 100 ms, about thirty seconds, for the port to answer.
            for (int i = 0; i < 300 && !listening(); i++)
            {
                // If the child has died and nothing listens, this fails at once with its exit code
                // instead of waiting out the loop.
                if (!server.isAlive() && !listening())
                    throw new IllegalStateException("the search service stand-in exited with " + server.exitValue());
                Thread.sleep(100);
            }
        } catch (Exception e)
        {
            // Every failure here, including the early-exit one above, is rethrown wrapped with the
            // source path.
            throw new IllegalStateException("could not start stubs/snooth/SnoothServer.java", e);
        }
        // This last check covers the wait loop running out without the port ever answering.
        if (!listening())
            throw new IllegalStateException("the search service stand-in does not answer on 127.0.0.1:80");
    }

    private static boolean listening()
    {
        try (Socket s = new Socket())
        {
            // A 500 ms connect timeout; a refused connection, a timeout or any other exception all
            // count as not listening.
            s.connect(new InetSocketAddress("127.0.0.1", 80), 500);
            return true;
        } catch (Exception e)
        {
            return false;
        }
    }
}
