// Stand-in for the filter factory: field-equality filters (by declared field name) and their conjunction.
package com.simsilica.es;

public class Filters {

    public static <T extends EntityComponent> ComponentFilter<T> fieldEquals( Class<T> type, String field, Object value ) {
        return new FieldFilter<>(type, field, value);
    }

    @SafeVarargs
    public static <T extends EntityComponent> ComponentFilter<T> and( Class<T> type, ComponentFilter<T>... filters ) {
        return new AndFilter<>(type, filters);
    }
}
