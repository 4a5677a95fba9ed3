package com.selrovik.discovery.protocols.mdns;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;

/** Resource record of a DNS message: its owner name in Domain, and for TXT records the key=value pairs */
public class DNSRecord extends DNSEntry
{
    static final int TYPE_TXT = 16;
    static final Charset UTF8 = Charset.forName("UTF-8");

    DNSRecord(String domain)
    {
        super(domain);
    }

    public static class DNSTextRecord extends DNSRecord
    {
        /** Each "key=value" string of the record; a string without "=" maps to "" */
        public HashMap<String, String> PropertyMap = new HashMap<String, String>();

        DNSTextRecord(String domain)
        {
            super(domain);
        }
    }

    /** Reads one record at the buffer's position and leaves the position after it */
    static DNSRecord Create(ByteBuffer bb)
    {
        String domain = ReadName(bb);
        int type = bb.getShort() & 0xffff;
        bb.getShort(); // class
        bb.getInt(); // ttl
        int end = (bb.getShort() & 0xffff) + bb.position();

        DNSRecord record;
        if (type == TYPE_TXT)
        {
            DNSTextRecord textRecord = new DNSTextRecord(domain);
            while (bb.position() < end)
            {
                byte[] text = new byte[bb.get() & 0xff];
                bb.get(text);
                String entry = new String(text, UTF8);
                int split = entry.indexOf('=');
                if (split < 0)
                    textRecord.PropertyMap.put(entry, "");
                else
                    textRecord.PropertyMap.put(entry.substring(0, split), entry.substring(split + 1));
            }
            record = textRecord;
        }
        else
            record = new DNSRecord(domain);

        bb.position(end);
        return record;
    }

    /**
     * Reads a domain name at the buffer's position, following compression pointers, and leaves the
     * position after the name. Each pointer must lead further back than the last, so a name always ends.
     */
    static String ReadName(ByteBuffer bb)
    {
        StringBuilder name = new StringBuilder();
        int resume = -1;
        int limit = bb.position();
        while (true)
        {
            int length = bb.get() & 0xff;
            if (length == 0)
                break;
            if ((length & 0xc0) == 0xc0)
            {
                int pointer = ((length & 0x3f) << 8) | (bb.get() & 0xff);
                if (pointer >= limit)
                    throw new IllegalArgumentException("Bad name pointer " + pointer);
                if (resume < 0)
                    resume = bb.position();
                limit = pointer;
                bb.position(pointer);
                continue;
            }
            byte[] label = new byte[length];
            bb.get(label);
            if (name.length() > 0)
                name.append('.');
            name.append(new String(label, UTF8));
        }
        if (resume >= 0)
            bb.position(resume);
        return name.toString();
    }
}
