package com.ibm.team.integration.sdk.toolkit.sso.adapters;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.IHttpEntity;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;

/**
 * Wrapper class for {@link IHttpEntity} to adapt it to apache {@link HttpEntity}.
 *
 */
public class EntityAdapter {
	
	private IHttpEntity entity = null;
	
	/**
	 * Constructor of {@link EntityAdapter}.
	 * @param entity {@link IHttpEntity}. Must not be null, 
	 * 				or there will be an {@link IllegalArgumentException} thrown.
	 * @exception IllegalArgumentException is thrown when the entity is null.
	 */
	public EntityAdapter(IHttpEntity entity) {
		if (null == entity) {
			throw new IllegalArgumentException("Cannot construct adapter with null entity object");
		}
		this.entity = entity;
	}
	
	static public EntityAdapter getInstance(IHttpEntity entity) {
		return new EntityAdapter(entity);
	}
	
	public IHttpEntity getEntity() {
		return entity;
	}

	
	/**
	 * Get apache form HttpEntity of {@link IHttpEntity} from {@link #getEntity()} using getter APIs of {@link IHttpEntity}.
	 * 
	 * @return HttpEntity 
	 * @throws IOException 
	 * @throws IllegalStateException 
	 * 
	 */
	public HttpEntity getApacheHttpEntity() throws IllegalStateException, IOException{
		
		// No body is read here. The stream from getContent is attached directly, so the result can
		// be re-read only if that stream can be.
		BasicHttpEntity apacheEntity = new BasicHttpEntity();
		
		apacheEntity.setChunked(entity.isChunked());
		apacheEntity.setContentType(entity.getContentType());
		apacheEntity.setContentLength(entity.getContentLength());
		apacheEntity.setContentEncoding(entity.getContentEncoding());
		apacheEntity.setContent(entity.getContent());
		
		return apacheEntity;
	}
	
	

}
