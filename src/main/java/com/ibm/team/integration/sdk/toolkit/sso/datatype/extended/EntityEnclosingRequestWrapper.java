/*
 * Adds an optional body entity to a request wrapper, so methods that carry a payload keep their
 * URI, method and headers in the superclass and only the body here.
 */
package com.ibm.team.integration.sdk.toolkit.sso.datatype.extended;

import java.net.URI;

public class EntityEnclosingRequestWrapper extends RequestWrapper{

	/**
	 * Stays null after the first three constructors unless set later; the factory's PATCH, POST
	 * and PUT creators pass a non-null entity.
	 */
	private IHttpEntity entity;
	
	protected EntityEnclosingRequestWrapper() {
		super();
	}
	
	protected EntityEnclosingRequestWrapper(URI requestURI, HttpMethodsEnum httpMethod) {
		super(requestURI,httpMethod);
	}
	
	protected EntityEnclosingRequestWrapper(URI requestURI, HttpMethodsEnum httpMethod, HeaderGroup headerGroup) {
		super(requestURI,httpMethod,headerGroup);
	}
	
	protected EntityEnclosingRequestWrapper(URI requestURI, HttpMethodsEnum httpMethod, HeaderGroup headerGroup, IHttpEntity entity) {
		super( requestURI, httpMethod, headerGroup );
		this.entity = entity;
	}
	
	/**
	 * @return the entity
	 */
	public IHttpEntity getEntity() {
		return entity;
	}

	/**
	 * @param entity the entity to set
	 */
	public void setEntity(IHttpEntity entity) {
		this.entity = entity;
	}

}
