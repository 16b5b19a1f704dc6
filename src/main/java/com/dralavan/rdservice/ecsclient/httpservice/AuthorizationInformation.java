/*
 * Holds five strings for one authorized request (message, URL, tenant key, its hash and request
 * type), read and replaced through plain accessors.
 */
package com.dralavan.rdservice.ecsclient.httpservice;

public class AuthorizationInformation {
	private String tenantLK ;

	private String message;

	private String requestType;

	private String url;

	private String tenantLKHash;

	/**
	 * Parameter order differs from field order: message, url, tenantLK, tenantLKHash, requestType.
	 * Swapping two String arguments still compiles, so check the order at call sites.
	 */
	public AuthorizationInformation(String message, String url,String tenantLK, String tenantLKHash, String requestType){
		this.message = message;
		this.url = url;
		this.tenantLK = tenantLK;
		this.tenantLKHash = tenantLKHash;
		this.requestType = requestType;
	}

	public String getMessage() {
		return message;
	}

	public String getRequestType() {
		return requestType;
	}

	public String getTenantLKHash() {
		return tenantLKHash;
	}

	public String getTenantLK() {
		return tenantLK;
	}

	public String getUrl() {
		return url;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public void setTenantLKHash(String tenantLKHash) {
		this.tenantLKHash = tenantLKHash;
	}

	public void setTenantLK(String tenantLK) {
		this.tenantLK = tenantLK;
	}

	public void setUrl(String url) {
		this.url = url;
	}





}
