// Stand-in for the platform base framework's DynamicObjectCollection: the rows of a collection field.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final DynamicObject parent;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObject parent) {
        this.parent = parent;
    }

    public DynamicObject getRootEntity() {
        return parent;
    }
}
