/*
 * Plain holder for one branch's contact details, working hours and map position. BranchesFragment
 * fills one per JSON item through the setters. BranchAdapter reads title and address directly from
 * the fields. BranchMapFragment reads the title, id and coordinates through the getters.
 */
package grand.kreidie;

public class Branch {
	/**
	 * Left at 0 unless set; it also ends each back-stack entry name, as in "Main,b7" for id 7.
	 */
	int id;
	/**
	 * Every text field starts as an empty string, so a branch whose setter was never called reads
	 * "" rather than null.
	 */
	String title="";
	String address="";
	String fax="";
	String phone1="";
	String phone2="";
	String mail="";
	String fromWorking="";
	String toWorking="";
	String phone1Whats="";
	String phone2Whats="";
	/**
	 * The coordinates are boxed and start at 0.0, which places an unset branch at latitude 0,
	 * longitude 0 on the map.
	 */
	Double latitude = 0.0;
	Double longitude =0.0;

	public void setPhone2Whats(String phone2Whats) {
		this.phone2Whats = phone2Whats;
	}

	public void setPhone1Whats(String phone1Whats) {
		this.phone1Whats = phone1Whats;
	}

	public void setFromWorking(String fromWorking) {
		this.fromWorking = fromWorking;
	}

	public void setToWorking(String toWorking) {
		this.toWorking = toWorking;
	}

	public String getFromWorking() {
		return fromWorking;
	}

	public String getToWorking() {
		return toWorking;
	}

	public String getPhone2Whats() {
		return phone2Whats;
	}

	public String getPhone1Whats() {
		return phone1Whats;
	}

	public void setId(int id) {
		this.id = id;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setFax(String fax) {
		this.fax = fax;
	}
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	public void setPhone1(String phone1) {
		this.phone1 = phone1;
	}
	public void setPhone2(String phone) {
		this.phone2 = phone;
	}
	public void setMail(String mail) {
		this.mail = mail;
	}
	public int getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getAddress() {
		return address;
	}
	public Double getLatitude() {
		return latitude;
	}
	public Double getLongitude() {
		return longitude;
	}
	public String getPhone1() {
		return phone1;
	}
	public String getPhone2() {
		return phone2;
	}
	public String getMail() {
		return mail;
	}




}
