/*
 * Lists the HTTP methods the request wrappers support, each holding its method name as a string,
 * with a lookup from a name.
 */
package com.ibm.team.integration.sdk.toolkit.sso.datatype.extended;

public enum HttpMethodsEnum {
	HEAD("HEAD"),
	GET("GET"),
	DELETE("DELETE"),
	OPTIONS("OPTIONS"),
	TRACE("TRACE"),
	POST("POST"),
	PUT("PUT"),
	PATCH("PATCH");
	
	private String value = null;
	
	private HttpMethodsEnum(String value){
		this.value = value;
	}
	
	public String getValue(){
		return value;
	}
	
	/**
	 * Matching ignores case, so "post" returns POST; null or an unlisted name such as "CONNECT"
	 * throws IllegalArgumentException.
	 */
	public static HttpMethodsEnum getEnum(String value){
		
		if(value == null){
			throw new IllegalArgumentException("HttpMethodEnum cannot be null");
		}
		
		for(HttpMethodsEnum v : values()){
			if(value.equalsIgnoreCase(v.getValue())){
				return v;
			}
		}
		
		throw new IllegalArgumentException("Unsupported HttpMethodsEnum Value");
	}
}
