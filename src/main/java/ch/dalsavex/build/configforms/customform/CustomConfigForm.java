/*
 * Builds a JavaFX scroll pane for editing build-processor settings, loading its layout from an
 * FXML resource with itself as both the root and the controller. loadValuesFrom copies a
 * BuildProcessorConfig into the inputs, and getLayerGeneratorConfig writes the inputs back into
 * one model object that the form owns. The rules for each input come from the current
 * ValidationMatrix, which is the standard one by default, and swapping the matrix rewires every
 * input's validation. Overall validity is the AND of all inputs' valid properties, exposed
 * read-only.
 */
package ch.dalsavex.build.configforms.customform;

import ch.dalsavex.build.api.config.BoundaryStrategy.BoundaryDrawingSequence;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.config.BuildProcessorConfig.CrossSectionSequence;
import ch.dalsavex.build.api.config.BuildProcessorConfig.DrawingSequenceBoundaryInfill;
import ch.dalsavex.build.api.config.BuildProcessorConfig.LayerApplyRatioMode;
import ch.dalsavex.build.configforms.components.ConfigCheckBox;
import ch.dalsavex.build.configforms.components.ConfigChoiceBox;
import ch.dalsavex.build.configforms.components.ConfigListInput;
import ch.dalsavex.build.configforms.components.ConfigTextField;
import ch.dalsavex.build.configforms.model.BuildProcessorConfigModel;

import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import java.io.IOException;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ScrollPane;
import javafx.util.converter.FloatStringConverter;
import javafx.util.converter.IntegerStringConverter;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CustomConfigForm extends ScrollPane {

  @FXML
  private ConfigListInput<Integer> boundaryOffsetsInput;
  @FXML
  private ConfigCheckBox drawOriginalStlBoundaryInput;
  @FXML
  private ConfigChoiceBox<BoundaryDrawingSequence> boundaryDrawingSequenceInput;

  @FXML
  private ConfigTextField<Integer> infillOffsetInput;
  @FXML
  private ConfigCheckBox drawInfillBoundaryOffsetInput;

  @FXML
  private ConfigTextField<Integer> layerThicknessInput;
  @FXML
  private ConfigChoiceBox<LayerApplyRatioMode> applyRatioModeInput;
  @FXML
  private ConfigTextField<Integer> maxNumEmptyLayers;

  @FXML
  private ConfigChoiceBox<DrawingSequenceBoundaryInfill> drawingSequenceBoundaryInfillInput;
  @FXML
  private ConfigChoiceBox<CrossSectionSequence> crossSectionSequenceInput;

  @FXML
  private ConfigCheckBox enforceMinVectorLengthInput;
  @FXML
  private ConfigTextField<Integer> minVectorLengthInput;

  @FXML
  private ConfigCheckBox postscalingEnabledInput;
  @FXML
  private ConfigListInput<Float> scalingFactorsInput;

  /**
   * One model per form: every call to getLayerGeneratorConfig overwrites and returns this same
   * object, so a caller holding an earlier result sees later values.
   */
  private final BuildProcessorConfigModel configModel = new BuildProcessorConfigModel();

  /**
   * Kept in a property so that setValidationMatrix fires the listener registered in initialize,
   * which rebinds the inputs to the new rules.
   */
  private final ObjectProperty<ValidationMatrix> validationMatrix;
  /**
   * The writable wrapper stays private, and outside code only gets the read-only view through
   * validProperty.
   */
  private final ReadOnlyBooleanWrapper valid;

  /**
   * Both properties must exist before loader.load(), because load calls initialize, which reads
   * validationMatrix and binds valid.
   */
  public CustomConfigForm() {
    validationMatrix = (ObjectProperty) new SimpleObjectProperty<ValidationMatrix>(
        new ValidationMatrixStandard());
    valid = new ReadOnlyBooleanWrapper();

    FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource(
        "ch/dalsavex/build/configforms/CustomConfigForm.fxml"));
    // With the root set to this, the FXML content is built into this scroll pane instead of a new
    // node. With the controller set to this, the @FXML fields get injected and initialize gets
    // called.
    loader.setRoot(this);
    loader.setController(this);

    try {
      loader.load();
    } catch (final IOException e) {
      // An I/O failure during loading fails construction outright instead of leaving a form whose
      // input fields are null.
      throw new IllegalStateException("Could not load FXML", e);
    }
  }

  /**
   * FXMLLoader calls this after injection. The listener only reacts to later matrix changes, so
   * the initial binding is done explicitly right after.
   */
  @FXML
  private void initialize() {
    validationMatrix.addListener(obs -> bindValidationFunctions());
    bindValidationFunctions();
    bindValidProperty();
  }

  /**
   * Runs again on every matrix change. setAll replaces the choice lists rather than appending, so
   * repeated calls do not duplicate enum entries. The method references capture the matrix current
   * at call time. For example, with the standard matrix a layer thickness of 75 passes (multiple
   * of 5, within 50..150), while 72 fails.
   */
  private void bindValidationFunctions() {
    boundaryOffsetsInput.setConverter(new IntegerStringConverter());
    boundaryOffsetsInput.setValidationFunction(getValidationMatrix()::validateBoundaryOffsets);
    // The list is checked as a whole (non-empty, at most the matrix's maximum count) and each item
    // separately. With the standard matrix, [10, 25] passes, while [7] or six offsets fail.
    boundaryOffsetsInput.setItemValidationFunction(
        getValidationMatrix()::validateSingleBoundaryOffset);
    boundaryDrawingSequenceInput.getChoices().setAll(BoundaryDrawingSequence.values());

    infillOffsetInput.setConverter(new IntegerStringConverter());

    layerThicknessInput.setConverter(new IntegerStringConverter());
    layerThicknessInput.setValidationFunction(getValidationMatrix()::validateLayerThickness);
    applyRatioModeInput.getChoices().setAll(LayerApplyRatioMode.values());
    maxNumEmptyLayers.setConverter(new IntegerStringConverter());
    maxNumEmptyLayers.setValidationFunction(getValidationMatrix()::validateMaxNumEmptyLayers);

    drawingSequenceBoundaryInfillInput.getChoices().setAll(
        DrawingSequenceBoundaryInfill.values());
    crossSectionSequenceInput.getChoices().setAll(CrossSectionSequence.values());

    minVectorLengthInput.setConverter(new IntegerStringConverter());

    scalingFactorsInput.setConverter(new FloatStringConverter());

    // these inputs are only validated while their checkbox is ticked
    minVectorLengthInput.validationEnabledProperty().bind(
        enforceMinVectorLengthInput.valueProperty());
    scalingFactorsInput.validationEnabledProperty().bind(
        postscalingEnabledInput.valueProperty());
  }

  /**
   * valid turns false as soon as any single input reports invalid. The minimum-length and scaling
   * inputs count only while their validation is enabled by their checkboxes. Because it does not
   * depend on the matrix, this is bound just once.
   */
  private void bindValidProperty() {
    valid.bind(BooleanExpression.booleanExpression(boundaryOffsetsInput.validProperty())
        .and(drawOriginalStlBoundaryInput.validProperty())
        .and(boundaryDrawingSequenceInput.validProperty())
        .and(infillOffsetInput.validProperty())
        .and(drawInfillBoundaryOffsetInput.validProperty())
        .and(layerThicknessInput.validProperty())
        .and(applyRatioModeInput.validProperty())
        .and(maxNumEmptyLayers.validProperty())
        .and(drawingSequenceBoundaryInfillInput.validProperty())
        .and(crossSectionSequenceInput.validProperty())
        .and(enforceMinVectorLengthInput.validProperty())
        .and(minVectorLengthInput.validProperty())
        .and(postscalingEnabledInput.validProperty())
        .and(scalingFactorsInput.validProperty())
    );
  }

  public void setValidationMatrix(@NonNull ValidationMatrix validationMatrix) {
    this.validationMatrix.set(validationMatrix);
  }

  public ValidationMatrix getValidationMatrix() {
    return validationMatrix.get();
  }


  /**
   * The primitive arrays are wrapped by Ints.asList and Floats.asList and then copied into fresh
   * observable lists, so edits in the form never write back into toLoad's arrays.
   */
  public void loadValuesFrom(BuildProcessorConfig toLoad) {
    boundaryOffsetsInput
        .setValue(FXCollections.observableArrayList(
            Ints.asList(toLoad.getBoundaryStrategy().getBoundaryOffsets())));
    drawOriginalStlBoundaryInput
        .setValue(toLoad.getBoundaryStrategy().isDrawOriginalBoundary());
    boundaryDrawingSequenceInput
        .setValue(toLoad.getBoundaryStrategy().getBoundaryDrawingSequence());

    infillOffsetInput
        .setValue(toLoad.getInfillStrategy().getInfillOffset());
    drawInfillBoundaryOffsetInput
        .setValue(toLoad.getInfillStrategy().isDrawInfillBoundaryOffset());

    layerThicknessInput
        .setValue(toLoad.getLayerThickness());
    applyRatioModeInput
        .setValue(toLoad.getLayerApplyRatioMode());
    maxNumEmptyLayers
        .setValue(toLoad.getMaxNumEmptyLayers());

    drawingSequenceBoundaryInfillInput
        .setValue(toLoad.getDrawingSequenceBoundaryInfill());
    crossSectionSequenceInput
        .setValue(toLoad.getCrossSectionSequence());

    enforceMinVectorLengthInput
        .setValue(toLoad.isEnforceMinimumVectorLength());
    minVectorLengthInput
        .setValue(toLoad.getMinimumVectorLength());

    postscalingEnabledInput
        .setValue(toLoad.isEnablePostscaling());
    scalingFactorsInput
        .setValue(FXCollections.observableArrayList(Floats.asList(toLoad.getScalingFactors())));

  }

  public boolean isValid() {
    return valid.get();
  }

  /**
   * valid is a binding, so listeners on this property are notified whenever any input's validity
   * changes.
   */
  public ReadOnlyBooleanProperty validProperty() {
    return valid.getReadOnlyProperty();
  }

  /**
   * Copies the input values into the model, the reverse of loadValuesFrom. The model keeps its
   * fixed minimum vector length, so those two inputs have no target.
   */
  public BuildProcessorConfig getLayerGeneratorConfig() {
    // Values are written whether or not the form is valid, so callers should check isValid first.
    // Ints.toArray unboxes each element, turning a list [10, 20] into {10, 20}.
    configModel.getBoundaryStrategy()
        .setBoundaryOffsets(Ints.toArray(boundaryOffsetsInput.getValue()));
    configModel.getBoundaryStrategy()
        .setDrawOriginalBoundary(drawOriginalStlBoundaryInput.getValue());
    configModel.getBoundaryStrategy()
        .setBoundaryDrawingSequence(boundaryDrawingSequenceInput.getValue());

    configModel.getInfillStrategy().setInfillOffset(infillOffsetInput.getValue());
    configModel.getInfillStrategy()
        .setDrawInfillBoundaryOffset(drawInfillBoundaryOffsetInput.getValue());

    configModel.setLayerThickness(layerThicknessInput.getValue());
    configModel.setLayerApplyRatioMode(applyRatioModeInput.getValue());
    configModel.setMaxNumEmptyLayers(maxNumEmptyLayers.getValue());

    configModel.setDrawingSequenceBoundaryInfill(drawingSequenceBoundaryInfillInput.getValue());
    configModel.setCrossSectionSequence(crossSectionSequenceInput.getValue());

    // Scaling factors are copied even when postscaling is off, because the checkbox only switches
    // validation, not the value.
    configModel.setEnablePostscaling(postscalingEnabledInput.getValue());
    configModel.setScalingFactors(Floats.toArray(scalingFactorsInput.getValue()));
    // The same configModel instance is returned on every call.
    return configModel;
  }
}
