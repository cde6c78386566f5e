package ch.dalsavex.build.api.config;

/**
 * Spacing is in resolution steps and angles in radians; e.g. Hatch2x90 uses pi/4 and -pi/4, which
 * lie 90 degrees apart.
 */
public interface RegularHatching extends InfillStrategy {

    /**
     * Distance of hatching lines (in Resolution Steps)
     */
    public int getHatchingSpacing();


    /**
     * Angles to be used for hatching
     *
     * @return array of angles in radians
     */
    public float[] getAngles();


    /**
     * After each multipass should the direction be flipped
     */
    public boolean isAlternateingMultipassDirection();

    /**
     * Should the direction be switched on each pass (pass 0 >>>>>, pass 1 <<<<  - or false: pass 0 >>>>>>>>, pass 1 >>>>>>>)
     */
    public boolean isAlternatingHatching();

    /**
     * contains per polygon offset definitions to crate patterns.
     * eg single line per polygon [[1]  same as  [[1,1,1]]
     * or first two followed by clearance of one [2,1]  same as [[2,1,2,1]]
     */
    public int[][] getMultipassInstruction();

}
