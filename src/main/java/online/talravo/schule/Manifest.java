package online.talravo.schule;

// This is your GCM permission
public final class Manifest {
    public static final class permission {
        /**
         * Reachable as Manifest.permission.C2D_MESSAGE, mirroring Android's nested permission
         * naming.
         */
        public static final String C2D_MESSAGE = "com.example.gcm.permission.C2D_MESSAGE";
    }
}
