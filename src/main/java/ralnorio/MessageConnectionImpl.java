/*
 * Send-only message connection that builds text or binary message objects and estimates segment
 * counts. Its send only waits 500 ms and prints, so nothing is transmitted, and receive always
 * throws. newMessage(type, address) builds on newMessage(type) and then sets the address.
 */
package ralnorio;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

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
      // Any other type string returns null, which the two-argument overload passes through without
      // setting an address.
      if("text".equals(messageType))
    {
        return new TextMessageImpl(messageType,null);
    }
    else if("binary".equals(messageType))
    {
    	return new BinaryMessageImpl(messageType,null);    
    }
    else
    {
        return null;
    }
   }
   
   /**
    * 创建一条发往指定地址的短信，不设置短信内容
    * @param messageType
    * @param address
    * @return
    */
   public Message newMessage(String messageType, String address)
   {
      Message m=newMessage(messageType);
      if(m!=null)
      {
         m.setAddress(address);
      }
      return m;
   }

   /**
    * 短信要分成的段数：文本短信每段 160 个 ASCII 字符或 70 个其他字符（分段后 153/67），二进制短信每段 140 字节（分段后 133）
    * @param m
    * @return
    */
   public int numberOfSegments(Message m)
   {
      int length;
      int single;
      int part;
      // Text defaults to 160 characters for a single message and 153 per part; a single character
      // above 127 switches the whole text to 70 and 67.
      if(m instanceof TextMessage)
      {
         String text=((TextMessage)m).getPayloadText();
         length=text==null?0:text.length();
         single=160;
         part=153;
         for(int i=0;i<length;i++)
         {
            if(text.charAt(i)>127)
            {
               single=70;
               part=67;
               break;
            }
         }
      }
      else
      {
         byte[] data=((BinaryMessage)m).getPayloadData();
         length=data==null?0:data.length;
         single=140;
         part=133;
      }
      // A payload that fits one message, including a null or empty one, needs 1 segment; otherwise
      // the count is the ceiling of length/part. For example, 200 ASCII characters give
      // (200+152)/153 = 2, and 300 bytes give (300+132)/133 = 3.
      if(length<=single)
      {
         return 1;
      }
      return (length+part-1)/part;
   }

   /**
    * 本连接只用于发送，不能接收短信
    */
   public Message receive() throws IOException,InterruptedIOException
   {
      throw new IOException("短信连接 "+type+" 只用于发送，不能接收短信");
   }

   /**
    * 设置短信连接监听器
    * @param l
    */
   public void setMessageListener(MessageListener l) throws IOException
   {
      listener=l;
   }

   public void send(Message m) throws IOException,InterruptedIOException
   {
	   // A null message is rejected with IllegalArgumentException before any waiting.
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
		   // An interrupt during the delay is rethrown as InterruptedIOException.
		   throw new InterruptedIOException("短信发送被中断");
	   }
	   System.out.println("发送完毕，请查看模拟器所显示的结果");   
   }
   
   public void close() throws IOException
   {
	   
   }
}
