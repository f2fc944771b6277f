package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest extends GameTest {
    @Test
    public void startLoadsTheTitle() {
        assertEquals(0, top().state);
        assertTrue(top().active);
        assertNotNull(game.images[13]);
    }
}
