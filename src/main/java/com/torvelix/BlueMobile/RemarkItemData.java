/*
 * Pairs a numeric id with remark text; toString renders it as "3. text".
 */
package com.torvelix.BlueMobile;

public class RemarkItemData {
	public int id;
	public String remark;

	public RemarkItemData(int id, String remark) {
		this.id = id;
		this.remark = remark;
	}

	@Override
	public String toString() {
		return id + ". " + remark;
	}
}
