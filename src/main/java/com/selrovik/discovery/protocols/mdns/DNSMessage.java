package com.selrovik.discovery.protocols.mdns;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** DNS message received from a device: the sender's address and the records of its answer and additional sections */
public class DNSMessage
{
    public String IPAddress;
    public boolean IsResponse;
    public List<DNSRecord> Answers = new ArrayList<DNSRecord>();
    public List<DNSRecord> Additionals = new ArrayList<DNSRecord>();

    /** Parses the first length bytes of data. Returns null when they are not a whole DNS message */
    public static DNSMessage Create(byte[] data, int length, String ipAddress)
    {
        try
        {
            ByteBuffer bb = ByteBuffer.wrap(data, 0, length);
            DNSMessage message = new DNSMessage();
            message.IPAddress = ipAddress;

            bb.getShort(); // id
            message.IsResponse = (bb.getShort() & 0x8000) != 0;
            int questions = bb.getShort() & 0xffff;
            int answers = bb.getShort() & 0xffff;
            int authorities = bb.getShort() & 0xffff;
            int additionals = bb.getShort() & 0xffff;

            for (int i = 0; i < questions; i++)
            {
                DNSRecord.ReadName(bb);
                bb.getInt(); // type and class
            }
            for (int i = 0; i < answers; i++)
                message.Answers.add(DNSRecord.Create(bb));
            for (int i = 0; i < authorities; i++)
                DNSRecord.Create(bb);
            for (int i = 0; i < additionals; i++)
                message.Additionals.add(DNSRecord.Create(bb));

            return message;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
