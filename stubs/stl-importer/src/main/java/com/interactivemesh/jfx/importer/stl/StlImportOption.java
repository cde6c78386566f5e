// Stand-in for the STL importer library com.interactivemesh.jfx.importer.stl, which no registry
// serves: only the members that the program calls.
package com.interactivemesh.jfx.importer.stl;

/**
 * Import options; the program only passes NONE.
 */
public enum StlImportOption {
    NONE
}
