package Game;
import org.junit.Test;
import java.util.*;
public class TraceTmp {
    @Test
    public void trace() throws Exception {
        LevelScreen.gameMode = 1; LevelScreen.levelIndex = 0; Engine.screen = 2;
        Engine engine = Phone.start();
        engine.step();
        LevelScreen ls = Engine.levelScreen;
        for (GameObject o = ls.objectRing.next; o != ls.objectRing; o = o.next) if ((o.flags & 0x50) == 0) o.setMode((byte) 1);
        StringBuilder sb = new StringBuilder();
        for (int t = 1; t <= 200; t++) {
            for (GameObject o = ls.objectRing.next; o != ls.objectRing; o = o.next) if ((o.flags & 0x50) == 0) o.update();
            if (t % 10 == 0) {
                List<String> b = new ArrayList<String>(); List<String> g = new ArrayList<String>(); GameObject g38 = null;
                for (GameObject o = ls.objectRing.next; o != ls.objectRing; o = o.next) {
                    int ty = o.type;
                    if (ty==15||ty==16||ty==30||ty==31||ty==35||ty==43||ty==23||ty==49) b.add("(" + o.type + ", " + o.x + ", " + o.y + ", " + field(o,"vx") + ", " + field(o,"vy") + ", " + o.flags + ")");
                    if (ty==17||ty==38) g.add(""+o.status);
                    if (ty==38) g38 = o;
                }
                Collections.sort(b);
                sb.append(t + " " + b + " " + g + " " + (g38.link == null) + "\n");
            }
        }
        java.nio.file.Files.write(java.nio.file.Paths.get("/tmp/java_trace.txt"), sb.toString().getBytes());
    }
    static int field(Object o, String n) throws Exception { java.lang.reflect.Field f = GameObject.class.getDeclaredField(n); f.setAccessible(true); return f.getInt(o); }
}
