package edu.asu.cas.riak;

import com.basho.riak.client.RiakClient;
import com.basho.riak.client.RiakConfig;
import com.basho.riak.client.RiakObject;
import com.basho.riak.client.response.BucketResponse;
import com.basho.riak.client.response.FetchResponse;
import com.basho.riak.client.response.HttpResponse;
import com.basho.riak.client.response.StoreResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jasig.cas.services.RegisteredService;
import org.jasig.cas.services.RegisteredServiceImpl;
import org.jasig.cas.services.ServiceRegistryDao;

/**
 * Riak implementation of the service registry.
 * 
 */
public class RiakServiceRegistryDao implements ServiceRegistryDao {

    private static final class UnescapingJsonStringDeserializer implements JsonDeserializer<String>, JsonSerializer<String> {
        public String deserialize (JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException { 
            // Reverse HTML entity escaping in string values.
            String escapedValue = json.getAsString();
            if (escapedValue == null) {
                return null;
            }
            return StringEscapeUtils.unescapeHtml(escapedValue);
        }
        public JsonElement serialize (String value, Type type, JsonSerializationContext context) {
            // Escape on write, so the unescaping on read gives back the same string.
            return new JsonPrimitive(StringEscapeUtils.escapeHtml(value));
        }
    }

    /**
     * This bucket should only be read and written to from inside this class.
     */
	protected static final String SERVICES_BUCKET = "cas_registered_services";

    
    private static final Logger logger = Logger.getLogger(RiakServiceRegistryDao.class);
    

    /**
     * A RiakClient instance per thread, configured with the timeouts and maximum connections.
     */
    private final ThreadLocal<RiakClient> riak;
    
    private final Gson gson;
    
    /**
     * @param url The Riak URL.
     * @param timeoutMilliseconds The timeout for the connection and socket.
     * @param maxConnections The maximum number of connections in the pool.
     */
    public RiakServiceRegistryDao(String url, int timeoutMilliseconds, int maxConnections) {
        // Logs the connection settings when trace logging is on.
        logger.trace("new RiakServiceRegistryDaoImpl(\"" + url + "\", " + timeoutMilliseconds + ", " + maxConnections + ")");
        
        // Each thread builds its own connection manager, so maxConnections limits each thread's
        // pool, not the total across threads.
        this.riak = getRiakClient(url, timeoutMilliseconds, maxConnections);
        this.gson = getGson();
    }

    
    /**
     * Override this factory function if you need specially configured instances of RiakClient.
     */
    protected ThreadLocal<RiakClient> getRiakClient(final String url, final int timeoutMilliseconds, final int maxConnections) {
        return new ThreadLocal<RiakClient>() {
            @Override
            public RiakClient initialValue() {
            	MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
            	connectionManager.getParams().setIntParameter("http.connection.timeout", timeoutMilliseconds);
            	connectionManager.getParams().setIntParameter("http.socket.timeout",     timeoutMilliseconds);
            	connectionManager.getParams().setIntParameter("http.connection-manager.max-total", maxConnections);
            	HttpClient httpClient = new HttpClient(connectionManager);
            	RiakConfig riakConfig = new RiakConfig(url);
            	riakConfig.setHttpClient(httpClient);
            	return new RiakClient(riakConfig);
            }
        };
    }
    
    
    /**
     * Override this factory function to configure the data access object's behavior.
     */
    protected Gson getGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();        
        
        // Strings are HTML-escaped on write and unescaped on read. RegisteredServiceImpl is read as a
        // concrete class, so no other type adapters are needed.
        gsonBuilder.registerTypeAdapter(String.class, new UnescapingJsonStringDeserializer());

        return gsonBuilder.create();
    }
    

    /**
     * Stores the registered service, creating it or replacing an existing one with the same ID.
     */ 
    public RegisteredService save(final RegisteredService registeredService) {
    	// Assign service ID if none exists
    	if (registeredService.getId() == -1) {
			((RegisteredServiceImpl) registeredService).setId(UUID.randomUUID().getLeastSignificantBits());
    	}

    	// The key is the decimal form of the ID, for example 42 gives "42" and -7 gives "-7".
    	RiakObject serviceObject = getObject(SERVICES_BUCKET, Long.toString(registeredService.getId()));
    	if (serviceObject != null) {
    		logger.trace("found registered service " + serviceObject.getBucket() + "/" + serviceObject.getKey());
    		
        	// Replacing only the value on the fetched object keeps its existing Riak metadata.
        	serviceObject.setValue(gson.toJson(registeredService));
            storeObject(serviceObject);
    		
    	} else {
	        // No stored object has this key yet, so a new one is created.
	        String serviceJson = gson.toJson(registeredService);
	        serviceObject = new RiakObject(SERVICES_BUCKET, Long.toString(registeredService.getId()), serviceJson.getBytes(), "application/json");
	        storeObject(serviceObject);
    	}
    	
    	return registeredService;
    }
    

    /**
     * Deletes the service definition from the service registry.
     * 
     * @param registeredService to be deleted.
     * @return true if successfully deleted, false otherwise.
     */
    public boolean delete(RegisteredService registeredService) {
        // Returns false when the key is absent (404); other Riak errors throw.
        return removeObject(SERVICES_BUCKET, Long.toString(registeredService.getId()));
    }

    
    public List<RegisteredService> load() {
    	List<RegisteredService> list = new ArrayList<RegisteredService>();
        // Lists every key in the bucket, then fetches each one separately.
        BucketResponse bucketResponse = this.riak.get().listBucket(SERVICES_BUCKET);
        if (bucketResponse.isSuccess()) {
        	for (String key : bucketResponse.getBucketInfo().getKeys()) {
        		// A key removed between listing and fetching is skipped.
        		RegisteredService registeredService = findServiceById(key);
        		if (registeredService != null) {
        			list.add(registeredService);
        		}
        	}
        	return list;
        	
        } else {
        	// A failed listing is logged and yields an empty list rather than an exception.
        	logger.error("couldn't list registered services: [" + bucketResponse.getStatusCode() + "] " + bucketResponse.getBodyAsString());
        	return list;
        }
    }

    
    /**
     * Find the registered service for the given service identifier.
     * 
     * @param id numeric service identifier.
     * @return registered service for the given identifier
     */
	public RegisteredService findServiceById(long id) {
		// Uses the same decimal key format as save.
		return findServiceById(Long.toString(id));
	}
    

    protected RegisteredService findServiceById(String key) {
    	RiakObject serviceObject = getObject(SERVICES_BUCKET, key);
        if (serviceObject == null) {
            return null;
        }
        // A stored value that does not parse as a RegisteredServiceImpl throws from Gson.
        return gson.fromJson(serviceObject.getValue(), RegisteredServiceImpl.class);
    }
    

    protected RiakObject getObject(String bucket, String key) {
        FetchResponse fetchResponse = this.riak.get().fetch(bucket, key);
        // There are three outcomes: the object; null for 404 or an empty success; otherwise a
        // RuntimeException.
        if (fetchResponse.isSuccess())
        {
            if (fetchResponse.hasObject()) {
                return fetchResponse.getObject();
            } else {
                logger.error("fetch response has no object for " + fetchResponse.getBucket() + "/" + fetchResponse.getKey());
                return null;
            }
        } 
        else if (fetchResponse.getStatusCode() == 404)
        {
            logger.debug("couldn't fetch " + fetchResponse.getBucket() + "/" + fetchResponse.getKey() + ": [404] object not found");
            return null;
        } 
        else
        {
            String message = "couldn't fetch " + fetchResponse.getBucket() + "/" + fetchResponse.getKey() + ": [" + fetchResponse.getStatusCode() + "] " + fetchResponse.getBodyAsString();
            logger.error(message);
            throw new RuntimeException(message);
        }
    }
    
    
    protected void storeObject(RiakObject object) {
        StoreResponse storeResponse = this.riak.get().store(object);
        // Any store error becomes a RuntimeException, so save never returns after a failed write.
        if (storeResponse.isError())
        {
            String message = "couldn't store " + storeResponse.getBucket() + "/" + storeResponse.getKey() + ": [" + storeResponse.getStatusCode() + "] " + storeResponse.getBodyAsString();
            logger.error(message);
            throw new RuntimeException(message);
        } 
        else
        {   
            logger.trace("stored " + storeResponse.getBucket() + "/" + storeResponse.getKey());
        }
    }
    
    
    protected boolean removeObject(String bucket, String key) {
        HttpResponse response = this.riak.get().delete(bucket, key);
        // 404 means the key was already absent and returns false. Other errors throw; success
        // returns true.
        if (response.getStatusCode() == 404) 
        {
            logger.warn("couldn't delete " + response.getBucket() + "/" + response.getKey() + ": [404] object not found");
            return false;
        } 
        else if (response.isError()) 
        {
            String message = "couldn't delete " + response.getBucket() + "/" + response.getKey() + ": [" + response.getStatusCode() + "] " + response.getBodyAsString();
            logger.error(message);
            throw new RuntimeException(message);
        } 
        else
        {
            logger.trace("deleted " + response.getBucket() + "/" + response.getKey());
            return true;
        }
    }
    

}
