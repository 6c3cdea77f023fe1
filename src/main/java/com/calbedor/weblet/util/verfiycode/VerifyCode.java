package com.calbedor.weblet.util.verfiycode;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

/**
 * 生成一个验证码的图形
 */
public class VerifyCode {
	private final String m_sDigitImage; //数字资源文件
	private final int m_iDigitCount; //以多少位数字组成验证码
    private final int m_iDigitWidth; //单个数字的宽度(pixel)
    private final int m_iDigitBytes; //单个数字的宽度(byte)
    private final int m_iImageWidth; //画布的宽度(pixel)
    private final int m_iImageHeigh; //画布的高度，这里直接使用数字资源的高度作为画布的高度。
    private final int m_iBytesWidth; //画布上一行的字节长度(byte)，这里补齐到整数DWORD。
    private final int m_iBytesHeigh; //画布上的行数，这里直接使用数字资源的高度作为画布的高度。
	private final BitMapData m_bmpMaterial; //位图资源数据
	private final int m_iCommonSize; //统一尺寸的图像文件数据大小(byte)
	private final byte[] m_aCommonHead; //位图文件数据的头部(byte)
	private final Random m_oNoiseMaker;
	
    private Exception m_eErrMessage;
    private int m_iNoiseLevel;

    /**
     * 构造一个VerifyCode
     * @param sDigitImage String 数字图像
     * @param digitCount int 以多少位长度的数字来生成验证码
     */
    public VerifyCode(String sDigitImage, int digitCount) {
        m_sDigitImage = sDigitImage;
        m_iDigitCount = digitCount;

        //资源数据初始化
        m_bmpMaterial = loadMaterial(); //资源文件
        // The resource holds digits 0-9 side by side, so its width must be 10 times one digit's
        // width.
        m_iDigitWidth = m_bmpMaterial == null ? 0 : m_bmpMaterial.getWidth() / 10; //资源文件中以1x10的方式存储的
        // Digit width is assumed to be a multiple of 8 pixels; other widths lose their trailing
        // bits.
        m_iDigitBytes = m_iDigitWidth / 8;
        m_iImageWidth = m_iDigitWidth * m_iDigitCount;
        m_iImageHeigh = m_bmpMaterial == null ? 0 : m_bmpMaterial.getHeight();
        m_iBytesWidth = (m_iImageWidth + 31) >> 5 << 2;
        m_iBytesHeigh = m_iImageHeigh;

        //固定头部初始化
        m_aCommonHead = new byte[62]; //14+40+2*4, FILE_HEADER+MIN_INFO_HEADER+PALETTE
        // If loading failed, m_bmpMaterial is null, prepareHead is skipped so the loading error
        // is kept and the size stays 0.
        m_iCommonSize = m_bmpMaterial == null ? 0 : prepareHead();

        m_oNoiseMaker = new Random(System.currentTimeMillis());
        m_iNoiseLevel = 3; //默认的噪音级别
    }

    /**
     * 初始化加载位图资源文件
     * @return BitMapData
     */
    private BitMapData loadMaterial() {
    	String filePath = m_sDigitImage;
        try{
    		BitMapData bm = new BitMapData();
            BitMapInputStream bis = new BitMapInputStream(new FileInputStream(filePath));
            bm.load(bis);
            bis.close();
            return bm;
        }catch(Exception ex){
            m_eErrMessage = ex;
            return null;
        }
    }

    /**
     * 初始化位图文件头部数据
     * @return int
     */
    private final int prepareHead() {
        byte[] rs = m_aCommonHead;
        BitMapData bdRes = m_bmpMaterial;
        int digitCnt = m_iDigitCount;
        try {
            BitMapData bdHead = new BitMapData();
            bdHead.setHeight(bdRes.getHeight());
            bdHead.setWidth(bdRes.getWidth() / 10 * digitCnt);
            bdHead.setPalette(bdRes.getPalette());
            System.arraycopy(bdHead.getFileData(), 0, rs, 0, rs.length);
            return bdHead.getFileSize();
        }catch (Exception ex) {
            m_eErrMessage = ex; //记住异常错误
            return 0;
        }
    }

    /**
     * 根据当前的噪音级别定义，随机产生一个干扰字节。
     * @return int 根据噪音级别随机产生的一个字节
     */
    private int getNoiseByte(){
        if (m_iNoiseLevel <= 0)
            return 0; //不需要噪音
        int noisy = m_oNoiseMaker.nextInt();
        // Cases fall through on purpose: each extra AND with the shifted value clears more bits,
        // so higher levels give sparser noise, not stronger.
        switch(m_iNoiseLevel){
            case 4: noisy &= (noisy>>8);
            case 3: noisy &= (noisy>>8);
            case 2: noisy &= (noisy>>8);
            case 1: break;
            // Levels above 4 cannot reach here because setNoiseLevel caps them.
            default:
                noisy = 0;
        }
        return noisy;
    }  

	/**
	 * Test the VerifyCode helper class.
	 * @param args String[] Console parameters
	 */
	public static void main(String[] args) {
        VerifyCode vc = new VerifyCode("E:\\temp\\digit.24x32.bmp", 4);
        vc.setNoiseLevel(4); //附加杂点
        try{
        	System.out.println(vc.getCommonSize());
        	FileOutputStream fos = new FileOutputStream("E:\\temp\\test.bmp");
        	fos.write(vc.getImageData(123456789));
        	fos.close();
        }catch(Exception e){
        	e.printStackTrace();
        }
	}
	
	/**
	 * 返回在生成验证码图片的过程中可能出现的异常
	 * @return Exception
	 */
	public Exception getErrMessage(){
		return m_eErrMessage;
	}
	
	/**
	 * 返回当前验证码的数字宽度（以位单位）
	 * @return int
	 */
	public int getDigitCount(){
		return m_iDigitCount;
	}
	
	/**
	 * 返回当前数字图片文件的文件路径
	 * @return String
	 */
	public String getDigitImage(){
		return m_sDigitImage;
	}
	
	/**
	 * 返回当前使用的噪音模式
	 * @return int 噪音模式
	 */
	public int getNoiseLevel(){
		return m_iNoiseLevel;
	}
	
	/**
	 * 设置生成验证码时使用的噪音模式。值越大，干扰信号越强。
	 * @param noisyLevel int 噪音模式, 最大为4
	 */
	public void setNoiseLevel(int noisyLevel){
		// Only the top is capped; zero or negative turns noise off.
		if (noisyLevel > 4) noisyLevel = 4;
		m_iNoiseLevel = noisyLevel;
	}
	
	/**
	 * 返回相同尺寸的图像文件数据大小(byte)
	 * @return int
	 */
	public int getCommonSize(){
		return m_iCommonSize;
	}
	
	/**
	 * 得到验证码所需要的点阵数据
	 * @param vc int 验证码字段
	 * @return byte[] 图片流的字节数组
	 * @throws IOException write byte array fail
	 */
	public byte[] getImageData(int vc) throws IOException {
    	ByteArrayOutputStream out = new ByteArrayOutputStream(m_iCommonSize + 16); //自动延伸
		writeImageTo(vc, out);
        return out.toByteArray();
    }
	
	/**
	 * 将写验证码图片数据到一个输出流中
	 * @param vc int 验证码字段
	 * @param out OutputStream 输出流
	 * @throws IOException write byte array fail
	 */
	public void writeImageTo(int vc, OutputStream out) throws IOException {
        if (m_bmpMaterial == null)
            throw new IllegalStateException("see VerifyCode.getErrMessage()");

        //写入文件头
        out.write(m_aCommonHead); //头部(62byte)

        //将vc拆开
        int[] sub = new int[m_iDigitCount];
        // Takes the last m_iDigitCount decimal digits, most significant first; 123456789 with 4
        // digits gives 6,7,8,9. Shorter values get leading zeros; negative values give negative
        // digits.
        for(int i = sub.length-1; i>=0; i--){
            sub[i] = vc % 10; //对应于验证码vc的位置i的数字
            vc /= 10; //从末尾开始
        }

        //写数据, 逐行写入到输出流
        byte[][] baData = m_bmpMaterial.getDataBuff();
        for(int y = 0; y < m_iBytesHeigh; y++){
            byte[] buffSrc = baData[y]; //源数据
            for(int x = 0; x < m_iDigitCount; x ++){
                // The source row is indexed by digit times m_iDigitBytes, picking that digit's
                // bytes from the 1x10 strip.
                if (m_iDigitBytes == 1){
                    out.write(buffSrc[sub[x]] ^ getNoiseByte()); //宽度为8时单字节
                }else{
                    int orign = sub[x] * m_iDigitBytes;
                    for(int i = 0; i < m_iDigitBytes; i++)
                        out.write(buffSrc[orign++] ^ getNoiseByte()); //10x8-PixelGroup
                }
            }
            // Pads each row to 4 bytes: 4 digits of 3 bytes is 12, no padding; 9 digits of 3 bytes
            // is 27, so one zero byte.
            int emptyPixels = (m_iDigitCount * m_iDigitBytes) & 3; //余数, 0~3
            if (emptyPixels != 0) //修正的DWORD字节长度，必须是4的倍数，不足的补0
                for(int j = emptyPixels; j < 4; j ++) //诸如：当一行有27字节，那么这里就需要补1个字节
                    out.write(0); //no noise for the empty pixel.
        }
	}

	/**
	 * 快速模式写入图片数据, 当前为空实现
	 * @param vc int 验证码的值
	 * @param out OutputStream
	 * @throws IOException
	 */
	public void fastWriteImageTo(int vc, OutputStream out) throws IOException {
	}
}
