package ch.dalsavex.build.api.buildprocessor;

/**
 * The steps of a build processor run, with the name shown as task status.
 */
public enum BuildProcessorState {
    CHANGING_STATE("Changing state", 0),
    SLICING("Slicing", 1),
    BOUNDARY_OFFSETTING("Offsetting boundaries", 2),
    INFILLING("Infilling", 3),
    POSTPROCESSING("Postprocessing", 4);

    public static final int totalSteps = 4;

    private final String name;
    private final int stepNumber;

    BuildProcessorState(String name, int stepNumber) {
        this.name = name;
        this.stepNumber = stepNumber;
    }

    public String getName() {
        return name;
    }

    public int getStepNumber() {
        return stepNumber;
    }
}
