package com.lannera.popdex;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Starts stubs/Stub.java (the stand-in web servers) once for the test JVM, and stops it on demand. */
final class Stubs
{
    static synchronized void start() throws Exception
    {
        if (listening()) return;
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/Stub.java", "target/stubs/server.p12", "popdex")
                .redirectErrorStream(true).redirectOutput(new File("target/stubs/stub.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 300 && !listening(); i++) Thread.sleep(100);
        if (!listening()) throw new IllegalStateException("stub server did not start");
    }

    static synchronized void stop() throws Exception
    {
        // Robolectric loads this class once per sandbox, so the process is found, not remembered.
        for (ProcessHandle h : ProcessHandle.current().children().toArray(ProcessHandle[]::new))
            if (String.join(" ", h.info().arguments().orElse(new String[0])).contains("stubs/Stub.java"))
            {
                h.destroy();
                h.onExit().get();
            }
    }

    static boolean listening()
    {
        try (Socket s = new Socket())
        {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        }
        catch (Exception e) { return false; }
    }
}
