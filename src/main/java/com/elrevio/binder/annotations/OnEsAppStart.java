package com.elrevio.binder.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * Marks a class whose static onAppStart() runs when the app starts (AppResource.startApp).
 * Classes with a higher priority run first.
 */
@IndexAnnotated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OnEsAppStart {
	int priority() default 0;
}
