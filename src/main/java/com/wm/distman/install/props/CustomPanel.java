package com.wm.distman.install.props;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as an installer panel and describes where it goes in the panel walk.
 * The attributes mirror the string props of a product's panel node
 * (<code>&lt;product&gt;/panels/&lt;name&gt;/{class,stage,type,before,after,rightBefore,rankBias,flags,resourceBundle}</code>).
 * Read by reflection at run time, also on classes loaded from downloaded product jars.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CustomPanel {

	/** Panel name. */
	String name();

	/** One of the {@link PanelTypes} constants. */
	String type();

	/** One of the {@link Stages} constants. */
	String stage();

	/** Fully qualified class name of a panel of the same stage that this panel must precede; "" = none. */
	String before() default "";

	/** Fully qualified class name of a panel of the same stage that this panel must follow; "" = none. */
	String after() default "";

	/** Fully qualified class name of the panel that this panel must come right in front of; "" = none. */
	String rightBefore() default "";

	/** Rank inside the stage, an integer as a string: -1 first (core panels), 0 product panels, 100 last. */
	String rankBias() default "0";

	/** Panel flags, e.g. "CoreInstallerType". */
	String[] flags() default {};

	/** Base name of the resource bundle of the panel's messages; "" = the installer's bundle. */
	String resourceBundle() default "";
}
