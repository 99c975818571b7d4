package com.syvobex.express.entity;

/**
 * A mark a courier can put on a sent record (未送达, 已送达, ...); img is its drawable. Held in
 * memory only.
 */
public class MarkTemplate {

	private String id;
	private String text;//标记文字
	/**
	 * A drawable resource id, not a path; it is 0 when the no-arg constructor was used and it was
	 * never set.
	 */
	private int img;//标记图标
	private String type;//类型
	private String isDel;//是否删除
	private String userId;//所属快递员

	public MarkTemplate() {
	}

	/**
	 * Leaves type, isDel and userId null.
	 */
	public MarkTemplate(String id, String text, int img) {
		this.id = id;
		this.text = text;
		this.img = img;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public int getImg() {
		return img;
	}
	public void setImg(int img) {
		this.img = img;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getIsDel() {
		return isDel;
	}
	public void setIsDel(String isDel) {
		this.isDel = isDel;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

}
