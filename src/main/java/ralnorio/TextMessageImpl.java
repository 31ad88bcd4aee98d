package ralnorio;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

/**
 * 控制发送文本短信
 */
public class TextMessageImpl implements TextMessage
{
	/**
	 * 短信的内容
	 */
    protected String data;
    /**
     * 短信发送的目的地址
     */
    protected String url;
    /**
     * 短信创建的时间
     */
    protected long timeStamp;
    
    /**
     * 通过构造方法设置短信发送目的地址和内容，并记录创建短信的时间
     * @param messageType
     * @param payload
     */
    public TextMessageImpl(String messageType,String payload)
    {
    	this.data=payload;
    	// The first argument becomes the address; newMessage passes the type string here.
    	this.url=messageType;
    	// Set once at creation. The setters do not change it.
    	this.timeStamp=System.currentTimeMillis();
    }

    /**
     * 获取短信的内容(文本型)
     *
     * @return 短信的内容
     */
    public String getPayloadText()
    {
    	// May be null; numberOfSegments treats null as length 0.
    	return data;
    }
    
    /**
     * 设置短信的内容
     *
     * @param data 设置短信的内容
     */
    public void setPayloadText(String data)
    {
    	this.data=data;
    }
    
    /**
     * 获取短信的目的地址
     * @return 短信的目的地址
     */
    public String getAddress()
    {
    	return url;
    }
    
    /**
     * 设置短信的发送目的地址
     * @param url
     */
    public void setAddress(String url)
    {
    	this.url=url;
    }
    
    /**
     * 获取短信的创建时间
     *
     * @return 短信创建的时间Date
     */
    public Date getTimestamp()
    {
    	return new Date(timeStamp);
    }
}
