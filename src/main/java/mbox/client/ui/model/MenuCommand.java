package mbox.client.ui.model;

/**
 * {@code MenuCommand} — QQ 客户端的一次应答：应答码（0 成功，-1 正在挑战其他选手，其他为失败）与数据。
 */
public final class MenuCommand extends lib.service.client.result.MenuCommand
{
	public MenuCommand(int code, int type, Object data)
	{
		super(code, type, data);
	}
}
