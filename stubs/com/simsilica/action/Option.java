// Stand-in for com.simsilica.action.Option: one choice an action offers a player; choosing it means
// running the named action on the target. Crosses jME RMI, so: no-arg constructor, plain fields.
package com.simsilica.action;

import com.google.common.base.MoreObjects;

public class Option<T> {

    private T target;
    private String label;
    private String action;

    protected Option() {
    }

    public Option( T target, String label, String action ) {
        this.target = target;
        this.label = label;
        this.action = action;
    }

    public T getTarget() {
        return target;
    }

    public String getLabel() {
        return label;
    }

    public String getAction() {
        return action;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("target", target)
                .add("label", label)
                .add("action", action)
                .toString();
    }
}
