/*
 * Initializes the Bullet physics engine as a startup action, returning true on success and
 * wrapping any exception in a SystemStartupException.
 */
package ch.dalsavex.central.ddd;

import ch.dalsavex.central.framework.SystemStartupAction;
import ch.dalsavex.central.framework.SystemStartupException;

import com.badlogic.gdx.physics.bullet.Bullet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemStartupActionInitBullet implements SystemStartupAction {

    private static final Logger logger = LoggerFactory.getLogger(SystemStartupActionInitBullet.class);

    @Override
    public boolean startUpAction() throws SystemStartupException {
        try {
            // Loads the native Bullet library, which has to happen before any Bullet object is
            // constructed.
            Bullet.init();
            logger.info("Physics Engine initialized");

            // This is the only return value, since failure always leaves through the exception.
            return true;
        } catch (Exception ex) {
            // Any failure inside Bullet.init() turns into startup error code 6.
            throw new SystemStartupException(6, "Physics Engine could not be initalized", ex);
        }
    }

}
