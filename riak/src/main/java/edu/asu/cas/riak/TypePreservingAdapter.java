/*
 * Lets Gson write and read fields declared as an interface by recording their runtime class. On
 * write, the value is serialized as its own class and that class name is added to the resulting
 * object under "@type". On read, the name is loaded through the given class loader and the JSON is
 * decoded as that class. For example, a Principal whose class is x.Impl is written as its fields
 * plus "@type":"x.Impl" and read back as an x.Impl.
 */
package edu.asu.cas.riak;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Allows for preserving interface types when serializing and deserializing with Gson.
 */
public class TypePreservingAdapter<C> implements JsonSerializer<C>, JsonDeserializer<C> {

    protected final ClassLoader classLoader;

    protected final Class<C> interfaceClass;

    public TypePreservingAdapter(ClassLoader classLoader, Class<C> interfaceClass) {
        this.classLoader = classLoader;
        // Only interfaces are accepted, because the adapter hands off to the concrete class, which
        // must differ from the type it is registered for.
        if (!interfaceClass.isInterface()) {
            throw new IllegalArgumentException(interfaceClass.getName() + " is not an interface");
        }
        this.interfaceClass = interfaceClass;
    }

    @Override
    public JsonElement serialize(C object, Type type, JsonSerializationContext context) {
        Class<?> implClass = object.getClass();    // Only the instance knows if its class implements C
        // The hand-off to the runtime class differs from the declared type only when that type is
        // the interface, so a call made for the concrete class itself is refused.
        if (type.equals(implClass)) {
            throw new IllegalArgumentException("cannot serialize " + type.toString() + " with this type adapter");
        }

        JsonObject jsonObject = context.serialize(object, implClass)   // Serialize as the impl class, then record it in @type
                                       .getAsJsonObject();
        // The name is added to the serialized fields, so the value must serialize to a JSON
        // object; a primitive or array would fail at getAsJsonObject.
        jsonObject.addProperty("@type", object.getClass().getName());
        return jsonObject;
    }

    @Override
    public C deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonNull()) {
            return null;

        } else {
            JsonObject object = json.getAsJsonObject();
            if (object.has("@type")) {
                try {
                    // The class is loaded without running its static initializers, and only
                    // through the loader given to the constructor.
                    Class<?> implClass = Class.forName(object.getAsJsonPrimitive("@type").getAsString(), false, classLoader);
                    if (type.equals(implClass)) {
                        throw new JsonParseException("cannot serialize " + type.toString() + " with this type adapter");
                    }

                    return context.deserialize(json, implClass);
                } catch (JsonParseException e) {
                    throw e;
                } catch (Throwable t) {
                    throw new JsonParseException("couldn't deserialize json object", t);
                }
            } else {
                // JSON without @type cannot be decoded, because the interface alone gives Gson no
                // class to build.
                throw new JsonParseException("couldn't deserialize json object of type \"" + type.toString()
                                             + "\" with missing @type attribute");
            }
        }
    }
}
