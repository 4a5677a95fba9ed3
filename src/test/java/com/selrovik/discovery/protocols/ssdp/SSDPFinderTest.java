/*
 * Checks SSDP discovery from a reply through to the parsed device description, all on loopback.
 * The finder's Receive runs on its own thread against a local socket, while a second socket plays
 * the device and sends a reply whose LOCATION points at a local HttpServer. SSDPDeviceFinder, fed
 * from the finder's DeviceFoundEvent, fetches that description and reports an SSDPDeviceItem,
 * whose address, model and manufacturer are checked.
 */
package com.selrovik.discovery.protocols.ssdp;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSDPFinderTest {

    /**
     * The modelName and manufacturer here are the values the final asserts expect to find in
     * deviceInfo.
     */
    static final String DESCRIPTION = "<root><specVersion><major>1</major><minor>0</minor></specVersion><device>"
            + "<deviceType>urn:schemas-wd-com:device:WDNAS:1</deviceType><friendlyName>MyCloud</friendlyName>"
            + "<manufacturer>Western Digital Corporation</manufacturer><modelName>WDMyCloud</modelName></device></root>";

    /** The SSDP reply goes to the finder's socket; the found item's LOCATION is then fetched */
    @Test
    public void replyLeadsToTheDeviceDescription() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 binds a free port, read back through getAddress().getPort() when the LOCATION
        // header is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/desc.xml", exchange -> {
            byte[] body = DESCRIPTION.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        final SSDPFinder finder = new SSDPFinder();
        // The finder's socket is replaced by one bound to loopback on a free port, so the reply
        // can be sent straight to it.
        finder.clientSocket = new DatagramSocket(0, loopback);
        final SSDPDeviceFinder deviceFinder = new SSDPDeviceFinder();
        finder.DeviceFoundEvent.AddListener(args -> deviceFinder.ProcessFoundItem(args.Item));
        final ArrayBlockingQueue<SSDPDeviceItem> found = new ArrayBlockingQueue<SSDPDeviceItem>(1);
        deviceFinder.DeviceFoundEvent.AddListener(args -> found.add(args.DeviceItem));
        // Receive is called through reflection with access checks turned off, on a separate thread
        // so the test can go on to send the reply.
        final Method receive = SSDPFinder.class.getDeclaredMethod("Receive");
        receive.setAccessible(true);
        new Thread(() -> { try { receive.invoke(finder); } catch (Exception e) { } }).start();

        // The blank line closes the header block; LOCATION carries the server's port and the path
        // served above.
        byte[] reply = ("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\nLOCATION: http://127.0.0.1:"
                + server.getAddress().getPort() + "/desc.xml\r\n\r\n").getBytes("UTF-8");
        DatagramSocket device = new DatagramSocket(0, loopback);
        device.send(new DatagramPacket(reply, reply.length, loopback, finder.clientSocket.getLocalPort()));

        // poll returns null after 5 seconds if nothing is found, and the first assert would then
        // fail with a NullPointerException.
        SSDPDeviceItem item = found.poll(5, TimeUnit.SECONDS);
        // Cleanup runs before the asserts, so a failing assert does not leave the sockets or the
        // server open.
        finder.clientSocket.close();
        device.close();
        server.stop(0);
        assertEquals("127.0.0.1", item.GetIPAddress());
        assertEquals("WDMyCloud", item.deviceInfo.modelName);
        assertEquals("Western Digital Corporation", item.deviceInfo.manufacturer);
    }
}
