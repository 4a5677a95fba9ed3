/*
 * Exercises the Wi-Fi port scan that looks for NAS devices, run under Robolectric with the
 * application context, shadowed Wi-Fi state from AccountStandIn.onHomeWifi, and the
 * NetworkProvider singleton given that context. The first test answers the system_information path
 * from a JDK HttpServer on a loopback address and checks the fields carried by the finder's
 * device-found event. The second shows the shared WDPortScanFinderService refusing a Start without
 * a Wi-Fi address and accepting the next one. The third holds a lock that the finished listener
 * needs while Stop runs on another thread. Results are collected in blocking queues or a latch and
 * awaited with timeouts.
 */
package com.selrovik.discovery.wd.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selrovik.discovery.NetworkProvider;
import com.selrovik.discovery.threading.events.EventTask;
import com.selrovik.host.AccountStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WDPortScanDeviceFinderTest {

    /**
     * With a Wi-Fi address in 127.0.0.0/24 the whole scanned subnet is loopback (127.0.0.127 reads the
     * same in either byte order, so the scan stays on loopback even if the address were read reversed).
     */
    @Test
    public void scanFindsTheNasAnsweringSystemInformation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AccountStandIn.onHomeWifi();
        // NetworkProvider is a shared singleton, so each test hands it the application Robolectric
        // built for that test.
        NetworkProvider.getInstance().setContext(context);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.9"), 80), 0);
        // Only this path is served, and the JDK server answers 404 to any other path.
        server.createContext("/api/1.0/rest/system_information", exchange -> {
            // The model_name and serial_number in this reply are the values the assertions below
            // expect as modelName and UDN.
            byte[] body = ("<system_information><host_name>MyCloud</host_name><model_name>WDMyCloud</model_name>"
                    + "<serial_number>WX1</serial_number></system_information>").getBytes("UTF-8");
            // A positive length fixes Content-Length at the body's byte count, so the whole body
            // must be written before close.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        WDPortScanDeviceFinder finder = new WDPortScanDeviceFinder(context);
        final ArrayBlockingQueue<WDPortScanDeviceFinder.DeviceFoundEventArgs> found =
                new ArrayBlockingQueue<WDPortScanDeviceFinder.DeviceFoundEventArgs>(255);
        final ArrayBlockingQueue<Boolean> finished = new ArrayBlockingQueue<Boolean>(1);
        finder.DeviceFoundEvent.AddListener(args -> found.add(args));
        // A one-slot queue, so a second finished event would make add throw inside the listener.
        finder.FinishedEvent.AddListener(args -> finished.add(args.Success));
        // Start only begins the scan, which keeps running after it returns; the test then waits on
        // the finished queue.
        assertTrue(finder.Start());

        assertTrue(finished.poll(60, TimeUnit.SECONDS));
        server.stop(0);
        assertEquals(1, found.size());
        WDPortScanDeviceFinder.DeviceFoundEventArgs nas = found.peek();
        assertEquals("127.0.0.9", nas.IPAddress);
        assertEquals("WDMyCloud", nas.modelName);
        assertEquals("WX1", nas.UDN);
        assertTrue(nas.IsNAS);
    }

    /** A scan that could not start, with no Wi-Fi address yet, does not hold the shared service: the next Start scans. */
    @Test
    public void serviceScansAgainAfterAStartWithoutWifi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NetworkProvider.getInstance().setContext(context);
        // GetInstance hands back a shared instance, so the test gives it this test's context and
        // stops any scan still held from earlier use.
        WDPortScanFinderService service = WDPortScanFinderService.GetInstance(context);
        service._context = context;
        service.Stop();
        EventTask<WDFinderServiceBase.DeviceFoundEventArgs> none = new EventTask<WDFinderServiceBase.DeviceFoundEventArgs>() {
            public void run(WDFinderServiceBase.DeviceFoundEventArgs args) {
            }
        };
        // Room for a finished result from each of the two Start calls, which share this handler.
        final ArrayBlockingQueue<Boolean> finished = new ArrayBlockingQueue<Boolean>(2);
        EventTask<WDFinderServiceBase.FinishedEventArgs> onFinished = new EventTask<WDFinderServiceBase.FinishedEventArgs>() {
            public void run(WDFinderServiceBase.FinishedEventArgs args) {
                finished.add(args.Success);
            }
        };
        // This test has not set any Wi-Fi state yet, so Start has no address to scan from and
        // returns false.
        assertFalse(service.Start(none, onFinished));

        AccountStandIn.onHomeWifi();
        // With Wi-Fi set up, the same service starts, which shows the failed Start did not leave
        // it held.
        assertTrue(service.Start(none, onFinished));
        // Comparing with Boolean.TRUE makes a timeout's null fail as a mismatch.
        assertEquals(Boolean.TRUE, finished.poll(60, TimeUnit.SECONDS));
    }

    /**
     * The service holds its lock while it calls the finder's Stop or Stopped, and its finished handler takes that
     * lock: a Stop while the last probe's finished event waits for it must not wait for the finder in turn.
     */
    @Test
    public void stopWhileTheFinishedEventWaitsForTheServiceDoesNotDeadlock() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AccountStandIn.onHomeWifi();
        NetworkProvider.getInstance().setContext(context);
        // Takes the place of the service's lock.
        final Object serviceLock = new Object();
        final CountDownLatch raised = new CountDownLatch(1);
        WDPortScanDeviceFinder finder = new WDPortScanDeviceFinder(context);
        // After counting down, the listener blocks on serviceLock while the test thread holds it,
        // as the service's finished handler would.
        finder.FinishedEvent.AddListener(args -> {
            raised.countDown();
            synchronized (serviceLock) {
            }
        });
        synchronized (serviceLock) {
            assertTrue(finder.Start());
            // Once raised has counted down, the finished event has been delivered and its thread
            // is waiting for serviceLock.
            assertTrue(raised.await(60, TimeUnit.SECONDS));
            // Stop runs on its own thread, so a hang shows up as a thread that is still alive
            // rather than a stuck test.
            Thread stop = new Thread(finder::Stop);
            stop.start();
            // Waits at most 10 seconds; a thread still alive afterwards means Stop waited for the
            // blocked event thread.
            stop.join(10000);
            assertFalse(stop.isAlive());
        }
    }
}
