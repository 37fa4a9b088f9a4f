/*
 * MIDlet entry point: it creates one GameEngine and passes the platform's start, pause and destroy
 * calls on to it.
 */
import javax.microedition.midlet.MIDlet;

public final class GloftGAN3 extends MIDlet {

    public GloftGAN3() {
        instance = this;
        engine = new GameEngine();
    }

    public final void startApp() {
        engine.start();
    }

    public final void pauseApp() {
        GameEngine.pause();
    }

    public final void destroyApp(boolean unconditional) {
        GameEngine.destroy();
        // Tells the platform the MIDlet has ended, after the engine is torn down.
        notifyDestroyed();
    }

    static GloftGAN3 instance;
    private static GameEngine engine;
}
