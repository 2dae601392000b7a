package new_project;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {

    @Test
    public void startUpReachesTheSplashAndTheMusicQuestion() {
        Host.start();
        assertTrue("splash", Host.waitState(0, 5000));
        assertTrue("music question after the logos", Host.waitState(29, 20000));
    }
}
