/**
 * A screen of the game: the game class builds one per scene and the frame loop drives it.
 */
public interface AppController
{
    /** The scene has been entered. */
    void reset();

    /** The application is hidden or paused. */
    void pause();

    /** The application is shown again after a pause. */
    void onShow();

    /** One frame of logic. */
    void update();

    /** One frame of drawing. */
    void paint(Graphics g);

    /** A key was released; the screens use -9999 to release all keys. */
    void onKeyReleased(int keyCode);

    /** A key was pressed; the code is the handset's own. */
    void onKeyPressed(int keyCode);
}
