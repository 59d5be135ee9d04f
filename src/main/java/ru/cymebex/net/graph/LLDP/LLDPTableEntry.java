/*
 * Holds one neighbour row of the LLDP remote table: the remote chassis identity, the remote port,
 * descriptive text, and the local port on the polled device that sees the neighbour. It has plain
 * getters and setters with no checks.
 */
package ru.cymebex.net.graph.LLDP;

public class LLDPTableEntry {
    /**
     * The three descriptive strings default to empty. The chassis and port ids and subtypes stay
     * null until set.
     */
    private String remoteSysName = "";
    private String remoteSysDesc = "";
    private String remotePortDesc = "";
    /**
     * For an IPv4 network-address subtype, LLDPTableReader stores this as dotted decimal rather
     * than the raw octet text.
     */
    private String remoteChassisId;
    private ChassisIdSubtype remoteChassisIdSubtype;

    private String remotePortId;
    /**
     * LLDPTableReader sets this to unsupported, with an empty port id, when the agent reports no
     * port subtype.
     */
    private PortType remotePortType;

    /**
     * These identify the polled device's own port, taken from the local port table row that the
     * entry's index points to.
     */
    private PortType localPortType;
    private String localPortId;

    public PortType getLocalPortType() {
        return localPortType;
    }

    public void setLocalPortType(PortType localPortType) {
        this.localPortType = localPortType;
    }

    public String getLocalPortId() {
        return localPortId;
    }

    public void setLocalPortId(String localPortId) {
        this.localPortId = localPortId;
    }

    public ChassisIdSubtype getRemoteChassisIdSubtype() {
        return remoteChassisIdSubtype;
    }

    public void setRemoteChassisIdSubtype(ChassisIdSubtype remoteChassisIdSubtype) {
        this.remoteChassisIdSubtype = remoteChassisIdSubtype;
    }

    public String getRemoteSysName() {
        return remoteSysName;
    }

    public void setRemoteSysName(String remoteSysName) {
        this.remoteSysName = remoteSysName;
    }

    public String getRemoteSysDesc() {
        return remoteSysDesc;
    }

    public void setRemoteSysDesc(String remoteSysDesc) {
        this.remoteSysDesc = remoteSysDesc;
    }

    public String getRemotePortDesc() {
        return remotePortDesc;
    }

    public void setRemotePortDesc(String remotePortDesc) {
        this.remotePortDesc = remotePortDesc;
    }

    public String getRemotePortId() {
        return remotePortId;
    }

    public void setRemotePortId(String remotePortId) {
        this.remotePortId = remotePortId;
    }

    public PortType getRemotePortType() {
        return remotePortType;
    }

    public void setRemotePortType(PortType remotePortType) {
        this.remotePortType = remotePortType;
    }

    public String getRemoteChassisId() {
        return remoteChassisId;
    }

    public void setRemoteChassisId(String remoteChassisId) {
        this.remoteChassisId = remoteChassisId;
    }
}
