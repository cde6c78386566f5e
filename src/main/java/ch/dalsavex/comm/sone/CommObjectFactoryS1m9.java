/*
 * Extends the S1m8 factory with two lamp creators. One builds a SetLampPowerFactor from a lamp
 * location and a factor, both passed unchanged; the other builds a request for the lamp scaling
 * parameters.
 */
package ch.dalsavex.comm.sone;

import ch.dalsavex.comm.sone.commands.RequestLampScalingParametersS1;
import ch.dalsavex.comm.sone.commands.SetLampPowerFactor;

public class CommObjectFactoryS1m9 extends CommObjectFactoryS1m8 {

    public SetLampPowerFactor createComSetLampPowerFactor(SetLampPowerFactor.Location location, double factor) {
        return new SetLampPowerFactor(location, factor);
    }

    public RequestLampScalingParametersS1 createComRequestLampPowerFactors() {
        return new RequestLampScalingParametersS1();
    }
}
