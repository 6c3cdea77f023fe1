/*
 * Carries a topic ID, a comma-separated string of related document IDs and a delete flag, and
 * converts them to and from a signed, radix-64 encoded string. getDataWithSign writes the three
 * fields with a DataOutputStream, has SignUtil sign those bytes, appends the signature length and
 * signature, and encodes the whole buffer. The result is cached in m_sDataWithSign, and the
 * setters here do not clear that cache, so values set after the first call are not reflected in
 * the returned string. The String constructor decodes, reads the fields back in the same order,
 * and throws if SignUtil's verification fails.
 */
package com.calbedor.components.comment.domain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CommentUpdator
{
	/**
	 * CommentUpdator
	 *
	 */
	public CommentUpdator()
	{
		// A new instance starts with topic 0, no document IDs and the delete flag set to true.
		m_nTopicId = 0 ;
		m_sRelatedDocIds = null;
		m_bDeleteFlag = true;
		m_sDataWithSign = null;
	}
	
	/**
	 * 反序列化
	 * @param data 原始数据
	 * @throws Exception
	 */
	public CommentUpdator(String data) throws Exception
	{
		ByteArrayInputStream bis = null;
		DataInputStream is = null;
		
		try
		{
			// ISO8859_1 maps each character to exactly one byte, so the encoded text reaches
			// decodeRadix64 unchanged.
			byte[] buff = data.getBytes("ISO8859_1");
			
			SignUtil su = SignUtil.getVerify();
			buff = su.decodeRadix64(buff);
			
			bis = new ByteArrayInputStream(buff);
			is = new DataInputStream(bis);
			
			// Fields are read in the exact order getDataWithSign writes them: int, modified-UTF
			// string, boolean. Changing the order on one side only breaks decoding.
			m_nTopicId = is.readInt();
			m_sRelatedDocIds = is.readUTF();
			m_bDeleteFlag = is.readBoolean();
			
			// The stream now sits at the signature length written after the fields.
			// SignUtil.verify gets the whole decoded buffer plus that length.
			if (!su.verify(buff, is.readInt())) 
			{
				throw new Exception("sign error");
			}
		}
		finally
		{
			// Close failures are swallowed so they cannot hide an exception thrown in the try
			// block.
			if (is != null)
			{
				try
				{
					is.close();
				} 
				catch(Exception ex){}
			}
			if (bis != null)
			{
				try
				{
					bis.close();
				} 
				catch(Exception ex){}
			}
		}
	}
	
	/**
	 * 得到带签名的信息
	 * @return 带签名的编码字符串
	 * @throws Exception
	 */
	public String getDataWithSign() throws Exception
	{
		if (m_sDataWithSign == null)
		{
			// writeUTF throws on null, so a null ID string is replaced by "" in the field itself
			// before encoding.
			if(m_sRelatedDocIds == null)
				m_sRelatedDocIds = "";
			
			SignUtil su = SignUtil.getSign();
			
			ByteArrayOutputStream bos = null;
			DataOutputStream dos = null;
			
			try
			{
				bos = new ByteArrayOutputStream(512);
				dos = new DataOutputStream(bos);
				
				dos.writeInt(m_nTopicId);
				dos.writeUTF(m_sRelatedDocIds);
				dos.writeBoolean(m_bDeleteFlag);
				// Flushing before toByteArray makes the signed bytes contain every field.
				dos.flush();
				
				// Resulting layout: topic int, UTF IDs, boolean, signature length int, signature
				// bytes.
				byte[] buff = su.sign(bos.toByteArray());
				dos.writeInt(buff.length);
				dos.write(buff);
				dos.flush();
			}
			finally
			{
				if (dos != null)
				{
					try
					{
						dos.close();
					} 
					catch(Exception ex){}
				}
				if (bos != null)
				{
					try
					{
						bos.close();
					} 
					catch(Exception ex){}
				}
			}
			
			// ByteArrayOutputStream keeps its contents after close, so the full buffer is still
			// available for encoding here.
			m_sDataWithSign = su.encodeRadix64(bos.toByteArray());
		}
		
		return m_sDataWithSign;
	}
	
	/**
	 * 测试程序
	 * @param argv 参数
	 */
	public static void main(String[] argv)
	{
		try
		{
			// Round trip: topic 1, documents "655,658,659", flag false are signed, then parsed
			// back, and both objects are printed for comparison.
			CommentUpdator nc = new CommentUpdator();
			nc.setTopicId(1);
			nc.setRelatedDocIds("655,658,659");
			nc.setDeleteFlag(false);
			
			String s = nc.getDataWithSign();
			
			System.out.println("signed string:" + s);
			System.out.println("-------------------");

			CommentUpdator nc2 = new CommentUpdator(s);
			
			System.out.println("unsigned info:" + nc);
			System.out.println("designed info:" + nc2);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer(256);
		sb.append("TopicID:");
		sb.append(m_nTopicId);
		sb.append(",RelatedDocs:");
		sb.append(m_sRelatedDocIds);
		sb.append(",IsTopicDelete?:");
		sb.append(m_bDeleteFlag);
		
		return sb.toString();
	}

	public int getTopicId()
	{
		return m_nTopicId;
	}

	public void setTopicId(int topicId)
	{
		m_nTopicId = topicId;
	}


	public String getRelatedDocIds()
	{
		return m_sRelatedDocIds;
	}

	public void setRelatedDocIds(String topicTitle)
	{
		m_sRelatedDocIds = topicTitle;
	}

	public boolean isDeleteFlag()
	{
		return m_bDeleteFlag;
	}

	public void setDeleteFlag(boolean deleteFlag)
	{
		m_bDeleteFlag = deleteFlag;
	}
	

	private int m_nTopicId;
	private String m_sRelatedDocIds;
	private boolean m_bDeleteFlag;
	private String m_sDataWithSign;
}
