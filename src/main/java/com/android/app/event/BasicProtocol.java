package com.android.app.event;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 负责解析出标准指令
 */
public class BasicProtocol {

	private final Pattern pattern = Pattern.compile("^([^:]+)://([^/]+)(?:/(.+))?$");
	private String name;
	private String target;
	private String param;
	private String NULLSTRING  = "";
	/**
	 * 1.解析协议 
	 */
	public BasicProtocol (String protocol) {
		
		Matcher m = pattern.matcher(protocol);   
		// With no match, all three fields stay null and the getters return "".
		if (m.find()) {
			name = m.group(1);
			target = m.group(2);
			param = m.group(3);
		}
	}
	
	/**
	 * Never returns null, so callers can compare with equals directly.
	 */
	public String getName() {
		if (null == name) {
			return NULLSTRING;
		}
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getTarget() {
		if (null == target) {
			return NULLSTRING;
		}
		return target;
	}
	
	public void setTarget(String target) {
		this.target = target;
	}
	
	public String getParam() {
		if (null == param) {
			return NULLSTRING;
		}
		return param;
	}
	
	public void setParam(String param) {
		this.param = param;
	}

}
