/*
 * Stand-in (stubs/) for the P2P SDK's session information record, filled by the stand-in
 * IOTCAPIs.IOTC_Session_Check. Only the fields the app reads.
 */
package com.tutk.IOTC;

public class St_SInfo {
    public byte[] RemoteIP = new byte[17];
    public int RemotePort;
    /** 0 P2P, 1 relay, 2 LAN. */
    public byte Mode;
    public byte NatType;
    public int IOTCVersion;
}
