/*
 * Wraps one shared Gson instance so that malformed JSON yields null instead of an exception.
 * Callers must null-check the result.
 */
package ir.sollero.NetMan;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class MyGson {
    private static Gson gson = new GsonBuilder().create();

    public static <T> T parse(String string, Class<T> classOfT) {
        T object = null;
        try {
            object = gson.fromJson(string, classOfT);
        } catch (JsonSyntaxException o_O) {
            // The class-based overload logs the syntax error at info level. The Type-based one
            // below discards it silently.
            Log.i("MyGson", o_O + "");
        }
        return object;
    }

    public static <T> T parse(String string, Type typeOfT) {
        T object = null;
        try {
            object = gson.fromJson(string, typeOfT);
        } catch (JsonSyntaxException o_O) {
        }
        return object;
    }
}
