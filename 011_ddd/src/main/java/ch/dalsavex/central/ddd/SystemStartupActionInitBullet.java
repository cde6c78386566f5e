package ch.dalsavex.central.ddd;

import ch.dalsavex.central.framework.SystemStartupAction;
import ch.dalsavex.central.framework.SystemStartupException;
import ch.dalsavex.tools.file.OsFileTools;

import com.badlogic.gdx.physics.bullet.Bullet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemStartupActionInitBullet implements SystemStartupAction {

    private static final Logger logger = LoggerFactory.getLogger(SystemStartupActionInitBullet.class);

    @Override
    public boolean startUpAction() throws SystemStartupException {
        try {
            // Bullet is only initialised on Windows. On other systems startup still succeeds, and
            // no Bullet.init() has run.
            if (OsFileTools.getOperatingSystemType() == OsFileTools.OSType.Windows) {
                Bullet.init();
                logger.info("Physics Engine initialized");
            } else {
                logger.warn("Not running windows - not initializing bullet physics engine");
            }

            return true;
        } catch (Exception ex) {
            // Any failure inside Bullet.init() turns into startup error code 6.
            throw new SystemStartupException(6, "Physics Engine could not be initalized", ex);
        }
    }

}
