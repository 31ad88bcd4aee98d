package app.script;

/**
 * 脚本命令的执行者：脚本虚拟机 InputHandler 把每条命令交给它（ScriptRunner）
 */
public interface CommandHandler {

    /** 执行一条命令，操作数在 InputHandler.params[1..6] */
    void execute(int cmd);
}
