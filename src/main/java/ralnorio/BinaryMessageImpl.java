package ralnorio;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;

/**
 * 控制发送二进制短信
 */
final class BinaryMessageImpl implements BinaryMessage
{
    /**
     * 短信的内容(二进制)
     */
    protected byte[] payloadData;

    /**
     * 短信发送的目的地址
     */
    protected String address;
    /**
     * 短信创建的时间
     */
    protected long timestamp;

    /**
     * 通过构造方法设置短信发送目的地址和内容，并记录创建短信的时间
     * @param address
     * @param payload
     */
    protected BinaryMessageImpl(String address, byte[] payload)
    {
        // The array is kept by reference, and getPayloadData returns that same array.
        payloadData = payload;
        this.address = address;
        // Set once. The setters do not change it.
        timestamp = System.currentTimeMillis();
    }

    /**
     * 从短信中获取短信的内容
     *
     * @return 短信的内容
     */
    public final byte[] getPayloadData()
    {
        return payloadData;
    }

    /**
     * 设置短信的内容
     *
     * @param payloadData 短信的内容
     */
    public final void setPayloadData(byte[] payloadData)
    {
        this.payloadData = payloadData;
    }

    /**
     * 从短信中获取短信的目的地址
     *
     * @return 短信发送的目的地址
     */
    public final String getAddress()
    {
        return address;
    }

    /**
     * 设置短信发送的目的地址
     *
     * @param address 短信发送目的地址
     */
    public final void setAddress(String address)
    {
        this.address = address;
    }

    /**
     * 获取短信创建的时间
     *
     * @return 短信创建的时间 Date
     */
    public final Date getTimestamp()
    {
        // A new Date each call, so callers cannot alter the stored time.
        return new Date(timestamp);
    }
}
