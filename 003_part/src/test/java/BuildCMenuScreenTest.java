/**
 * Build C's menus: build A's menu tests, on build C's MenuScreen (first on the class path) with
 * build C's key codes, in build A's game.
 */
public class BuildCMenuScreenTest extends MenuScreenTest
{
    public BuildCMenuScreenTest()
    {
        super("../001_part/game.jad", -1, -6, -20, -21, -22);
    }

    protected int cursor()
    {
        // The menu tests read the cursor through this method; build C's MenuScreen keeps it in
        // cursorIndex.
        return MenuScreen.cursorIndex;
    }
}
