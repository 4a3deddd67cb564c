/*
 * Builds request wrappers for each HTTP method and replaces a null header group with an empty one.
 * GET, DELETE, HEAD, OPTIONS and TRACE yield a plain RequestWrapper, while PATCH, POST and PUT
 * yield an EntityEnclosingRequestWrapper whose entity defaults to a zero-length stream.
 * createRequestWrapper picks among these creators by method.
 */
package com.ibm.team.integration.sdk.toolkit.sso.datatype.extended;

import java.io.ByteArrayInputStream;
import java.net.URI;

public class RequestWrapperFactory {

	/**
	 * The one-argument creators always build a fresh header group, so headers added later belong
	 * to this request alone.
	 */
	public static RequestWrapper createGET(URI requestURI){
		return new RequestWrapper(requestURI,HttpMethodsEnum.GET,new HeaderGroup());
	}
	
	/**
	 * A non-null group is stored by the wrapper as it is, not copied, so headers added to the
	 * request also appear in the caller's group and the other way round.
	 */
	public static RequestWrapper createGET(URI requestURI, HeaderGroup headerGroup){
		return new RequestWrapper(requestURI,HttpMethodsEnum.GET,nullCheckHeaderGroup(headerGroup));
	}
	
	public static RequestWrapper createDELETE(URI requestURI){
		return new RequestWrapper(requestURI,HttpMethodsEnum.DELETE,new HeaderGroup());
	}
	
	public static RequestWrapper createDELETE(URI requestURI, HeaderGroup headerGroup){
		return new RequestWrapper(requestURI,HttpMethodsEnum.DELETE,nullCheckHeaderGroup(headerGroup));
	}
	
	public static RequestWrapper createHEAD(URI requestURI){
		return new RequestWrapper(requestURI,HttpMethodsEnum.HEAD,new HeaderGroup());
	}
	
	public static RequestWrapper createHEAD(URI requestURI, HeaderGroup headerGroup){
		return new RequestWrapper(requestURI,HttpMethodsEnum.HEAD,nullCheckHeaderGroup(headerGroup));
	}
	
	public static RequestWrapper createOPTIONS(URI requestURI){
		return new RequestWrapper(requestURI,HttpMethodsEnum.OPTIONS, new HeaderGroup());
	}
	
	public static RequestWrapper createOPTIONS(URI requestURI, HeaderGroup headerGroup){
		return new RequestWrapper(requestURI,HttpMethodsEnum.OPTIONS,nullCheckHeaderGroup(headerGroup));
	}
	
	public static RequestWrapper createTRACE(URI requestURI){
		return new RequestWrapper(requestURI,HttpMethodsEnum.TRACE, new HeaderGroup());
	}
	
	public static RequestWrapper createTRACE(URI requestURI, HeaderGroup headerGroup){
		return new RequestWrapper(requestURI,HttpMethodsEnum.TRACE,nullCheckHeaderGroup(headerGroup));
	}
	
	/**
	 * Starts with an empty body, a zero-byte stream of length 0, so getEntity returns a usable
	 * entity until it is replaced. The declared return type is RequestWrapper, so callers cast to
	 * EntityEnclosingRequestWrapper to reach the entity.
	 */
	public static RequestWrapper createPATCH(URI requestURI){
		return new EntityEnclosingRequestWrapper(requestURI,HttpMethodsEnum.PATCH, new HeaderGroup(), new InputStreamEntityWrapper(new ByteArrayInputStream(new byte[0]),0));
	}
	
	public static RequestWrapper createPATCH(URI requestURI, HeaderGroup headerGroup,IHttpEntity entity){
		return new EntityEnclosingRequestWrapper(requestURI,HttpMethodsEnum.PATCH,nullCheckHeaderGroup(headerGroup),nullCheckHttpEntity(entity));
	}
	
	public static RequestWrapper createPOST(URI requestURI){
		return new EntityEnclosingRequestWrapper(requestURI,HttpMethodsEnum.POST, new HeaderGroup(), new InputStreamEntityWrapper(new ByteArrayInputStream(new byte[0]),0));
	}
	
	public static RequestWrapper createPOST(URI requestURI, HeaderGroup headerGroup,IHttpEntity entity){
		return new EntityEnclosingRequestWrapper(requestURI,HttpMethodsEnum.POST,nullCheckHeaderGroup(headerGroup),nullCheckHttpEntity(entity));
	}
	
	public static RequestWrapper createPUT(URI requestURI){
		return new EntityEnclosingRequestWrapper(requestURI,HttpMethodsEnum.PUT, new HeaderGroup(), new InputStreamEntityWrapper(new ByteArrayInputStream(new byte[0]),0));
	}
	
	public static RequestWrapper createPUT(URI requestURI, HeaderGroup headerGroup,IHttpEntity entity){
		return new EntityEnclosingRequestWrapper(requestURI,HttpMethodsEnum.PUT,nullCheckHeaderGroup(headerGroup),nullCheckHttpEntity(entity));
	}
	
	/**
	 * The entity is dropped for GET, DELETE, HEAD, OPTIONS and TRACE. A null httpMethod throws
	 * NullPointerException from the enum switch before any case runs.
	 */
	public static RequestWrapper createRequestWrapper(URI requestURI, HeaderGroup headerGroup,IHttpEntity entity, HttpMethodsEnum httpMethod){
		switch (httpMethod) {
			case GET: 
				return RequestWrapperFactory.createGET(requestURI,headerGroup);
			case DELETE: 
				return RequestWrapperFactory.createDELETE(requestURI,headerGroup);
			case HEAD: 
				return RequestWrapperFactory.createHEAD(requestURI,headerGroup);
			case OPTIONS: 
				return RequestWrapperFactory.createOPTIONS(requestURI,headerGroup);
			case TRACE: 
				return RequestWrapperFactory.createTRACE(requestURI,headerGroup);
			case PATCH: 
				return RequestWrapperFactory.createPATCH(requestURI,headerGroup,entity);
			case POST: 
				return RequestWrapperFactory.createPOST(requestURI,headerGroup,entity);
			case PUT: 
				return RequestWrapperFactory.createPUT(requestURI,headerGroup,entity);
		}
		// Reached only if the enum gains a constant with no case here; each current constant
		// returns above.
		throw new IllegalArgumentException("Illegal HttpMethodsEnum specified in creating the RequestWrapper");
	}
	
	/**
	 * For example, createGET(uri, null) gets a new empty group, so later addHeader calls on the
	 * request have a group to write to.
	 */
	private static HeaderGroup nullCheckHeaderGroup(HeaderGroup headerGroup){
		if(headerGroup == null){
			return new HeaderGroup();
		}else{
			return headerGroup;
		}
	}
	
	/**
	 * Gives the same zero-length body the one-argument creators use, so createPOST(uri, null,
	 * null) builds the same request as createPOST(uri).
	 */
	private static IHttpEntity nullCheckHttpEntity(IHttpEntity entity){
		if(entity == null){
			return new InputStreamEntityWrapper(new ByteArrayInputStream(new byte[0]),0);
		}else{
			return entity;
		}
	}
}
