package mbox.client.ui.model;

/**
 * {@code MailNotifier} — QQ 客户端把每个请求的应答交给它（游戏的联网排行）。
 */
public interface MailNotifier
{
	/**
	 * @param what   1--登录或客户端页面的结果 2--验证的结果 0--后台请求连不上服务器 7~11--服务器对后台请求的应答
	 * @param result 应答码（0 成功）与文字
	 */
	void post(int what, MenuCommand result);
}
