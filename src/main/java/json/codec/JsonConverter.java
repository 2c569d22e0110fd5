/*
 * Picks a deserializer for a target type from an ordered list and turns parsed JSON into Java
 * objects. fromJson parses the text into an a_2 or b_2 according to its outer brackets. It then
 * hands the result to convert, which offers it to each converter in turn.
 */
package json.codec;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.alipay.a_2;
import org.json.alipay.b_2;

import types.TypeUtils;

public final class JsonConverter {
    /**
     * Order matters: the first converter that supports the raw type and returns a non-null value
     * wins. BeanCodec accepts anything, so it has to stay last.
     */
    static List<JsonDeserializer> converters = new ArrayList<JsonDeserializer>();
    static {

        converters.add(new PrimitiveCodec());
        converters.add(new ArrayCodec());
        converters.add(new EnumCodec());
        converters.add(new DateCodec());
        converters.add(new MapCodec());
        converters.add(new CollectionCodec());
        converters.add(new ObjectCodec());
        converters.add(new BeanCodec());
    }

    @SuppressWarnings("unchecked")
    public static final <T> T convert(Object src, Type type) {
        for (JsonDeserializer converter : converters) {
            Class<?> rawType = TypeUtils.getRawType(type);

            if (converter.supports(rawType)) {
                Object obj = (T) converter.deserialize(src, type);

                if (obj != null) {
                    return (T) obj;
                }
            }
        }
        // No converter produced a value, so the result is null rather than an exception.
        return null;
    }

    public static final Object fromJson(String json, Type type) {
        if (json == null || json.length() == 0) {
            return null;
        } else {
            json = json.trim();
        }
        Object o = null;
        // Shape is judged only by the first and last characters after trimming. For example, "
        // [1,2] " becomes an a_2, while text such as 42 goes to convert unparsed.
        if ((json.startsWith("[") && json.endsWith("]"))) {
            a_2 array = new a_2(json);
            o = array;
        } else if (json.startsWith("{") && json.endsWith("}")) {
            b_2 array = new b_2(json);
            o = array;
        } else {
            return convert(json, type);
        }
        return convert(o, type);
    }
}
