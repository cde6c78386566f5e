package ch.dalsavex.build.api.config;

import java.io.Serializable;

/**
 * Base for infill strategies; RegularHatching adds spacing, angles and multipass patterns to it.
 */
public interface InfillStrategy extends Serializable {

    String getName();

    String getDescription();

    /**
     * Move the hatches this distance from the boundary in bit indices.  [1 = move 1 resolution step inside]
     */
    int getInfillOffset();

    /**
     * Draw the boundary offset for the infill
     */
    boolean isDrawInfillBoundaryOffset();
}
