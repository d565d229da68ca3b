/*
 * Holds the data for one device entry: its id, name, address, login name and password, MAC,
 * service and enable values, and the holder's rights. Setters mostly return this for chaining.
 * Equality and hashing depend on devId alone, so two entries with the same id match in collections
 * even when their other fields differ.
 */
package android.goscam.anc.bin;

public class AncDevice {

	private String p2pIp;
	private String devId;		// 如:01010101XXXX01234
	private String devName;		// 如:my-iPhone, my-Camera
	private String devUsr;
	private String devPasswd;
    /**
     * Not set by the constructor, so it stays null until setDevMAC is called.
     */
    private String devMAC;		// 如:112233445566
    private int service;
    private int enable;
    private int rights;		//用户权力:0为设备所有者 other 为分享者

	/**
	 * All fields except devMAC are filled in here. A rights value of 0 makes isDevOwner true.
	 */
	public AncDevice(String p2pIp, String devId, String devName, String devUsr, String devPasswd, int service, int enable, int rights) {
		this.p2pIp = p2pIp;
		this.devId = devId;
		this.devName = devName;
		this.devUsr = devUsr;
		this.devPasswd = devPasswd;
		this.service = service;
		this.enable = enable;
		this.rights = rights;
	}

	public String getDevId() {
		return this.devId;
	}
	
	public AncDevice setDevId(String devId) {
		this.devId = devId;
		return this;
	}
	
	public String getP2pIp() {
		return p2pIp;
	}

	public AncDevice setP2pIp(String p2pIp) {
		this.p2pIp = p2pIp;
		return this;
	}

	public String getDevMAC() {
		return this.devMAC;
	}

	public AncDevice setDevMAC(String devMAC) {
		this.devMAC = devMAC;
		return this;
	}

    public String getDevUsr() {
		return this.devUsr;
	}
	
	public AncDevice setDevUsr(String devUsr) {
		this.devUsr = devUsr;
		return this;
	}

    public String getDevPasswd() {
		return this.devPasswd;
	}

	public AncDevice setDevPasswd(String devPasswd) {
		this.devPasswd = devPasswd;
		return this;
	}

    public String getDevName() {
		return this.devName;
	}

	public AncDevice setDevName(String devName) {
		this.devName = devName;
		return this;
	}

	public int getEnable() {
		return this.enable;
	}

	public AncDevice setEnable(int enable) {
		this.enable = enable;
		return this;
	}
	public int getService() {
	return this.service;
	}

	public AncDevice setService(int service) {
		this.service = service;
		return this;
	}
	
	@Override
	public boolean equals(Object object) {
		if (object == null || !(object instanceof AncDevice)) {
        	return false;
		}
		// devId on this object must not be null, because its equals is called directly. The other
		// object's devId may be null, which gives false.
		return this.devId.equals(((AncDevice)object).devId);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: entries with the same devId get the same hash, and a null devId
		// hashes to 0.
		return this.devId == null ? 0 : this.devId.hashCode();
	}
	
	@Override
	public String toString() {
		// The rights field is left out of this text.
		StringBuilder buff = new StringBuilder();
        buff.append(this.getClass().getSimpleName());
        buff.append(": devId=").append(this.devId);
        buff.append(", devName=").append(this.devName);
        buff.append(", p2pIp=").append(this.p2pIp);
        buff.append(", devUsr=").append(this.devUsr);
        buff.append(", devPasswd=").append(this.devPasswd);
        buff.append(", devMAC=").append(this.devMAC);
        buff.append(", service=").append(this.service);
        buff.append(", enable=").append(this.enable);
        return buff.toString();
	}

	/**
	 * Only the exact value 0 counts as owner. Every other value, negatives included, is treated as
	 * a shared holder.
	 */
	public boolean isDevOwner() {
		return rights == 0;
	}

	public int getRights() {
		return rights;
	}

	public void setRights(int rights) {
		this.rights = rights;
	}
}
