/*
 * Supplies the fixed default limits for CustomConfigForm. Lombok's @Data generates getters whose
 * names match ValidationMatrix's abstract getters. For example, layer thickness allows 50 to 150
 * in steps of 5.
 */
package ch.dalsavex.build.configforms.customform;

import lombok.Data;

@Data
public final class ValidationMatrixStandard extends ValidationMatrix {

  private final int layerThicknessMin = 50;
  private final int layerThicknessMax = 150;
  private final int layerThicknessStepSize = 5;

  private final int maxNumEmptyLayersMax = 130;

  private final int boundaryOffsetMaxNumberOf = 5;
  private final int boundaryOffsetMinOffset = 10;
  private final int boundaryOffsetMaxOffset = 500;
  private final int boundaryOffsetStepSize = 5;

  private final int hatchingOffsetMin = 10;
  private final int hatchingOffsetMax = 500;
  private final int hatchingOffsetStepSize = 5;

  private final int hatchingAnglesMaxNumberOf = 20;

  private final int multiPassMaxNumberOf = 10;
  
}
