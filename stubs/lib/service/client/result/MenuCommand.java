/*
 * Stand-in for the QQ service SDK's result object (lib.service.client.result.MenuCommand), which no registry
 * serves: the answer to one request, with its code (0 = OK, -1 = already challenging, other = error) and data.
 */
package lib.service.client.result;

public class MenuCommand {
    private final int code;
    private final Object data;

    public MenuCommand(int code, int type, Object data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    /** The answer's text (a message or the data the request asked for), or null. */
    public Object getData() {
        return data;
    }
}
