package com.gardadex.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The project's start: a stand-in for the APICloud engine (not served by any registry), which
 * starts the stand-in back end on 127.0.0.1:BACKEND_PORT (8090 by default), then runs the module
 * under Robolectric as the engine would and feeds it the calls of a file (see HostRun).
 */
public class Host {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: ./run CALLS_FILE");
            System.exit(2);
        }
        String port = System.getenv("BACKEND_PORT");
        Backend backend = new Backend(System.out);
        backend.start(Integer.parseInt(port == null || port.isEmpty() ? "8090" : port));
        System.setProperty(HostRun.CALLS_FILE, args[0]);
        Result result = JUnitCore.runClasses(HostRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
