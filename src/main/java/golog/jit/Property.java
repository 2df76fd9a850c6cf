/*
 * Pairs a shared BeansProperty with one target object, so get and set work on that object's value
 * without passing it each time.
 */
package golog.jit;

public class Property<T> {
    public final String name;
    public final Class<T> type;
    public final BeansProperty<Object, T> property;
    final Object instance;

    public Property(String name, Class<T> type, BeansProperty<Object, T> property, Object instance) {
        this.name = name;
        this.type = type;
        this.property = property;
        this.instance = instance;
    }

    public T get() {
        return property.get(instance);
    }

    public void set(T value) {
        property.set(instance, value);
    }
}
