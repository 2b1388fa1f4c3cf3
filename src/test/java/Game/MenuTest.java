package Game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    @Test
    public void startShowsSplashesThenLanguagePage() throws Exception {
        Engine engine = Phone.start();
        Phone.steps(engine, 1);
        assertEquals(1, StageScreen.currentScene);
        Thread.sleep(2100);
        Phone.steps(engine, 1);
        assertEquals(2, StageScreen.currentScene);
    }
}
