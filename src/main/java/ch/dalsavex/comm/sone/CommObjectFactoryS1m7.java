/*
 * Extends the S1m5 factory and overrides only the mouse-pointer creator, which still builds
 * SetLaserMousePointerS1 from x, y and intensity in that order.
 */
package ch.dalsavex.comm.sone;

import ch.dalsavex.comm.sone.commands.SetLaserMousePointerS1;

public class CommObjectFactoryS1m7 extends CommObjectFactoryS1m5 {

    @Override
    public SetLaserMousePointerS1 createSetLaserMousePointer(int x, int y, int intensity) {
        return new SetLaserMousePointerS1(x, y, intensity);
    }

}
