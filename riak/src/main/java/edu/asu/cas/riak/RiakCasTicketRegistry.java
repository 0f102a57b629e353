/*
 * Stores CAS tickets as JSON documents in Riak, with ticket-granting tickets in one bucket and
 * service tickets in another, each keyed by ticket ID. Gson, set up in getGson, turns tickets into
 * JSON and back. It uses MapDeserializer for string-keyed maps, the escaping String adapter for
 * text and TypePreservingAdapter for fields typed as interfaces. Every Riak call goes through
 * getObject, storeObject and removeObject on the calling thread's own RiakClient, and these turn
 * HTTP status codes into a result, a null or a RuntimeException. Adding a service ticket rewrites
 * its granting ticket with a link to it, and deleting a granting ticket also removes the service
 * tickets it lists.
 */
package edu.asu.cas.riak;

import com.basho.riak.client.RiakClient;
import com.basho.riak.client.RiakConfig;
import com.basho.riak.client.RiakLink;
import com.basho.riak.client.RiakObject;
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
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jasig.cas.authentication.Authentication;
import org.jasig.cas.authentication.principal.Principal;
import org.jasig.cas.authentication.principal.Service;
import org.jasig.cas.ticket.ExpirationPolicy;
import org.jasig.cas.ticket.ServiceTicket;
import org.jasig.cas.ticket.ServiceTicketImpl;
import org.jasig.cas.ticket.Ticket;
import org.jasig.cas.ticket.TicketGrantingTicket;
import org.jasig.cas.ticket.TicketGrantingTicketImpl;
import org.jasig.cas.ticket.registry.AbstractDistributedTicketRegistry;

/**
 * Riak implementation of the ticket registry.
 * 
 */
public class RiakCasTicketRegistry extends AbstractDistributedTicketRegistry {

    /**
     * Deserializes string-keyed maps, using the map's declared value type.
     * Untyped (Object) values keep strings and numbers as plain primitives.
     */
    private static final class MapDeserializer implements JsonDeserializer<Map<String, ?>> {
        /**
         * The map's Type must be parameterized, as both map types registered in getGson are; index
         * 1 of its type arguments is the value type, so for HashMap<String, Service> valueType is
         * Service.
         */
        public Map<String, ?> deserialize (JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            Type valueType = ((ParameterizedType) type).getActualTypeArguments()[1];
            // A HashMap is returned on both paths, whatever concrete map type was asked for.
            HashMap<String, Object> newMap = new HashMap<String, Object>();
            // Object values have no declared type to decode into, so each value is sorted by its
            // JSON kind. A string goes through the context so the registered String adapter
            // unescapes it, a number is kept as a Number, and anything else is left to Gson's
            // handling of Object.
            if (valueType.equals(Object.class)) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    JsonElement value = entry.getValue();
                    if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                        newMap.put(entry.getKey(), context.deserialize(value, String.class));
                    } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                        newMap.put(entry.getKey(), value.getAsJsonPrimitive().getAsNumber());
                    } else {
                        newMap.put(entry.getKey(), context.deserialize(value, Object.class));
                    }
                }
                return newMap;
            }
            // Typed values are decoded through the context, so a Service value reaches the
            // TypePreservingAdapter registered for Service and comes back as the class named in
            // its @type.
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                newMap.put(entry.getKey(), context.deserialize(entry.getValue(), valueType));
            }
            return newMap;
        }
    }

    /**
     * Registered for String.class, so it handles every String-typed value written or read by this
     * registry's Gson instance.
     */
    private static final class UnescapingJsonStringDeserializer implements JsonDeserializer<String>, JsonSerializer<String> {
        public String deserialize (JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException { 
            // Reverse HTML entity escaping in string values.
            String escapedValue = json.getAsString();
            if (escapedValue == null) {
                return null;
            }
            // Turns entities back into characters, for example "a &amp; b" becomes "a & b".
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
    protected static final String TGT_BUCKET = "cas_tgts";   // Riak bucket name for all TGTs
    protected static final String ST_BUCKET = "cas_sts";     // Riak bucket name for all STs

    // Riak link tags for TGT->STs and ST->TGT
    protected static final String TGT_LINKTAG = "cas_tgt";
    protected static final String ST_LINKTAG = "cas_st";
    

    private static final Logger logger = Logger.getLogger(RiakCasTicketRegistry.class);
    

    /**
     * A RiakClient instance per thread, configured with the timeouts and maximum connections.
     */
    private final ThreadLocal<RiakClient> riak;
    
    /**
     * Built once in the constructor by getGson and shared by all threads; every ticket written or
     * read passes through it.
     */
    private final Gson gson;

    /**
     * Ticket IDs starting with this prefix are looked up as TGTs; all others as STs.
     */
    private String ticketGrantingTicketPrefix = "TGT";
    
    /**
     * @param url The Riak URL.
     * @param timeoutMilliseconds The timeout for the connection and socket.
     * @param maxConnections The maximum number of connections in the pool.
     */
    public RiakCasTicketRegistry(String url, int timeoutMilliseconds, int maxConnections) {
        logger.trace("new RiakCasTicketRegistry(\"" + url + "\", " + timeoutMilliseconds + ", " + maxConnections + ")");
        
        // Both factory methods are called from the constructor, so an override runs before any
        // field of a subclass has been set.
        this.riak = getRiakClient(url, timeoutMilliseconds, maxConnections);
        this.gson = getGson(this.getClass().getClassLoader());
    }

    
    /**
     * Override this factory function if you need specially configured instances of RiakClient.
     */
    protected ThreadLocal<RiakClient> getRiakClient(final String url, final int timeoutMilliseconds, final int maxConnections) {
        // initialValue runs the first time a thread calls get(), so each thread builds its own
        // connection manager, HTTP client and RiakClient, and the connection limit applies to each
        // thread's manager separately.
        return new ThreadLocal<RiakClient>() {
            @Override
            public RiakClient initialValue() {
                MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
                // With timeoutMilliseconds of 5000, both the connect timeout and the socket read
                // timeout are five seconds.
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
     * Override this factory function to configure the adapter's behavior.
     */
    protected Gson getGson(ClassLoader classLoader) {
        GsonBuilder gsonBuilder = new GsonBuilder();        
        
        // Every String value is HTML-escaped on write and unescaped on read.
        gsonBuilder.registerTypeAdapter(String.class, new UnescapingJsonStringDeserializer());

        // Keep generic type information when serializing/deserializing.
        gsonBuilder.registerTypeAdapter(new TypeToken<Map<String, Object>>() {}.getType(),
                new MapDeserializer());
        // Gson picks an adapter registered for a generic type only when the declared type matches
        // it exactly, so each map type needs its own registration.
        gsonBuilder.registerTypeAdapter(new TypeToken<HashMap<String, Service>>() {}.getType(),
                new MapDeserializer());
        
        // Keep Java object type information when serializing/deserializing any type that's an interface and not a class
        gsonBuilder.registerTypeAdapter(Authentication.class,     new TypePreservingAdapter<Authentication>(classLoader, Authentication.class));
        // Each adapter gets the loader this class was loaded from, which it uses to resolve the
        // class named in @type.
        gsonBuilder.registerTypeAdapter(Principal.class,          new TypePreservingAdapter<Principal>(classLoader, Principal.class));
        gsonBuilder.registerTypeAdapter(ExpirationPolicy.class,   new TypePreservingAdapter<ExpirationPolicy>(classLoader, ExpirationPolicy.class));
        gsonBuilder.registerTypeAdapter(Service.class,            new TypePreservingAdapter<Service>(classLoader, Service.class));         
        
        return gsonBuilder.create();
    }
    

    /**
     * TGTs link to their STs and vice versa.
     */ 
    public void addTicket(final Ticket ticket) {
        // The JSON is built once and used as the stored value. For a service ticket, the granting
        // ticket's stored JSON is not rewritten here, only its links.
        String ticketJson = gson.toJson(ticket);
        if (ticket instanceof TicketGrantingTicket) {
            RiakObject tgtObject = new RiakObject(TGT_BUCKET, ticket.getId(), ticketJson.getBytes(), "application/json");
            storeObject(tgtObject);
        } else if (ticket instanceof ServiceTicket) {
            // The granting ticket must already be stored, since its Riak object is fetched to
            // receive the new link. It is stored again before the service ticket, so the link from
            // granting ticket to service ticket is written first.
            RiakObject tgtObject = getObject(TGT_BUCKET, ((ServiceTicket) ticket).getGrantingTicket().getId());
            tgtObject.getLinks().add(new RiakLink(ST_BUCKET, ticket.getId(), ST_LINKTAG));
            storeObject(tgtObject);
            
            RiakObject stObject = new RiakObject(ST_BUCKET, ticket.getId(), ticketJson.getBytes(), "application/json");
            // The back link uses the key of the fetched object, which is the granting ticket's ID.
            stObject.getLinks().add(new RiakLink(TGT_BUCKET, tgtObject.getKey(), TGT_LINKTAG));
            storeObject(stObject);
        } else{
            // Any other Ticket type is refused, so nothing is stored for it.
            String message = "unknown ticket type (" + ticket.getClass().getCanonicalName() + ") for " + ticket.getId();
            logger.error(message);
            throw new RuntimeException(message);
        }
    }
    

    public Ticket getTicket(final String ticketId) {
        // The raw ticket is handed to the base class's getProxiedTicketInstance, which wraps it
        // according to needsCallback.
        return getProxiedTicketInstance(getRawTicket(ticketId));
    }
    

    protected Ticket getRawTicket(String ticketId) {
        try{
            String bucket = null;
            Class<? extends Ticket> type = null;
            // The bucket and concrete class are chosen from the ID alone. With the default prefix,
            // an ID such as TGT-1-abc is read from cas_tgts as TicketGrantingTicketImpl, and
            // ST-1-abc is read from cas_sts as ServiceTicketImpl.
            if (ticketId.startsWith(this.ticketGrantingTicketPrefix)) {
                bucket = TGT_BUCKET;
                type = TicketGrantingTicketImpl.class;
            } else {
                bucket = ST_BUCKET;
                type = ServiceTicketImpl.class;
            }
                
            RiakObject object = getObject(bucket, ticketId);
            // A missing object gives null; otherwise the stored bytes are parsed as JSON into the
            // chosen class.
            return object == null ? null : gson.fromJson(object.getValue(), type);
        } catch (Exception e) {
            logger.error("couldn't find ticket with id " + ticketId, e);
            return null;
        }
    }


    /**
     * Deletes a ticket. If the ticket is a {@link TicketGrantingTicket}, its service tickets are deleted as well.
     */
    public boolean deleteTicket(final String ticketId) {
        // The stored ticket is read unproxied to learn its type and, for a granting ticket, its
        // service ticket IDs; a ticket that cannot be read makes the delete return false.
        Ticket ticket = getRawTicket(ticketId);
        if (ticket == null) return false;
        
        if (ticket instanceof ServiceTicket) 
        {
            return removeObject(ST_BUCKET, ticketId);
        } 
        else 
        {
            // STs are taken from the ticket's own ID list (the keys of its "services"), not from
            // Riak links.
            for (String serviceTicketId : gson.toJsonTree(ticket).getAsJsonObject().getAsJsonObject("services").keySet()) {
                // Each service ticket delete's result is ignored, so a 404 for one does not stop
                // the rest; only the granting ticket's own delete decides the return value.
                removeObject(ST_BUCKET, serviceTicketId);
            }
            return removeObject(TGT_BUCKET, ticketId);
        }
    }

    
    public Collection<Ticket> getTickets() {
        return Collections.emptyList();
    }

    
    protected void updateTicket(final Ticket ticket) {
        // The existing Riak object is fetched first, so the links already on it are kept when the
        // new JSON replaces its value.
        RiakObject ticketObject = null;
        if (ticket instanceof TicketGrantingTicket) {
            ticketObject = getObject(TGT_BUCKET, ticket.getId());
        } else if (ticket instanceof ServiceTicket) {
            ticketObject = getObject(ST_BUCKET, ticket.getId());
        }
        ticketObject.setValue(gson.toJson(ticket));
        storeObject(ticketObject);
    }
    

    /**
     * The prefix decides which bucket getRawTicket reads from, while addTicket chooses by class,
     * so it must match the prefix of the granting ticket IDs being stored.
     */
    public void setTicketGrantingTicketPrefix(String ticketGrantingTicketPrefix) {
        this.ticketGrantingTicketPrefix = ticketGrantingTicketPrefix;
    }
    

    /**
     * Has three outcomes: the object on success, null on a 404 or on a success that carries no
     * object, and a RuntimeException with the status and body for any other status.
     */
    protected RiakObject getObject(String bucket, String key) {
        FetchResponse fetchResponse = this.riak.get().fetch(bucket, key);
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
        // Any error status becomes a RuntimeException, so callers such as addTicket stop at the
        // first failed write.
        StoreResponse storeResponse = this.riak.get().store(object);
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
        // A 404 is reported as false rather than an error, so deleting an absent key is not fatal;
        // other error statuses throw, and success returns true.
        HttpResponse response = this.riak.get().delete(bucket, key);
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
    
    
    /**
     * Read by the base class when it wraps tickets in getProxiedTicketInstance; returning true
     * asks for wrappers that report changes back through updateTicket.
     */
    protected boolean needsCallback() {
        return true;
    }


    /**
     * Manual test against a local Riak node.
     */
    public static void main(String[] args) throws Exception {
        RiakCasTicketRegistry registry = new RiakCasTicketRegistry("http://localhost:3002/guster", 5000, 50);
        TicketGrantingTicket tgt = (TicketGrantingTicket) registry.getRawTicket("TGT-1-ipfkWHfl6yQIErvbdJBCGco5Fz7Bvw3DhBq2fmZ44IY7XQXIfp-dev01");
        Principal princ = tgt.getAuthentication().getPrincipal();
        System.out.println(princ.getId());
        for (Map.Entry<String, Object> entry : princ.getAttributes().entrySet()) {
            System.out.println(entry.getKey() + ": " + entry.getValue().toString());
        }

        // Writes the ticket back through updateTicket, so the JSON from the current Gson setup
        // replaces the stored value.
        registry.updateTicket(tgt);
    }

}
