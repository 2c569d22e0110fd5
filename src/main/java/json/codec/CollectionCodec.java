/*
 * Converts collections in both directions. serialize turns any Iterable into an ArrayList of
 * serializable items. deserialize builds a collection of the requested type from an a_2 source and
 * converts each element with JsonConverter.convert to the type argument. createCollection picks
 * the concrete class from the raw type, so the requested interface decides between set and list
 * behaviour.
 */
package json.codec;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

import org.json.alipay.a_2;

import types.TypeUtils;

public final class CollectionCodec implements JsonDeserializer, JsonSerializable {

    /**
     * The order of checks matters because isAssignableFrom accepts supertypes. Set and Collection
     * both get a HashSet, SortedSet gets a TreeSet, and List gets an ArrayList because no earlier
     * set class implements it. AbstractCollection is tested first so that it gets an ArrayList
     * rather than the HashSet it would otherwise match.
     */
    private static Collection<Object> createCollection(final Class<?> rawType,
            Type type) {
        Collection<Object> collection = null;
        if (rawType == AbstractCollection.class) {
            collection = new ArrayList<Object>();
        } else if (rawType.isAssignableFrom(HashSet.class)) {
            collection = new HashSet<Object>();
        } else if (rawType.isAssignableFrom(LinkedHashSet.class)) {
            collection = new LinkedHashSet<Object>();
        } else if (rawType.isAssignableFrom(TreeSet.class)) {
            collection = new TreeSet<Object>();
        } else if (rawType.isAssignableFrom(ArrayList.class)) {
            collection = new ArrayList<Object>();
        } else if (rawType.isAssignableFrom(EnumSet.class)) {
            Type elementType = (type instanceof ParameterizedType) ? ((ParameterizedType) type)
                    .getActualTypeArguments()[0] : Object.class;
            collection = (Collection<Object>) EnumSet
                    .noneOf((Class<Enum>) elementType);
        } else {
            // Any other class is built with its no-argument constructor; an interface or abstract
            // type not matched above fails here and becomes an IllegalArgumentException.
            try {
                collection = (Collection<Object>) rawType.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(
                        "create instane error, class " + rawType.getName());
            }
        }
        return collection;
    }

    @Override
    public final Object serialize(Object src) {
        Iterable<?> c = (Iterable<?>) src;
        List<Object> list = new ArrayList<Object>();

        for (Object item : c) {
            list.add(JsonSerializer.toSerializable(item));
        }
        return list;
    }

    @Override
    public final Object deserialize(Object src, Type typeOfSrc) {
        Class<?> rawType = TypeUtils.getRawType(typeOfSrc);

        a_2 array = null;
        // Only a source whose class is exactly a_2 is handled; null tells JsonConverter.convert to
        // try the next converter.
        if (src.getClass().equals(a_2.class)) {
            array = (a_2) src;
        } else {
            return null;
        }

        Collection<Object> collection = createCollection(rawType, typeOfSrc);

        Type componentType = Object.class;

        // A raw, non-parameterized target type is rejected with IllegalArgumentException, even
        // when the array is empty.
        if (typeOfSrc instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) typeOfSrc;
            componentType = pt.getActualTypeArguments()[0];
        } else {
            throw new IllegalArgumentException(
                    "Does not support the implement for generics.");
        }

        // Elements are added in array order. In a set, values that are equal after conversion
        // collapse into one, and a TreeSet also reorders them.
        for (int i = 0; i < array.a(); i++) {
            Object item = array.a(i);
            collection.add(JsonConverter.convert(item, componentType));
        }

        return collection;
    }

    @Override
    public final boolean supports(Class<?> cls) {
        // Only Collection classes reach this codec, even though serialize itself needs only an
        // Iterable.
        return Collection.class.isAssignableFrom(cls);
    }
}
