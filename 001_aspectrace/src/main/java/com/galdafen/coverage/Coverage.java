package com.galdafen.coverage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a coverage type (an enum or a {@link CoverageBase} subclass) or one of its fields.
 * On a type, name and aspect name its coverage structure and comb tells how its fields combine.
 * On a field or an enum constant, name, prefix and flatten are display labels only: value paths
 * always use the Java identifiers.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
@Inherited
public @interface Coverage {
    /** Structure name; the class name when empty. */
    String name() default "";

    /** How the fields of a class combine. */
    CoverageCombinator comb() default CoverageCombinator.PRODUCT;

    /** Target aspect of the structure. */
    String aspect() default "";

    /** Display prefix of a field. */
    String prefix() default "";

    /** A composite field's levels are inlined in a PRODUCT, flattened or not. */
    boolean flatten() default false;
}
