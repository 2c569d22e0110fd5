/*
 * Converts plain objects to and from JSON by reflection over the declared fields of the class and
 * each superclass below Object. serialize builds a name-sorted map of the non-null field values,
 * passing each through JsonSerializer.toSerializable. deserialize makes an instance with the
 * no-argument constructor and fills each field whose name the b_2 source reports. Each value is
 * converted with JsonConverter.convert to the field's generic type. Failures surface as the
 * original throwable through sneakyThrow.
 */
package json.codec;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

import org.json.alipay.b_2;

public final class BeanCodec implements JsonDeserializer, JsonSerializable {

    @Override
    public final Object serialize(Object src) {
        try {
            Map<String, Object> map = new TreeMap<String, Object>();

            // The walk starts at the runtime class, so a superclass field with the same name as a
            // subclass field is put later and replaces the subclass value in the map.
            Class<?> cls = src.getClass();

            // Walk the class hierarchy up to Object.
            while (true) {
                Field[] fields = null;
                fields = cls.getDeclaredFields();
                if (cls.equals(Object.class)) {
                    break;
                }

                if (fields != null && fields.length > 0) {
                    for (Field field : fields) {
                        if (field != null
                                && !"this$0".equals(field.getName())) {
                            boolean accessible = field.isAccessible();

                            Object value = null;

                            field.setAccessible(true);
                            Object fieldobj = field.get(src);

                            if (fieldobj != null) {
                                field.setAccessible(accessible);
                                value = JsonSerializer.toSerializable(fieldobj);
                            }
                            // A field holding null, or one whose value the serializer turns into
                            // null, is left out of the map rather than written as null.
                            if (value != null) {
                                map.put(field.getName(), value);
                            }
                        }
                    }
                }

                cls = cls.getSuperclass();
            }

            return map;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Object deserialize(Object src, Type typeOfSrc) {
        try {
            // Only a source whose class is exactly b_2 is handled; anything else yields null,
            // which JsonConverter.convert treats as no result.
            if (!src.getClass().equals(b_2.class)) {
                return null;
            }
            b_2 object = (b_2) src;
            Class<Object> cls = (Class<Object>) typeOfSrc;

            Object entity = null;
            // Needs an accessible no-argument constructor; otherwise the reflective exception is
            // rethrown.
            entity = (Object) cls.newInstance();

            while (true) {
                Field[] fields = null;
                fields = cls.getDeclaredFields();
                if (cls.equals(Object.class)) {
                    break;
                }
                if (fields != null && fields.length > 0) {
                    for (Field field : fields) {
                        String key = field.getName();

                        Type ft = field.getGenericType();

                        // A key absent from the source leaves the field at the value the
                        // constructor gave it.
                        if (object.b(key)) {
                            field.setAccessible(true);
                            field.set(entity,
                                    JsonConverter.convert(object.a(key), ft));
                        }
                    }

                }

                cls = (Class<Object>) cls.getSuperclass();
            }
            return entity;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    @Override
    public final boolean supports(Class<?> cls) {
        return true;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
