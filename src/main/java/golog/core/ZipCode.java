/*
 * Deprecated mutable holder pairing a StackNode, named as the node to insert under, with a uuid
 * string; the constructor sets both, and plain getters and setters expose them.
 */
package golog.core;

/**
 * StackNode中临时变量
 */
@Deprecated
public class ZipCode {
    private StackNode insertAsChildOfWhom;
    private String uuid;

    public ZipCode(StackNode insertAsChildOfWhom, String uuid) {
        this.insertAsChildOfWhom = insertAsChildOfWhom;
        this.uuid = uuid;
    }

    public StackNode getInsertAsChildOfWhom() {
        return insertAsChildOfWhom;
    }

    public void setInsertAsChildOfWhom(StackNode insertAsChildOfWhom) {
        this.insertAsChildOfWhom = insertAsChildOfWhom;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
