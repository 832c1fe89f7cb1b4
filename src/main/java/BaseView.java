/** Layout of the page screens (help, about, unit info) on a 240×320 screen. */
public class BaseView {
    static int x = 10, y = 20, width = 220, height = 300, TOP_H = 30, gap = 6;
}
