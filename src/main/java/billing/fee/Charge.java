/*
 * Holds one integer amount, set at construction and only read afterwards.
 */
package billing.fee;

/**
 * 计费面额：一次短信计费的金额，MapLayer.makeChange 按面额拆分总额
 */
public class Charge {
    private int value;

    public Charge(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
