package app.engine.state;

/**
 * 文字绘制时可选的上下文（TextPanel.drawLines 的 context 参数；调用处都传 null）。
 */
public interface GameState {
}
