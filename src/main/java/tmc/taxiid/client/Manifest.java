package tmc.taxiid.client;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="tmc.taxiid.client.permission.C2D_MESSAGE";
    }
}
