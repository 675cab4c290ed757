// Stand-in for the string field annotation: declares the stored length limit of a String field.
package com.simsilica.es;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StringType {
    int maxLength();
}
