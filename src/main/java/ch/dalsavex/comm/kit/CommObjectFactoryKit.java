/*
 * Supplies the Kit/S1 printer's concrete command and signal objects, returning a freshly
 * constructed instance from every factory method. It keeps no fields, so calls share no state and
 * may come in any order. Methods marked as overrides fulfil the CommObjectFactory contract and
 * narrow its return types to the Kit classes, so code holding this class can use Kit-only members
 * without a cast. The remaining methods build further Kit commands such as platform moves, target
 * temperatures, lamp power, mode changes and error or warning frame requests. Only the Go, Jump
 * and make-layer factories take arguments; all others use no-argument constructors.
 */
package ch.dalsavex.comm.kit;

import ch.dalsavex.comm.CommObjectFactory;
import ch.dalsavex.comm.commands.SetLaserContourSpeed;
import ch.dalsavex.comm.kit.commands.AbortPrintKit;
import ch.dalsavex.comm.kit.commands.ApplyPowderLayerKit;
import ch.dalsavex.comm.kit.commands.BinSetRightLampPowerKit;
import ch.dalsavex.comm.kit.commands.ComKitStopSinteringGoCooldown;
import ch.dalsavex.comm.kit.commands.ExitCalibration;
import ch.dalsavex.comm.kit.commands.ExitPowderPreparationModeKit;
import ch.dalsavex.comm.kit.commands.ForceStartSinteringKit;
import ch.dalsavex.comm.kit.commands.ForceStartSurfaceWarmupKit;
import ch.dalsavex.comm.kit.commands.GoKit;
import ch.dalsavex.comm.kit.commands.GoPowderPreparationModeKit;
import ch.dalsavex.comm.kit.commands.GosContourFollowKit;
import ch.dalsavex.comm.kit.commands.GosInfillFollowKit;
import ch.dalsavex.comm.kit.commands.JumpKit;
import ch.dalsavex.comm.kit.commands.MakeLayerKit;
import ch.dalsavex.comm.kit.commands.MovePrintPlatformKit;
import ch.dalsavex.comm.kit.commands.MoveReservoirPlatformKit;
import ch.dalsavex.comm.kit.commands.RequestChamberTemperatureKit;
import ch.dalsavex.comm.kit.commands.RequestErrorFrame;
import ch.dalsavex.comm.kit.commands.RequestGeneralPrinterStateKit;
import ch.dalsavex.comm.kit.commands.RequestLiveParameters1;
import ch.dalsavex.comm.kit.commands.RequestPowderSurfaceTemperatureKit;
import ch.dalsavex.comm.kit.commands.RequestPrintStatusKit;
import ch.dalsavex.comm.kit.commands.RequestScalingParameters1Kit;
import ch.dalsavex.comm.kit.commands.RequestWarmupPrintCountdownKit;
import ch.dalsavex.comm.kit.commands.RequestWarningFrame;
import ch.dalsavex.comm.kit.commands.SetFrontLampPowerKit;
import ch.dalsavex.comm.kit.commands.SetLaserContourSpeedKit;
import ch.dalsavex.comm.kit.commands.SetLaserGeneralSpeedKit;
import ch.dalsavex.comm.kit.commands.SetLeftLampPowerKit;
import ch.dalsavex.comm.kit.commands.SetScalingParameters1Kit;
import ch.dalsavex.comm.kit.commands.SetTargetTemperatures1Kit;
import ch.dalsavex.comm.kit.commands.StartRegularPrintKit;
import ch.dalsavex.comm.kit.commands.TargetChamberPrint;
import ch.dalsavex.comm.kit.commands.TargetChamberWarmup;
import ch.dalsavex.comm.kit.commands.TargetPowderSurfacePrint;
import ch.dalsavex.comm.kit.commands.TargetPowderSurfaceWarmup;
import ch.dalsavex.comm.kit.commands.TestPatternKit;
import ch.dalsavex.comm.kit.commands.WarmUpModeKit;
import ch.dalsavex.comm.kit.signals.GeneralPrinterStateKit;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;
import ch.dalsavex.comm.kit.signals.PrintStatusKit;
import ch.dalsavex.comm.kit.signals.SingleTemperatureKit;

import com.badlogic.gdx.math.Vector2;

/**
 * Holds no fields, so one instance can be shared between callers, and every object it returns is
 * distinct from those returned before.
 */
public class CommObjectFactoryKit implements CommObjectFactory {

    /**
     * Java allows an overriding method to return a subtype, which is how each annotated method
     * here narrows the interface's return type to a Kit class.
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

    /**
     * Requests and the signals that answer them are built by separate calls: the print status
     * request and signal here, and the general printer state request and signal below.
     */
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
     * The contour and infill follow commands are built the same way, with no arguments.
     */
    @Override
    public GosContourFollowKit createComGosContourFollow() {
        return new GosContourFollowKit();
    }

    @Override
    public GosInfillFollowKit createComGosInfillFollow() {
        return new GosInfillFollowKit();
    }

    /**
     * Declared to return the general SetLaserContourSpeed type while building the Kit variant, so
     * callers see only the common type and need a cast to reach Kit-only members.
     */
    public SetLaserContourSpeed createComSetLaserCountourSpeed() {
        return new SetLaserContourSpeedKit();
    }

    @Override
    public GoKit createGo(final Vector2 vec) {
        return new GoKit(vec);
    }

    @Override
    public JumpKit createJump(final Vector2 vec) {
        return new JumpKit(vec);
    }

    @Override
    public MakeLayerKit createComMakeLayer(float printHeight, int oneLayerHeight, float powderNeedFactor) {
        return new MakeLayerKit(printHeight, oneLayerHeight); 
    }

    /**
     * This method passes no distance or direction to either platform move, reservoir or print.
     */
    public MoveReservoirPlatformKit createMoveReservoirPlatform() {
        return new MoveReservoirPlatformKit();
    }

    public MovePrintPlatformKit createMovePrintPlatform() {
        return new MovePrintPlatformKit();
    }

    /**
     * Four target temperature commands are split by phase (warmup or print) and by zone (powder
     * surface or chamber), each as its own class rather than one class with a mode argument.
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

    /**
     * Unlike createComMakeLayer, this powder layer command is built without any heights.
     */
    public ApplyPowderLayerKit createComApplyPowderLayer() {
        return new ApplyPowderLayerKit();
    }

    public RequestChamberTemperatureKit createComRequestChamberTemp() {
        return new RequestChamberTemperatureKit();
    }

    /**
     * One command class per lamp (front, left, right), each created without a power value.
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

    /**
     * The three force commands (start sintering, start surface warmup, and stop sintering with
     * cooldown) are each plain no-argument objects.
     */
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

    /**
     * The parameter set 1 commands that follow request live parameters, set or request scaling
     * parameters, and set target temperatures, each created without values.
     */
    public RequestLiveParameters1 createComRequestLiveParameters1() {
        return new RequestLiveParameters1();
    }


    public SetScalingParameters1Kit createComSetScalingParameters1() {
        return new SetScalingParameters1Kit();
    }

    public RequestScalingParameters1Kit createcomRequestScalingParameters1Kit() {
        return new RequestScalingParameters1Kit();
    }

    public SetTargetTemperatures1Kit createComSetTargetTemperatures1Kit() {
        return new SetTargetTemperatures1Kit();
    }

    public RequestWarmupPrintCountdownKit createComRequestWarmupPrintCountdownKit() {
        return new RequestWarmupPrintCountdownKit();
    }

    /**
     * Entering and leaving powder preparation mode are separate command classes, created by this
     * method and the next.
     */
    public GoPowderPreparationModeKit createGoPowderPreparationModeKit() {
        return new GoPowderPreparationModeKit();
    }
    
    public ExitPowderPreparationModeKit createExitPowderPreparationModeKit(){
        return new ExitPowderPreparationModeKit();
    }

    /**
     * Requests for the error frame and the warning frame each get their own class, matching the
     * two frame signals.
     */
    public RequestErrorFrame createRequestErrorFrame() {
        return new RequestErrorFrame();
    }

    public RequestWarningFrame createRequestWarningFrame() {
        return new RequestWarningFrame();
    }
    
}
