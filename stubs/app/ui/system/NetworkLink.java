package app.ui.system;

/**
 * Stand-in (stubs/): the client that sent play statistics (quest level 21, quest done 22, beetle level 3,
 * battle result 0) to the maker's online service. That service can't be had: each event is printed and dropped.
 */
public final class NetworkLink {

    public static void sendEvent(int code, int arg, int value) {
        System.out.println(" NetworkLink: no statistics service, event " + code + " " + arg + " " + value + " dropped");
    }
}
