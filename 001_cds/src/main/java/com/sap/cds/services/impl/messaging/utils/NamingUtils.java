package com.sap.cds.services.impl.messaging.utils;

import com.sap.cds.feature.platform.ApplicationProperties;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds queue and topic names. Names are normalized, and qualifiers are shortened to a
 * 4-character hash.
 */
public class NamingUtils {
	private static final Logger logger = LoggerFactory.getLogger(NamingUtils.class);
	
	/**
     * Get queue for given service
     * Queue consists of: APPNAME/HASH(APPID)/SERVICENAME/HASH(QUALIFIER)
     * Service names contains dots normally. Those are replaced with slashes.
     * 
     * @param fullServiceName Name of CAP service (can be unqualified or qualified)
     * @param config Application properties
     * @return Valid queue name to store the messages
     */
	public static String getQueueName(String fullServiceName, ApplicationProperties config) {
		StringBuilder queue = new StringBuilder(normalizeName(config.getApplicationName()));
        String serviceName;
        String serviceQualifier;
        // The split happens only when a dot follows the first character. ".Srv" stays whole here
        // and normalizes to "/Srv", while getTopicPattern(String, ...) splits it.
        int lastIdx = fullServiceName.lastIndexOf('.');
		if (lastIdx > 0) {
        	// Get the qualifier of the service
        	serviceName = fullServiceName.substring(lastIdx+1);
			serviceQualifier = fullServiceName.substring(0, lastIdx);
		} else {
			serviceName = fullServiceName;
			serviceQualifier = "";
		}
		queue.append('/');
		queue.append(getShortHash(config.getApplicationId()));
    	queue.append('/');
    	queue.append(normalizeName(serviceName));
    	queue.append('/');
    	// An unqualified service hashes the empty string, so the name always has four segments,
    	// e.g. "myapp/<hash(appId)>/CatalogService/<hash("my.bookshop")>".
    	queue.append(getShortHash(serviceQualifier));
        
		return queue.toString();
	}

	/**
     * Get queue for given service
     * Queue consists of: APPNAME/HASH(APPID)/SERVICENAME/HASH(QUALIFIER)
     * Service names contains dots normally. Those are replaced with slashes.
     * 
     * @param service CDS service definition
     * @param config Application properties
     * @return Valid queue name to store the messages
     */
	public static String getQueueName(CdsService service, ApplicationProperties config) {
		StringBuilder queue = new StringBuilder(normalizeName(config.getApplicationName()));
		queue.append('/');
		queue.append(getShortHash(config.getApplicationId()));
    	queue.append('/');
		queue.append(normalizeName(service.getName()));
		queue.append('/');
		queue.append(getShortHash(service.getQualifier()));
    	
		return queue.toString();
	}

	/**
	 * Get Topic name for a service.
	 * Dots in names are converted to slashes (/)
	 * Topic consists of: CAP/SERVICENAME/HASH(QUALIFIER)[/ENTITYNAME]/EVENTNAME. Attention, wildcards * will not be replaced.
	 * 
	 * @param service CDS service definition
	 * @param entity CDS entity definition (optional)
	 * @param event Event name
	 * @return Valid topic name
	 */
	public static String getTopicPattern(CdsService service, CdsEntity entity, String event) {
		StringBuilder topic = new StringBuilder("CAP/");
    	topic.append(normalizeName(service.getName()));
    	topic.append('/');
    	topic.append(getShortHash(service.getQualifier()));
    	if (entity != null) {
	    	topic.append('/');
		    topic.append(normalizeName(entity.getName()));
    	}
    	topic.append('/');
    	topic.append(normalizeName(event));
    	
    	return topic.toString();
	}

	/**
	 * Get Topic name for a service.
	 * Dots in names are converted to slashes (/)
	 * Topic consists of: CAP/SERVICENAME/HASH(QUALIFIER)[/ENTITYNAME]/EVENTNAME. Attention, wildcards * will not be replaced.
	 * 
	 * @param service CDS service name (can be unqualified or qualified)
	 * @param entity CDS entity definition (optional)
	 * @param event Event name
	 * @return Valid topic name
	 */
	public static String getTopicPattern(String service, CdsEntity entity, String event) {
		// The qualified entity name is passed on, so the String overload can check that it belongs
		// to this service.
		return getTopicPattern(service, entity != null ? entity.getName() : null, event);
	}

	/**
	 * Get Topic name for a service.
	 * No replacement of special characters like * will be done!
	 * Convention: CAP / [SERVICE NAME] / [HASH VALUE SERVICE QUALFIER] / [ENTITY NAME] / [EVENT NAME]
	 * Dots in names are replaced by slashes (/)
	 * 
	 * @param fullServiceName CDS service name (can be unqualified or qualified)
	 * @param entityName CDS entity name (optional)
	 * @param event Event name
	 * @return Valid topic name
	 */
	public static String getTopicPattern(String fullServiceName, String entityName, String event) {
		StringBuilder topic = new StringBuilder("CAP/");
		
		String serviceName;
        String serviceQualifier;
        int lastIdx = fullServiceName.lastIndexOf('.');
		if (lastIdx >= 0) {
        	// Get the qualifier of the service
        	serviceName = fullServiceName.substring(lastIdx + 1);
        	serviceQualifier = fullServiceName.substring(0, lastIdx);
		} else {
	    	serviceName = fullServiceName;
	    	serviceQualifier = "";
		}
		
		topic.append(normalizeName(serviceName));
		topic.append('/');
		topic.append(getShortHash(serviceQualifier));
    	if (entityName != null) {
			lastIdx = entityName.lastIndexOf('.');
			// An unqualified entity name is appended without checking its service.
			if (lastIdx >= 0) {
	        	// Get the qualifier of the entity
	        	serviceName = entityName.substring(lastIdx + 1);
	        	serviceQualifier = entityName.substring(0, lastIdx);

				// Make sure the service of the entity matches the service instance!
				if (!serviceQualifier.equals(fullServiceName)) {
					throw new ErrorStatusException(CdsErrorStatuses.MISDIRECTED_ENTITY, fullServiceName, entityName);
				}

				topic.append('/');
				topic.append(normalizeName(serviceName));
			} else {
		    	topic.append('/');
		    	topic.append(normalizeName(entityName));
			}
    	}
    	topic.append('/');
    	topic.append(normalizeName(event));
    	
    	return topic.toString();
	}

	/**
	 * Normalize name: replace all invalid chars (except . and *) and replace dots with slashes
	 * @param name Name to normalize
	 * @return Normalized name
	 */
	public static String normalizeName(String name) {
		// Invalid characters are removed first and dots are turned into slashes afterwards, e.g.
		// "my-app.v2" becomes "myapp/v2". "*" is kept so wildcards survive in topic patterns.
		return name
				.replaceAll("[^a-zA-Z0-9\\*\\.]", "")
				.replace('.', '/');
	}

	/**
	 * Get hash (4 chars) for a text
	 * @param text Text to hash
	 * @return Short hash, or the text itself if hashing fails
	 */
	private static String getShortHash(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(text.getBytes("UTF-8"));
			byte[] digest = md.digest();

			StringBuffer sb = new StringBuffer();
			// Use only first 2 bytes, which gives a MD5 length of 4 chars
			for (int i = 0; i < digest.length && i < 2; i++) {
				sb.append(String.format("%02x", digest[i] & 0xff));
			}
		    
			return sb.toString();
		} catch(UnsupportedEncodingException ex) {
			logger.error("Could not get UTF-8 bytes of String '{}'", text, ex);
		} catch(NoSuchAlgorithmException ex) {
			logger.error("Could not get MD5 algorithm", ex);
		}
		
		// Do not hash the qualifier, just use it without change
		return text;
	}
}
