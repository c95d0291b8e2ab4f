import static org.junit.Assert.*;
import org.junit.Test;

public class SmokeTest
{
    @Test
    public void starts() throws Exception
    {
        Emulator e = new Emulator("game.jad");
        assertEquals(0, e.scene());
        e.frames(2);
        e.press(22);
        assertEquals(1, e.scene());
        e.frames(45);
        assertEquals(2, e.scene());
        e.press(20);
        e.frames(2);
        assertEquals(3, e.scene());
    }
}
