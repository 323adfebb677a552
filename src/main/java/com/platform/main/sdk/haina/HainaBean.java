/*
 * Plain data holder for one stored analytics event, with a getter and setter per field and no
 * checks on the values set.
 */
package com.platform.main.sdk.haina;

/**
 * One analytics event (one row of HainaDBTabels.Table_Name): row id, time added (ms), upload url,
 * game id, event data and its sign.
 */
public class HainaBean {
	private int id;
	private String timestamp;
	private String url;
	/**
	 * The six fields are independent; nothing here ties appid, content and sign together, so
	 * whoever fills the bean must set them consistently.
	 */
	private String appid;
	private String content;
	private String sign;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	/**
	 * Prints every field, content and sign included, so the whole event shows up wherever the bean
	 * is logged.
	 */
	@Override
	public String toString() {
		return "HainaBean{id=" + id + ", timestamp=" + timestamp + ", url=" + url + ", appid=" + appid
				+ ", content=" + content + ", sign=" + sign + "}";
	}
}
