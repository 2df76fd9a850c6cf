/*
 * Describes one property of a bean type: its owner class, its name and its value class. get and
 * set simply forward to the getter and setter functions supplied at construction.
 */
package golog.jit;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * 一个bean类型的属性:名称、类型及其读写函数
 */
public class BeansProperty<B, T> {
    public final Class<B> beanType;
    public final String name;
    public final Class<T> type;
    /**
     * These are package-private, so code in golog.jit can call the functions directly.
     */
    final Function<B, T> getter;
    final BiConsumer<B, T> setter;

    public BeansProperty(Class<B> beanType, String name, Class<T> type, Function<B, T> getter, BiConsumer<B, T> setter) {
        this.beanType = beanType;
        this.name = name;
        this.type = type;
        this.getter = getter;
        this.setter = setter;
    }

    public T get(B instance) {
        return getter.apply(instance);
    }

    public void set(B instance, T value) {
        setter.accept(instance, value);
    }
}
