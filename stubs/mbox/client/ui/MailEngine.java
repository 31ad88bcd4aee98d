/*
 * Stand-in for the QQ client's network engine (mbox.client.ui.MailEngine), the part that talks to the QQ
 * community server, which can't be had. It never logs in: it holds no user, opponent or player data, and it
 * answers each request with a failure through the client's notifier, one round trip (a few polls) after the
 * request. The server's address is a setting: serverAddress, which the client's "_server" setting replaces;
 * by default it points at this machine.
 */
package mbox.client.ui;

import mbox.client.ui.model.FolderStore;
import mbox.client.ui.model.MailboxStore;
import mbox.client.ui.model.MenuCommand;
import mbox.client.ui.model.MessageItem;

public final class MailEngine {
    public static String serverAddress = "http://localhost/mbox";
    /** Answer ids: 0 = a background request of the game could not reach the server, 1 = a login or page of the client's own screen failed. */
    private static final int REQUEST = 0;
    private static final int PAGE = 1;
    /** Answer code of a failed request (0 = OK, -1 = already challenging). */
    private static final int FAILED = 1;
    /** Polls one round trip to the server takes. */
    private static final int ROUND_TRIP = 8;
    private final MainCanvas canvas;
    private int pending = -1;
    private String failure;
    private int polls;

    public MailEngine(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /** Drops the answer still due. */
    public synchronized void reset() {
        pending = -1;
    }

    public void request(int code) {
        fail(REQUEST, "连接服务器失败，请稍后再试！");
    }

    public void request(int listType, int count, int page) {
        fail(REQUEST, "连接服务器失败，请稍后再试！");
    }

    public void challenge(int id, int score, String name) {
        fail(REQUEST, "连接服务器失败，请稍后再试！");
    }

    public void giveUp(int id) {
        fail(REQUEST, "连接服务器失败，请稍后再试！");
    }

    public void upload(int score, String data, String extra, String note) {
        fail(REQUEST, "连接服务器失败，请稍后再试！");
    }

    public void open(int type, String page, int x, int y, String a, String b, String c) {
        fail(PAGE, "连接服务器失败，请稍后再试！");
    }

    /** Login with QQ number and password. */
    public void open(String user, String password, int type) {
        fail(PAGE, "登录失败，无法连接QQ服务器！");
    }

    public void select(String page) {
        fail(PAGE, "连接服务器失败，请稍后再试！");
    }

    /** The logged-in user's data: none, nobody logs in. */
    public MailboxStore mailboxStore() {
        return null;
    }

    /** The opponent's data: none. */
    public FolderStore folders() {
        return null;
    }

    /** The player list: none. */
    public MessageItem[] items() {
        return null;
    }

    private synchronized void fail(int what, String text) {
        System.out.println("MailEngine: " + serverAddress + " 不可用");
        pending = what;
        failure = text;
        polls = 0;
    }

    /** Called every frame by whoever waits (the client's screen or the game): delivers the answer when due. */
    public void poll() {
        int what;
        String text;
        synchronized (this) {
            if (pending < 0 || ++polls < ROUND_TRIP) {
                return;
            }
            what = pending;
            text = failure;
            pending = -1;
        }
        if (canvas.running) {
            ((ChatScreen) canvas).showMessage(text);
        }
        if (canvas.eventSink != null) {
            canvas.eventSink.post(what, new MenuCommand(FAILED, 0, text));
        }
    }
}
