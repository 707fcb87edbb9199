package com.evmenex.ubibot.plugin;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPv4 addresses as WifiInfo and DhcpInfo hold them: an int whose lowest byte is the first part
 * of the address, so 0x0101A8C0 is 192.168.1.1.
 */
public class SensorItem {

    private static byte[] intToBytes(int address) {
        return new byte[]{(byte) address, (byte) (address >> 8), (byte) (address >> 16), (byte) (address >> 24)};
    }

    public static InetAddress intToInetAddress(int address) throws UnknownHostException {
        return InetAddress.getByAddress(intToBytes(address));
    }

    public static String intToString(int address) {
        byte[] bytes = intToBytes(address);
        return String.format("%d.%d.%d.%d", bytes[0] & 0xFF, bytes[1] & 0xFF, bytes[2] & 0xFF, bytes[3] & 0xFF);
    }
}
