/*
 * Holds one notification's type, code, status, texts, link and time windows in public fields,
 * which are all set by the constructor.
 */
package com.brivovia.gamecenter.pojo;

public class NotificationsInfo {
	public int type;
	public int code;
	public int status;
	public int fromGcm;
	public long valid_start; 
	public long valid_end; 
	public String show_start;
	public String show_end;
	public String title;
	public String content;
	public long show_time;
	public String url;

	/**
	 * Takes code before type, the reverse of the field order, so callers must follow this
	 * signature.
	 */
	public NotificationsInfo(int code, int type, String title, String content, long show_time,
			String url, int status, long valid_start, long valid_end,
			String show_start, String show_end, int fromGcm) {
		this.type = type;
		this.code = code;
		this.title = title;
		this.content = content;
		this.show_time = show_time;
		this.url = url;
		this.status = status;
		this.valid_start = valid_start;
		this.valid_end = valid_end;
		this.show_start = show_start;
		this.show_end = show_end;
		this.fromGcm = fromGcm;
	}
}
