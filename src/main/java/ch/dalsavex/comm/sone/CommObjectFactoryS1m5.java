/*
 * Builds the command and signal objects for the S1/Kit printer protocol, returning a fresh
 * instance on every call. Each creator only constructs its object: the arguments for the go, jump,
 * make-layer and mouse-pointer commands go to the constructors unchanged, and all other objects
 * are built without arguments. CommObjectFactoryS1m7, S1m8 and S1m9 extend this class in a chain,
 * each adding or overriding creators, so the newest factory still offers every creator declared
 * here. PrintJobS1 creates an instance of this class directly to get its layer, go, jump and
 * family-marker commands when it writes a job file.
 */
package ch.dalsavex.comm.sone;

import ch.dalsavex.comm.CommObjectFactory;
import ch.dalsavex.comm.commands.SetLaserContourSpeed;
import ch.dalsavex.comm.sone.commands.AbortPrintKit;
import ch.dalsavex.comm.sone.commands.ApplyPowderLayerKit;
import ch.dalsavex.comm.sone.commands.BinSetRightLampPowerKit;
import ch.dalsavex.comm.sone.commands.ComKitStopSinteringGoCooldown;
import ch.dalsavex.comm.sone.commands.ExitCalibration;
import ch.dalsavex.comm.sone.commands.ExitPowderPreparationModeKit;
import ch.dalsavex.comm.sone.commands.ForceStartSinteringKit;
import ch.dalsavex.comm.sone.commands.ForceStartSurfaceWarmupKit;
import ch.dalsavex.comm.sone.commands.GoPowderPreparationModeKit;
import ch.dalsavex.comm.sone.commands.GoS1;
import ch.dalsavex.comm.sone.commands.GosContourFollowKit;
import ch.dalsavex.comm.sone.commands.GosInfillFollowKit;
import ch.dalsavex.comm.sone.commands.JumpS1;
import ch.dalsavex.comm.sone.commands.MakeLayerS1;
import ch.dalsavex.comm.sone.commands.MovePrintPlatformKit;
import ch.dalsavex.comm.sone.commands.MoveReservoirPlatformKit;
import ch.dalsavex.comm.sone.commands.RequestChamberTemperatureKit;
import ch.dalsavex.comm.sone.commands.RequestErrorFrame;
import ch.dalsavex.comm.sone.commands.RequestGeneralPrinterStateKit;
import ch.dalsavex.comm.sone.commands.RequestLiveParameters1;
import ch.dalsavex.comm.sone.commands.RequestPowderSurfaceTemperatureKit;
import ch.dalsavex.comm.sone.commands.RequestPrintStatusKit;
import ch.dalsavex.comm.sone.commands.RequestScalingParameters1Kit;
import ch.dalsavex.comm.sone.commands.RequestWarmupPrintCountdownKit;
import ch.dalsavex.comm.sone.commands.RequestWarningFrame;
import ch.dalsavex.comm.sone.commands.SetFrontLampPowerKit;
import ch.dalsavex.comm.sone.commands.SetLaserContourSpeedKit;
import ch.dalsavex.comm.sone.commands.SetLaserGeneralSpeedKit;
import ch.dalsavex.comm.sone.commands.SetLaserMousePointerS1;
import ch.dalsavex.comm.sone.commands.SetLeftLampPowerKit;
import ch.dalsavex.comm.sone.commands.SetScalingParameters1Kit;
import ch.dalsavex.comm.sone.commands.SetTargetTemperatures1Kit;
import ch.dalsavex.comm.sone.commands.StartRegularPrintKit;
import ch.dalsavex.comm.sone.commands.TargetChamberPrint;
import ch.dalsavex.comm.sone.commands.TargetChamberWarmup;
import ch.dalsavex.comm.sone.commands.TargetPowderSurfacePrint;
import ch.dalsavex.comm.sone.commands.TargetPowderSurfaceWarmup;
import ch.dalsavex.comm.sone.commands.TestPatternKit;
import ch.dalsavex.comm.sone.commands.WarmUpModeKit;
import ch.dalsavex.comm.sone.signals.GeneralPrinterStateKit;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;
import ch.dalsavex.comm.sone.signals.PrintStatusKit;
import ch.dalsavex.comm.sone.signals.SingleTemperatureKit;

import com.badlogic.gdx.math.Vector2;

public class CommObjectFactoryS1m5 implements CommObjectFactory {

    /**
     * createSig creators return classes from the sone.signals package and createCom creators
     * return classes from sone.commands. Nothing is cached, so configuring one returned object
     * never changes another.
     */
    @Override
    public SingleTemperatureKit createSigSingleTemperature() {
        return new SingleTemperatureKit();
    }

    @Override
    public RequestPowderSurfaceTemperatureKit createComRequestPowderSurfaceTemp() {
        return new RequestPowderSurfaceTemperatureKit();
    }

    @Override
    public OperationSuccessfulKit createSigOperationSuccessful() {
        return new OperationSuccessfulKit();
    }

    @Override
    public WarmUpModeKit createComWarmUpMode() {
        return new WarmUpModeKit();
    }

    @Override
    public SetLaserGeneralSpeedKit createComSetLaserGeneralSpeed() {
        return new SetLaserGeneralSpeedKit();
    }

    @Override
    public AbortPrintKit createComAbortPrint() {
        return new AbortPrintKit();
    }

    @Override
    public RequestPrintStatusKit createComRequestPrintStatus() {
        return new RequestPrintStatusKit();
    }

    @Override
    public PrintStatusKit createSigPrintStatus() {
        return new PrintStatusKit();
    }

    @Override
    public RequestGeneralPrinterStateKit createComRequestGeneralPrinterState() {
        return new RequestGeneralPrinterStateKit();
    }

    @Override
    public GeneralPrinterStateKit createSigGeneralPrinterState() {
        return new GeneralPrinterStateKit();
    }

    /**
     * PrintJobS1 serialises the object from this creator once and writes that same buffer whenever
     * the vector family switches to one of the boundary families.
     */
    @Override
    public GosContourFollowKit createComGosContourFollow() {
        return new GosContourFollowKit();
    }

    /**
     * Used the same way for the infill family: PrintJobS1 serialises it once, then writes it again
     * before each run of infill vectors.
     */
    @Override
    public GosInfillFollowKit createComGosInfillFollow() {
        return new GosInfillFollowKit();
    }

    /**
     * The declared return type is the general SetLaserContourSpeed from ch.dalsavex.comm.commands,
     * so callers see only that type although the object built is a SetLaserContourSpeedKit.
     */
    public SetLaserContourSpeed createComSetLaserCountourSpeed() {
        return new SetLaserContourSpeedKit();
    }

    /**
     * PrintJobS1 calls this once with a new zero vector and then reuses the returned object, moving it
     * with setXY for each vector.
     */
    @Override
    public GoS1 createGo(Vector2 vec) {
        return new GoS1(vec);
    }

    /**
     * Like createGo, PrintJobS1 calls this once with a zero vector and then moves the same object
     * with setXY for every jump it writes, so the constructor vector only sets the starting
     * position.
     */
    @Override
    public JumpS1 createJump(Vector2 vec) {
        return new JumpS1(vec);
    }

    /**
     * The three values go to MakeLayerS1 unchanged. PrintJobS1 passes 1f, 0 and 1.5f and then
     * overwrites the number and z for each layer: a configured thickness of 100 becomes 0.1, so
     * layer 4 gets z = (4 + 1) * 0.1 = 0.5.
     */
    @Override
    public MakeLayerS1 createComMakeLayer(float z, int n, float powderNeedFactor) {
        return new MakeLayerS1(z, n, powderNeedFactor);
    }

    /**
     * The four target creators (powder surface and chamber, each for warmup and for print) take no
     * arguments, so each object starts from its own constructor's defaults.
     */
    public TargetPowderSurfaceWarmup createComTargetPowdersurfaceWarmup() {
        return new TargetPowderSurfaceWarmup();
    }

    public TargetChamberWarmup createComTargetChamberWarmup() {
        return new TargetChamberWarmup();
    }

    public TargetPowderSurfacePrint createComTargetPowdersurfacePrint() {
        return new TargetPowderSurfacePrint();
    }

    public TargetChamberPrint createComTargetChamberPrint() {
        return new TargetChamberPrint();
    }

    public ApplyPowderLayerKit createComApplyPowderLayer() {
        return new ApplyPowderLayerKit();
    }

    public RequestChamberTemperatureKit createComRequestChamberTemp() {
        return new RequestChamberTemperatureKit();
    }

    /**
     * The front and left lamp creators build SetFrontLampPowerKit and SetLeftLampPowerKit, while
     * the right-lamp creator below builds BinSetRightLampPowerKit.
     */
    public SetFrontLampPowerKit createComKitBinSetFrontLampPower() {
        return new SetFrontLampPowerKit();
    }

    public SetLeftLampPowerKit createComKitBinSetLeftLampPower() {
        return new SetLeftLampPowerKit();
    }

    public BinSetRightLampPowerKit createComKitBinSetrightLampPower() {
        return new BinSetRightLampPowerKit();
    }

    public StartRegularPrintKit createComStartRegularPrint() {
        return new StartRegularPrintKit();
    }

    public TestPatternKit createComTestPattern() {
        return new TestPatternKit();
    }

    public ForceStartSinteringKit createComForceStartSintering() {
        return new ForceStartSinteringKit();
    }

    public ForceStartSurfaceWarmupKit createComForceStartSurfaceWarmup() {
        return new ForceStartSurfaceWarmupKit();
    }

    public ComKitStopSinteringGoCooldown createComForceStopSinteringGoCooldown() {
        return new ComKitStopSinteringGoCooldown();
    }

    public ExitCalibration createComExitCalibrationMode() {
        return new ExitCalibration();
    }

    public RequestLiveParameters1 createComRequestLiveParameters1() {
        return new RequestLiveParameters1();
    }
    
    /**
     * Setting and requesting the scaling parameters use separate objects: SetScalingParameters1Kit
     * here and RequestScalingParameters1Kit below.
     */
    public SetScalingParameters1Kit createComSetScalingParameters1() {
        return new SetScalingParameters1Kit();
    }
    
    public RequestScalingParameters1Kit createcomRequestScalingParameters1Kit() {
        return new RequestScalingParameters1Kit();
    }
    
    public SetTargetTemperatures1Kit createComSetTargetTemperatures1Kit(){
        return new SetTargetTemperatures1Kit();
    }
    
    public RequestWarmupPrintCountdownKit createComRequestWarmupPrintCountdownKit(){
        return new RequestWarmupPrintCountdownKit();
    }
    
    public GoPowderPreparationModeKit createGoPowderPreparationModeKit(){
        return new GoPowderPreparationModeKit();
    }
    
    public ExitPowderPreparationModeKit createExitPowderPreparationModeKit(){
       return new ExitPowderPreparationModeKit();
    }

    /**
     * Error frames and warning frames are requested through two separate command types, each built
     * without arguments.
     */
    public RequestErrorFrame createRequestErrorFrame() {
        return new RequestErrorFrame();
    }

    public RequestWarningFrame createRequestWarningFrame() {
        return new RequestWarningFrame();
    }
     
    public MoveReservoirPlatformKit createMoveReservoirPlatform() {
        return new MoveReservoirPlatformKit();
    }

    public MovePrintPlatformKit createMovePrintPlatform() {
        return new MovePrintPlatformKit();
    }

    /**
     * x, y and intensinty are passed in that order. CommObjectFactoryS1m7 overrides this creator
     * with the same construction.
     */
    public SetLaserMousePointerS1 createSetLaserMousePointer(int x, int y, int intensinty) {
        return new SetLaserMousePointerS1(x, y, intensinty);
    }

}
