/*
 * Builds a Wake-on-LAN packet and broadcasts it over UDP, reporting the outcome as a message
 * string instead of throwing.
 */
package com.solvonix.sabconnect.helpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WakeOnLan {
    public static final int PORT = 9;

    // Sends the magic packet (6 x 0xFF, then the MAC 16 times) to the broadcast address
    public static String WakePC(String broadcastAddress, String macAddress) {
        try {
            // Accepts ':' or '-' separators, for example "00-11-22-33-44-55". Each part is parsed
            // as hex, so a bad digit throws and is reported as the failure message.
            String[] hex = macAddress.trim().split("[:\\-]");
            if (hex.length != 6)
                return "Invalid MAC address: " + macAddress;
            byte[] mac = new byte[6];
            for (int i = 0; i < 6; i++)
                mac[i] = (byte) Integer.parseInt(hex[i], 16);

            // 6 + 16 * 6 = 102 bytes in total.
            byte[] bytes = new byte[6 + 16 * mac.length];
            for (int i = 0; i < 6; i++)
                bytes[i] = (byte) 0xff;
            // Steps by 6 from offset 6, placing the 16 MAC copies end to end up to byte 101.
            for (int i = 6; i < bytes.length; i += mac.length)
                System.arraycopy(mac, 0, bytes, i, mac.length);

            DatagramSocket socket = new DatagramSocket();
            try {
                socket.setBroadcast(true);
                socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(broadcastAddress.trim()), PORT));
            } finally {
                socket.close();
            }
            return "Wake-on-LAN packet sent to " + macAddress;
        } catch (Exception e) {
            return "Failed to send Wake-on-LAN packet: " + e.getMessage();
        }
    }
}
