package ch.dalsavex.build.configforms.customform;

import java.util.List;

/**
 * Limits for the custom config form. Subclasses supply the numbers, and the shared checks here
 * combine them.
 */
public abstract class ValidationMatrix {

  /**
   * Returns the minimal layer thickness
   * 
   * @return min
   */
  public abstract int getLayerThicknessMin();

  /**
   * Returns the maximal layer thickness
   * 
   * @return max
   */
  public abstract int getLayerThicknessMax();

  /**
   * Returns the allowed step size of allowed values for the layer thickness setting.
   * 
   * @return allowed step size
   */
  public abstract int getLayerThicknessStepSize();

  /**
   * Accepts a layer thickness value within the valid range (i.e.
   * {@link #getLayerThicknessMin()} to {@link #getLayerThicknessMax()}) that is a multiple of
   * {@link #getLayerThicknessStepSize()}.
   * 
   * @param layerThickness the value to check
   * @return validation result
   */
  public boolean validateLayerThickness(final Integer layerThickness) {
    // The null check comes first so unboxing in later terms cannot throw. A step size of 0 makes %
    // throw ArithmeticException. With limits 50 to 150 and step 5, 75 passes and 72 fails.
    return layerThickness != null
        && 0 == layerThickness % getLayerThicknessStepSize()
        && layerThickness >= getLayerThicknessMin()
        && layerThickness <= getLayerThicknessMax();
  }

  /**
   * Returns the maximum number for Maximum number of empty layers
   * 
   * @return max
   */
  public abstract int getMaxNumEmptyLayersMax();

  /**
   * Accepts a maxNumEmptyLayers value where 0 is allowed.
   * 
   * @return validation result
   */
  public boolean validateMaxNumEmptyLayers(final Integer maxNumEmptyLayers) {
    // Both bounds are inclusive. With a max of 130, the accepted values are 0 to 130.
    return maxNumEmptyLayers != null
        && maxNumEmptyLayers >= 0
        && maxNumEmptyLayers <= getMaxNumEmptyLayersMax();
  }

  /**
   * Returns the max allowed number of boundaries in the boundary offsets array.
   * 
   * @return max num of allowed offsets
   */
  public abstract int getBoundaryOffsetMaxNumberOf();

  /**
   * Returns the minimal allowed offset size.
   * 
   * @return boundary offset size minimum
   */
  public abstract int getBoundaryOffsetMinOffset();

  /**
   * Returns the maximal allowed offset size.
   * 
   * @return boundary offset size maximum
   */
  public abstract int getBoundaryOffsetMaxOffset();

  /**
   * Returns the allowed offset step size.
   * 
   * @return allowed offset step size
   */
  public abstract int getBoundaryOffsetStepSize();

  /**
   * Checks only the list size, which must be between 1 and the max. Individual entries are checked
   * by validateSingleBoundaryOffset.
   */
  public boolean validateBoundaryOffsets(final List<Integer> boundaryOffsets) {
    return null != boundaryOffsets
        && 0 != boundaryOffsets.size()
        && boundaryOffsets.size() <= getBoundaryOffsetMaxNumberOf();
  }

  /**
   * Bounds are inclusive. With limits 10 to 500 and step 5, 15 passes, while 12 and 505 fail.
   */
  public boolean validateSingleBoundaryOffset(final Integer offset) {
    return offset != null
        && offset >= getBoundaryOffsetMinOffset()
        && offset <= getBoundaryOffsetMaxOffset()
        && 0 == offset % getBoundaryOffsetStepSize();
  }

  /**
   * Returns the minimum offset for the hatching angle.
   * 
   * @return The minimum offset for the hatching angle.
   */
  public abstract int getHatchingOffsetMin();

  /**
   * Returns the maximal offset allowed for the hatching angle.
   * 
   * @return The maximum hatching pattern offset.
   */
  public abstract int getHatchingOffsetMax();

  /**
   * Returns the hatching offset stepSize.
   * 
   * @return offset step size
   */
  public abstract int getHatchingOffsetStepSize();

  /**
   * Returns the maximum number of allowed hatching angles.
   * 
   * @return max number of allowed hatching angles
   */
  public abstract int getHatchingAnglesMaxNumberOf();

  /**
   * Return the maximum allowed number of multiple passes.
   * 
   * @return max number for multi pass
   */
  public abstract int getMultiPassMaxNumberOf();

  private int clamp(final int val, final int min, final int max) {
    return val > max ? max : val < min ? min : val;
  }

}
