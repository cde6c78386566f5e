/*
 * Adds a creator for platform-height requests to the S1m7 factory and inherits every other creator
 * unchanged.
 */
package ch.dalsavex.comm.sone;

import ch.dalsavex.comm.sone.commands.RequestPlatformHeights;

public class CommObjectFactoryS1m8 extends CommObjectFactoryS1m7 {
    
    
    public RequestPlatformHeights createComRequestPlatformHeights() {
        return new RequestPlatformHeights();
    }
    
}
