package com.selrovik.discovery.protocols.mdns;

import com.selrovik.discovery.NetworkProvider;
import com.selrovik.discovery.threading.events.EventBase;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends the subclass's mDNS query once and raises DeviceFoundEvent for each response that arrives
 * on the same socket until the search time is over; then FinishedEvent.
 */
public abstract class MDNSFinderBase
{
    /** mDNS group and port. The query is sent from a port of its own, so devices answer to it by unicast */
    String mMulticastIP = "224.0.0.251";
    int mMulticastPort = 5353;
    static final int SEARCH_MILLIS = 3000;

    String mHardwareInterface;
    MulticastSocket mSocket;
    Timer mTimer;
    boolean mStarted = false;
    boolean mFinished = false;

    public EventBase<DeviceFoundEventArgs> DeviceFoundEvent = new EventBase<DeviceFoundEventArgs>();
    public EventBase<FinishedEventArgs> FinishedEvent = new EventBase<FinishedEventArgs>();

    public MDNSFinderBase()
    {
    }

    /** hardwareInterface: name of the network interface to send the query on */
    public MDNSFinderBase(String hardwareInterface)
    {
        mHardwareInterface = hardwareInterface;
    }

    abstract byte[] GetQuery();

    /** Returns false if already started or if the query could not be sent (FinishedEvent is then raised) */
    public synchronized boolean Start()
    {
        if (mStarted)
            return false;
        mStarted = true;

        try
        {
            mSocket = new MulticastSocket();
            if (mHardwareInterface != null)
                mSocket.setNetworkInterface(NetworkInterface.getByName(mHardwareInterface));
            else
                NetworkProvider.getInstance().bindSocketToWifiNetwork(mSocket);
            byte[] query = GetQuery();
            mSocket.send(new DatagramPacket(query, query.length, InetAddress.getByName(mMulticastIP), mMulticastPort));
        }
        catch (Exception e)
        {
            Finish(false);
            return false;
        }

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() { public void run() { Finish(true); } }, SEARCH_MILLIS);
        new Thread() { public void run() { Receive(); } }.start();
        return true;
    }

    /** Closes the socket, which ends Receive, and raises FinishedEvent once */
    synchronized void Finish(boolean success)
    {
        if (mFinished)
            return;
        mFinished = true;
        if (mTimer != null)
            mTimer.cancel();
        if (mSocket != null)
            mSocket.close();
        FinishedEvent.RaiseEvent(new FinishedEventArgs(success));
    }

    void Receive()
    {
        try
        {
            while (true)
            {
                byte[] data = new byte[9000];
                DatagramPacket packet = new DatagramPacket(data, data.length);
                mSocket.receive(packet); // blocking
                DNSMessage message = DNSMessage.Create(data, packet.getLength(), packet.getAddress().getHostAddress());
                if (message != null && message.IsResponse && message.Answers.size() > 0)
                    DeviceFoundEvent.RaiseEvent(new DeviceFoundEventArgs(message));
            }
        }
        catch (Exception e)
        {
            // the socket was closed by Finish
        }
    }

    public class DeviceFoundEventArgs
    {
        public DNSMessage Message;

        public DeviceFoundEventArgs(DNSMessage message)
        {
            Message = message;
        }
    }

    public class FinishedEventArgs
    {
        public boolean Success;

        public FinishedEventArgs(boolean success)
        {
            Success = success;
        }
    }
}
