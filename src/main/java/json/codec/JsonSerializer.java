/*
 * Turns Java objects into JSON text in two steps. toSerializable reduces an object to simple
 * values, lists and maps by asking each registered serializer in order. toJson then wraps the
 * reduced form in an a_2 or b_2 and prints it. CollectionCodec yields ArrayLists and BeanCodec
 * yields TreeMaps, which match the List and Map branches of toJson.
 */
package json.codec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.alipay.a_2;
import org.json.alipay.b_2;

import types.TypeUtils;

public final class JsonSerializer {
    /**
     * The same first-non-null-wins order as JsonConverter's list applies, but this list has no
     * MapCodec, so a Map source is handled by whichever later entry accepts it.
     */
    private static List<JsonSerializable> serializers = new ArrayList<JsonSerializable>();

    static {
        serializers.add(new PrimitiveCodec());
        serializers.add(new ArrayCodec());
        serializers.add(new EnumCodec());
        serializers.add(new DateCodec());
        serializers.add(new CollectionCodec());
        serializers.add(new ObjectCodec());
        serializers.add(new BeanCodec());
    }

    public static String toJson(Object o) {
        if (o == null) {
            return null;
        }

        o = toSerializable(o);

        // A reduced value of a simple type is printed through b_2.c on its toString form instead
        // of being wrapped in an array or object.
        if (TypeUtils.isSimpleType(o.getClass())) {
            return b_2.c(o.toString());
        } else if (Collection.class.isAssignableFrom(o.getClass())) {
            List items = (List) o;
            a_2 json = new a_2(items);
            return json.toString();
        } else if (Map.class.isAssignableFrom(o.getClass())) {
            Map items = (Map) o;
            Map map = (Map) items;
            b_2 json = new b_2(map);
            return json.toString();
        } else {
            throw new IllegalArgumentException("Unsupported Class : "
                    + o.getClass());
        }
    }

    public static Object toSerializable(Object src) {
        if (src == null) {
            return null;
        }

        for (JsonSerializable serializer : serializers) {
            Class<?> rawType = src.getClass();

            if (serializer.supports(rawType)) {
                Object obj = serializer.serialize(src);

                if (obj != null) {
                    return obj;
                }
            }
        }
        // Reached when no serializer supports the class or every supporting one returned null.
        throw new IllegalArgumentException("Unsupported Class : "
                + src.getClass());
    }

}
