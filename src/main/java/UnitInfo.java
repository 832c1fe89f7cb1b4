/** One unit type of data set 0. */
public class UnitInfo {
    String name;
    int[] stats;
    short[][] animFrames;

    UnitInfo(String name, int[] stats, short[][] animFrames) {
        this.name = name;
        this.stats = stats;
        this.animFrames = animFrames;
    }
}
