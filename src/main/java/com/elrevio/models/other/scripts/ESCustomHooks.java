/*
 * Declares two empty nested final classes grouped under one final holder class.
 */
package com.elrevio.models.other.scripts;

public final class ESCustomHooks {

    public static final class TemplateFormatter {
    }

    public static final class TemplateExpander {
    }
}
