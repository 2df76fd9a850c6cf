/*
 * Mutable result holder filled only through its setters; it holds no logic and checks nothing it
 * is given.
 */
package clickHouse.model;

/**
 * 列表元素类型是否一致（忽略null），及其元素类型
 */
public class TypeUnify {

    /**
     * 非null元素是否同一类型
     */
    private boolean unify;

    /**
     * 首个非null元素的类型，全为null时为null
     */
    private Class<?> classz;

    public void setUnify(boolean unify) {
        this.unify = unify;
    }

    public void setClassz(Class<?> classz) {
        this.classz = classz;
    }

}
