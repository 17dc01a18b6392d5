/*
 * Holds the values of one taxi order behind plain getters and setters, except the address, which
 * is either set whole or rebuilt from the settlement, district, public place and house number
 * parts on each call to getAddress.
 */
package hu.aldenex;

import java.util.Date;

/**
 * The values of one taxi order, as filled in on the order form.
 */
public class TaxiOrderModel {

	private String name;
	private String phone;
	private String settlement;
	private String district;
	private String publicPlace;
	private String houseNo;
	private String addressRemark;
	private String address;
	private Date date;
	/**
	 * Boxed, so it stays null until setNow is called.
	 */
	private Boolean now;
	private int passengerNo;
	private String type;
	private String smoking;
	private String remark;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setSettlement(String settlement) {
		this.settlement = settlement;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public void setPublicPlace(String publicPlace) {
		this.publicPlace = publicPlace;
	}

	public void setHouseNo(String houseNo) {
		this.houseNo = houseNo;
	}

	public String getAddressRemark() {
		return addressRemark;
	}

	public void setAddressRemark(String addressRemark) {
		this.addressRemark = addressRemark;
	}

	/**
	 * Returns the address that was set (found by GPS); when there is none, the address made from
	 * the parts entered by hand, or null when no part was entered.
	 */
	public String getAddress() {
		// A set address takes precedence over any entered parts.
		if (address != null) {
			return address;
		}
		String[] parts = { settlement, district, publicPlace, houseNo };
		// Separator put before each part, used only when an earlier part was appended, so the
		// settlement's is never used; settlement A, empty district, public place B and house
		// number 7 give "A, B 7".
		String[] separators = { "", ", ", ", ", " " };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			// Null and empty parts are skipped together with their separator.
			if (parts[i] != null && parts[i].length() > 0) {
				if (sb.length() > 0) {
					sb.append(separators[i]);
				}
				sb.append(parts[i]);
			}
		}
		// An empty builder means every part was null or empty.
		return sb.length() > 0 ? sb.toString() : null;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Boolean isNow() {
		return now;
	}

	public void setNow(Boolean now) {
		this.now = now;
	}

	public int getPassengerNo() {
		return passengerNo;
	}

	public void setPassengerNo(int passengerNo) {
		this.passengerNo = passengerNo;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSmoking() {
		return smoking;
	}

	public void setSmoking(String smoking) {
		this.smoking = smoking;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
