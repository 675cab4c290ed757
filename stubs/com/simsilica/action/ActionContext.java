// Stand-in for com.simsilica.action.ActionContext: an object seen through the type registry,
// that is a target together with its object type (null when it has none).
package com.simsilica.action;

import com.google.common.base.MoreObjects;

public class ActionContext<A, T> {

    private final ObjectTypeRegistry<A, T> registry;
    private final T target;

    public ActionContext( ObjectTypeRegistry<A, T> registry, T target ) {
        this.registry = registry;
        this.target = target;
    }

    public T getTarget() {
        return target;
    }

    public ObjectType<A, T> getType() {
        return registry.getType(target);
    }

    @Override
    public String toString() {
        ObjectType<A, T> type = getType();
        return MoreObjects.toStringHelper(this)
                .add("target", target)
                .add("type", type == null ? null : type.getName())
                .toString();
    }
}
