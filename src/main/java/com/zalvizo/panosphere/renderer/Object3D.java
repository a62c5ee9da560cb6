/*
 * Holds a lazily created list of child objects and forwards clear and draw to each of them in
 * insertion order, guarding the list with the object's own monitor so adds from one thread and
 * draws from another do not interleave.
 */
package com.zalvizo.panosphere.renderer;

import java.util.ArrayList;
import java.util.List;

public class Object3D {
    /**
     * Stays null until the first add, so objects that never receive children carry no list.
     */
    private List<Object3D> children = null;

    public void add(Object3D obj) {
        if (obj == null)
            return;

        synchronized (this) {
            if (children == null)
                children = new ArrayList<Object3D>();
            children.add(obj);
        }
    }

    public void clear() {
        if (children != null) {
            synchronized (this) {
                for (Object3D obj : children)
                    obj.clear();

                children.clear();
            }
        }
    }

    protected void draw(float[] viewProjection) {
        if (children != null) {
            synchronized (this) {
                for (int i = 0, size = children.size(); i < size; i++) {
                    Object3D child = children.get(i);

                    child.draw(viewProjection);
                }
            }
        }
    }
}
