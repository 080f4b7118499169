/*
 * Resolves a name relative to a parent file; subclasses supply the lookup.
 */
package se.syrevio.core.image;

public abstract class FileLocator {

    public abstract AbstractFile locate(AbstractFile parent, String name);

}
