package com.elrevio.binder.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * Registers a module component (an action, a reporting manager ...). Classes carrying it are
 * listed in the compile-time class index, so ReflectionUtil can find them by componentType.
 */
@IndexAnnotated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ESRegisterComponent {
	ESModuleElementType componentType();
}
