/*
 * Checks mDNS discovery over loopback UDP: a plain DatagramSocket plays the device, the finder is
 * aimed at it instead of the multicast group, and the test checks that the query names the service
 * before answering with a built response. The message reaching DeviceFoundEvent is turned into a
 * WDDeviceItem and checked field by field. A second test changes one byte of the same response and
 * expects DNSMessage.Create to return null.
 */
package com.selrovik.discovery.protocols.mdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selrovik.discovery.wd.WDDeviceItem;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MDNSFinderTest {

    /** A response whose TXT record's name points into the PTR record's name (offset 12: "_wd-2go._tcp.local") */
    static byte[] response() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 0, 0, (byte) 0x84, 0, 0, 0, 0, 1, 0, 0, 0, 1 });
        out.write(new byte[] { 7, '_', 'w', 'd', '-', '2', 'g', 'o', 4, '_', 't', 'c', 'p', 5, 'l', 'o', 'c', 'a', 'l', 0 });
        out.write(new byte[] { 0, 12, 0, 1, 0, 0, 0, 120, 0, 10 });
        out.write(new byte[] { 7, 'M', 'y', 'C', 'l', 'o', 'u', 'd', (byte) 0xc0, 12 });
        out.write(new byte[] { 7, 'M', 'y', 'C', 'l', 'o', 'u', 'd', (byte) 0xc0, 12, 0, 16, 0, 1, 0, 0, 0, 120, 0, 37 });
        byte[] model = "modelName=WDMyCloud".getBytes("UTF-8");
        byte[] serial = "serialNumber=WX1".getBytes("UTF-8");
        // Each TXT string is one length byte then its UTF-8 bytes; write(int) keeps only the low
        // byte, so each string must stay under 256 bytes.
        out.write(model.length);
        out.write(model);
        out.write(serial.length);
        out.write(serial);
        return out.toByteArray();
    }

    @Test
    public void queryIsAnsweredAndTheDeviceTakenFromTheTextRecord() throws Exception {
        DatagramSocket device = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        MDNSFinder finder = new MDNSFinder(Arrays.asList("_wd-2go"));
        // Overriding these fields sends the finder's query to the local socket's port instead of
        // the multicast group.
        finder.mMulticastIP = "127.0.0.1";
        finder.mMulticastPort = device.getLocalPort();
        // With capacity 1, add throws if a second message arrives before the first is taken.
        final ArrayBlockingQueue<DNSMessage> found = new ArrayBlockingQueue<DNSMessage>(1);
        finder.DeviceFoundEvent.AddListener(args -> found.add(args.Message));
        assertTrue(finder.Start());

        DatagramPacket query = new DatagramPacket(new byte[512], 512);
        // The timeout makes receive fail after 5 seconds instead of hanging if no query is sent.
        device.setSoTimeout(5000);
        device.receive(query);
        // ISO-8859-1 turns each byte into one char, so the label length bytes 4 and 5 line up with
        // the \4 and \5 escapes.
        assertTrue(new String(query.getData(), 0, query.getLength(), "ISO-8859-1").contains("_wd-2go\4_tcp\5local"));
        byte[] answer = response();
        // The answer goes back to the query's source address, which is the finder's own socket.
        device.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));

        // poll gives null after 5 seconds with no message, which is then passed to Create.
        WDDeviceItem item = WDDeviceItem.Create(found.poll(5, TimeUnit.SECONDS));
        device.close();
        assertEquals("127.0.0.1", item.getIPAddress());
        assertEquals("MyCloud", item.getName());
        assertEquals("WDMyCloud", item.getmodelName());
        // The UDN is expected to be the TXT record's serialNumber value.
        assertEquals("WX1", item.getUDN());
        assertTrue(item.IsNAS());
    }

    @Test
    public void nameWithPointerLoopIsRejected() throws Exception {
        byte[] data = response();
        data[61] = 60; // the TXT record name now points at its own pointer
        // Create must return null rather than follow the self-referencing pointer without end.
        assertNull(DNSMessage.Create(data, data.length, "127.0.0.1"));
    }
}
