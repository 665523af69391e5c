/*
 * Builds one shared Gson instance that can turn Android Intent, Bundle, Uri and ComponentName
 * objects into JSON. getGson registers one adapter per type on a static builder the first time it
 * is called, then caches the result. The Intent adapter passes its data, extras and component back
 * through the serialization context, which routes them to the Uri, Bundle and ComponentName
 * adapters. A Bundle that holds an Intent goes back into the Intent adapter, so nested intents and
 * bundles are written recursively.
 */
package com.htc.sphere.intent;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Set;

public class GsonUtils {

    /**
     * Cached instance. It is null until the first getGson call and is then shared by every caller.
     */
    private static Gson sGson;
    private static final GsonBuilder BUILDER = new GsonBuilder();

    /**
     * Synchronized so that two threads making the first call at the same time cannot both register
     * adapters on the shared BUILDER and each create an instance. Every later call just returns
     * the cached Gson.
     */
    public static synchronized Gson getGson() {
        if (sGson == null) {
            BUILDER.registerTypeAdapter(ComponentName.class, new ComponentNameAdapter());
            BUILDER.registerTypeAdapter(Intent.class, new IntentAdapter());
            BUILDER.registerTypeAdapter(Uri.class, new UriAdapter());
            BUILDER.registerTypeAdapter(Bundle.class, new BundleAdapter());
            // Every adapter has to be registered before create(), because the Gson it returns does
            // not pick up later changes to the builder.
            sGson = BUILDER.create();
        }
        return sGson;
    }

    private final static class UriAdapter implements
            InstanceCreator<Uri>,
            JsonDeserializer<Uri>,
            JsonSerializer<Uri> {

        @Override
        public Uri createInstance(Type type) {
            return null;
        }

        @Override
        public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return null;
        }

        @Override
        public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }
    }

    private final static class IntentAdapter implements
            InstanceCreator<Intent>,
            JsonDeserializer<Intent>,
            JsonSerializer<Intent> {

        @Override
        public Intent createInstance(Type type) {
            return null;
        }

        @Override
        public Intent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return null;
        }

        @Override
        public JsonElement serialize(Intent src, Type typeOfSrc, JsonSerializationContext context) {

            // Each field is added only when it is set: non-null, or non-zero for the flags. An
            // Intent with only an action set therefore becomes {"intent-action": "..."}, and an
            // empty Intent becomes {}.
            final JsonObject result = new JsonObject();
            final String action = src.getAction();
            final Uri data = src.getData();
            final Bundle extras = src.getExtras();
            final String mime = src.getType();
            final ComponentName componentName = src.getComponent();
            final String packageName = src.getPackage();
            final int flags = src.getFlags();

            if (flags != 0) {
                result.addProperty("intent-flag", flags);
            }

            if (action != null) {
                result.addProperty("intent-action", action);
            }

            if (data != null) {
                // Passing the explicit type makes the context use the adapters registered in
                // getGson instead of Gson's reflective field serializer.
                result.add("intent-data", context.serialize(data, Uri.class));
            }

            if (extras != null) {
                result.add("intent-extras", context.serialize(extras, Bundle.class));
            }

            if (componentName != null) {
                result.add("intent-component", context.serialize(componentName, ComponentName.class));
            }

            if (mime != null) {
                result.addProperty("intent-type", mime);
            }

            if (packageName != null) {
                result.addProperty("intent-package", packageName);
            }

            return result;
        }
    }

    private final static class BundleAdapter implements
            InstanceCreator<Bundle>,
            JsonDeserializer<Bundle>,
            JsonSerializer<Bundle> {

        @Override
        public Bundle createInstance(Type type) {
            return null;
        }

        @Override
        public Bundle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return null;
        }

        @Override
        public JsonElement serialize(Bundle src, Type typeOfSrc, JsonSerializationContext context) {

            // The Bundle becomes a flat JSON object with one property per bundle key.
            final JsonObject result = new JsonObject();

            Set<String> keys = src.keySet();
            for (String key : keys) {
                Object val = src.get(key);
                // The order of the checks matters. Intents are sent to IntentAdapter, and strings,
                // numbers and booleans become JSON primitives directly. Any other value, including
                // a nested Bundle, a Uri or null, falls through to context.serialize, which picks
                // an adapter from the value's runtime type.
                if (val instanceof Intent) {
                    result.add(key, context.serialize(val, Intent.class));
                } else if (val instanceof String) {
                    result.addProperty(key, (String) val);
                } else if (val instanceof Number) {
                    result.addProperty(key, (Number) val);
                } else if (val instanceof Boolean) {
                    result.addProperty(key, (Boolean) val);
                } else {
                    result.add(key, context.serialize(val));
                }
            }

            return result;
        }
    }

    private final static class ComponentNameAdapter implements
            JsonDeserializer<ComponentName>,
            JsonSerializer<ComponentName> {

        @Override
        public ComponentName deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return null;
        }

        @Override
        public JsonElement serialize(ComponentName src, Type typeOfSrc, JsonSerializationContext context) {
            // A ComponentName becomes a two-element array with the package first and the class
            // second, for example ["com.example", "com.example.Main"].
            final JsonArray result = new JsonArray();
            final JsonPrimitive pkg = new JsonPrimitive(src.getPackageName());
            final JsonPrimitive cls = new JsonPrimitive(src.getClassName());
            result.add(pkg);
            result.add(cls);
            return result;
        }
    }
}
