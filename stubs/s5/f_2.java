/* Stand-in for Firebase Common's shrunk FirebaseApp class s5.f_2, which no registry serves under this name; no Firebase backend is contacted: this only keeps the registry of app instances by name. */
package s5;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class f_2 {
    private static final String DEFAULT = "[DEFAULT]";

    public static final Object j_2 = new Object();
    public static final Map<String, f_2> k = new HashMap<>();

    private final String name;

    private f_2(String name) {
        this.name = name;
    }

    /** Registers the default app once; later calls return the same instance. */
    public static f_2 initializeApp(Context context) {
        synchronized (j_2) {
            f_2 app = k.get(DEFAULT);
            if (app == null) {
                app = new f_2(DEFAULT);
                k.put(DEFAULT, app);
            }
            return app;
        }
    }

    @Override
    public String toString() {
        return "f_2(" + name + ")";
    }
}
