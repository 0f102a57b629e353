package edu.asu.cas.riak;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.rules.ExternalResource;

/**
 * Starts the Riak stand-in (stubs/RiakStub.java) on a free port for the length of a test class.
 */
class RiakStandIn extends ExternalResource {

    private Process process;

    String url;

    @Override
    protected void before() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/RiakStub.java", Integer.toString(port))
                .redirectErrorStream(true).start();
        // The stand-in prints one line once it listens.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        url = "http://127.0.0.1:" + port + "/riak";
    }

    @Override
    protected void after() {
        process.destroy();
    }
}
