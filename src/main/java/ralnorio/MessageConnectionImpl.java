package ralnorio;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/**
 * 处理短信连接，主要用于发送
 */
public class MessageConnectionImpl implements MessageConnection
{
   /**
    * 短信连接的类型
    */
   private final String type;
   /**
    * 短信连接监听器
    */
   private MessageListener listener;
   /**
    * 模拟短信发送网络延迟时间
    */
   private static final long TIMER_LENGTH=500;

   public MessageConnectionImpl(String type)
   {   
      this.type=type;
      listener=null;
   }

   /**
    * 创建一条短信，不设置短信内容，目的地址记为短信类型
    * @param messageType
    * @return
    */
   public Message newMessage(String messageType)
   {
      if(messageType=="text")
    {
        return new TextMessageImpl(messageType,null);
    }
    else if(messageType=="binary")
    {
    	return new BinaryMessageImpl(messageType,null);    
    }
    else
    {
        return null;
    }
   }
   
   public void send(Message m) throws IOException,InterruptedIOException
   {
	   if(m==null)
	   {  
		   throw new IllegalArgumentException("parameter can not be null");
	   }
	   System.out.println("开始发送短信,请等待500毫秒...");
	   try
	   {  
		   Thread.sleep(TIMER_LENGTH);
	   }catch(InterruptedException ie)
	   {
		   
	   }
	   System.out.println("发送完毕，请查看模拟器所显示的结果");   
   }
   
   public void close() throws IOException
   {
	   
   }
}
