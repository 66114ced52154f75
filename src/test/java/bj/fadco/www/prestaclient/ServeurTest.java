package bj.fadco.www.prestaclient;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.net.InetAddress;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Base des tests: le faux PrestaServer (MockWebServer) écoute à l'adresse de prestaserver.host.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServeurTest {
    protected final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        URI host = URI.create("http://" + System.getProperty("prestaserver.host"));
        server.start(InetAddress.getByName(host.getHost()), host.getPort());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected RecordedRequest takeRequest() throws InterruptedException {
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("aucune requête", request);
        return request;
    }

    /** Fait tourner le fil principal jusqu'à ce que la condition tienne (10 s au plus). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("délai dépassé", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Répond à l'appel resté en attente une fois l'écran quitté, puis attend la fin de son rappel:
     * aucune exception ne doit en sortir.
     */
    protected void answerAfterLeaving(MockResponse response) throws Exception {
        Thread appel = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("OkHttp http")) {
                appel = thread;
            }
        }
        final Throwable[] erreur = new Throwable[1];
        appel.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) { erreur[0] = e; }
        });
        server.enqueue(response);
        long end = System.currentTimeMillis() + 10000;
        while (appel.isAlive() && (appel.getName().startsWith("OkHttp http") || appel.getState() == Thread.State.RUNNABLE)) {
            assertTrue("délai dépassé", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertNull(erreur[0]);
    }
}
