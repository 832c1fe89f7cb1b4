/** The menu's "more games": asks the phone to open the store address. */
public class MusicLoader implements Runnable {
    MusicLoader(GameCanvas canvas) {
    }

    public void run() {
        try {
            CatMID.instance.platformRequest(GameCanvas.storeUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
