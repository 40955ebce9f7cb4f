/*
 * Keeps process-wide static state (screen metrics, scale factors and two string-to-float maps)
 * beside helpers that pack and unpack integers and floats in byte arrays and helpers that render
 * numbers as Chinese text. The unpackers read from a caller-given offset up to offset+1, +3 or +7
 * with no bounds check. The A suffix marks the big-endian packers. The other packers, and every
 * unpacker except bytesToInt64H2L, are little-endian.
 */
package com.elralio.gcs_amap.comms;

import java.math.BigDecimal;
import java.util.HashMap;

public class Global
{

    public static float fontrate;
    public static int ScreenWidth;
    public static int ScreenHeight;
    public static float rateX;
    public static float rateY;
    /**
     * These are plain HashMaps shared by every caller and are not synchronized, so writes from
     * several threads need outside locking.
     */
    public static HashMap<String, Float> ParamList = new HashMap<String, Float>();
    public static HashMap<String, Float> CompassParamList = new HashMap<String, Float>();

	public static byte[] int32ToBytes(int n)
	{
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++)
		{
			// Shifts of 0, 8, 16 and 24 put the low byte first, so 0x01020304 becomes {04, 03, 02,
			// 01}.
			b[i] = (byte) (n >> (24 - ((3 - i) * 8)));
		}
		return b;
	}

	public static byte[] int32ToBytesA(int n)
	{
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++)
		{
			b[i] = (byte) (n >> (24 - (i * 8)));
		}
		return b;
	}

	public static int bytesToInt32(byte[] b, int offset)
	{
		// Reads little-endian: bytes {01, 02, 03, 04} give 0x04030201. A top byte of 0x80 or more
		// gives a negative int.
		return ((b[offset + 3] & 0xFF) << 24) +
				((b[offset + 2] & 0xFF) << 16) +
				((b[offset + 1] & 0xFF) << 8) +
				+((b[offset + 0] & 0xFF) << 0);
	}

	public static int bytesToUInt32(byte[] b, int offset)
	{
		int tmp = ((b[offset + 3] & 0xFF) << 24) + ((b[offset + 2] & 0xFF) << 16) +
				((b[offset + 1] & 0xFF) << 8) + ((b[offset + 0] & 0xFF) << 0);
		return tmp & 0xFFFFFFFF;
	}

	public static int bytesToInt16(byte[] b, int offset)
	{
		// Not sign-extended, so {FF, FF} gives 65535 and not -1. The result always lies in
		// 0..65535.
		int tmp = ((b[offset + 1] & 0xFF) << 8) + ((b[offset] & 0xFF) << 0);
		return tmp;
	}

	public static int bytesToUInt16(byte[] b, int offset)
	{
		return ((b[offset + 1] & 0xFF) << 8) + ((b[offset] & 0xFF) << 0) &
				0x0000FFFF;
	}

	public static long bytesToInt64(byte[] b, int offset)
	{
		// Low byte first. The 0xFFL masks keep the shifts of 24 and above in long arithmetic; an
		// int shift of 32 or more would wrap.
		return ((b[offset + 7] & 0xFFL) << 56) +
				((b[offset + 6] & 0xFFL) << 48) +
				((b[offset + 5] & 0xFFL) << 40) +
				((b[offset + 4] & 0xFFL) << 32) +
				((b[offset + 3] & 0xFFL) << 24) +
				((b[offset + 2] & 0xFFL) << 16) +
				((b[offset + 1] & 0xFF) << 8) +
				+((b[offset + 0] & 0xFF));
	}

	public static long bytesToInt64H2L(byte[] b, int offset)
	{
		return ((b[offset] & 0xFFL) << 56) +
				((b[offset + 1] & 0xFFL) << 48) +
				((b[offset + 2] & 0xFFL) << 40) +
				((b[offset + 3] & 0xFFL) << 32) +
				((b[offset + 4] & 0xFFL) << 24) +
				((b[offset + 5] & 0xFFL) << 16) +
				((b[offset + 6] & 0xFF) << 8) +
				+((b[offset + 7] & 0xFF));
	}


	public static byte[] floatToBytes(float f)
	{
		// Takes the raw IEEE 754 bits and writes the low byte first, so 1.0f (0x3F800000) becomes
		// {00, 00, 80, 3F}, which bytesTofloat reads back.
		int i = Float.floatToIntBits(f);
		byte[] b = new byte[4];
		for (int j = 0; j < 4; j++)
		{
			b[j] = (byte) (i >> 24 - ((3 - j) * 8));
		}
		return b;
	}

	public static byte[] floatToBytesA(float f)
	{
		int i = Float.floatToIntBits(f);
		byte[] b = new byte[4];
		for (int j = 0; j < 4; j++)
		{
			b[j] = (byte) (i >> 24 - (j * 8));
		}
		return b;
	}

	public static byte[] shortToBytes(short s)
	{
		byte[] bytes = new byte[2];
		bytes[0] = (byte) s;
		bytes[1] = (byte) (s >> 8);
		return bytes;
	}

	public static float bytesTofloat(byte[] b, int offset)
	{
		int i = ((b[offset + 3] & 0xFF) << 24) + ((b[offset + 2] & 0xFF) << 16) +
				((b[offset + 1] & 0xFF) << 8) + ((b[offset + 0] & 0xFF) << 0);
		return Float.intBitsToFloat(i);
	}

	public static void mysleep(int millisecond)
	{
		try
		{
			// An interruption ends the wait early. The exception is only printed and the method
			// returns normally.
			Thread.sleep(millisecond);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Spells an amount in uppercase Chinese money numerals. Each integer digit gets the unit at
	 * unit[length-i-1], one 零 goes before a nonzero digit that follows zeros, and 万 or 亿 is added
	 * at the fifth or ninth place from the right unless already present. For 105.5 this builds 壹佰,
	 * skips the 0, adds 零伍, then 元伍角零分.
	 */
	public static String valuesToString(double d)
	{
		System.out.println(d);
		String returnString = "";
		String[] num = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
		String[] unit =
				{"", "拾", "佰", "仟", "万", "拾", "佰", "仟", "亿", "拾", "佰", "仟"};
		String[] moneys = String.valueOf(d).split("\\.");
		char[] moneys1 = moneys[0].toCharArray();
		String[] str = new String[moneys1.length];
		for (int i = 0; i < moneys1.length; i++)
		{
			// Each character before the decimal point is parsed as a digit, so the text of d must
			// hold digits only there.
			str[i] = num[Integer.parseInt(String.valueOf(moneys1[i]))];
			if (!str[i].equals("零"))
			{
				if (i != 0 && !str[i - 1].equals("零"))
				{
					returnString += str[i] + unit[moneys1.length - i - 1];
				} else if (i != 0 && str[i - 1].equals("零") && moneys1.length - i != 4 && moneys1.length - i != 8)
				{
					returnString += num[0] + str[i] + unit[moneys1.length - i - 1];
				} else if (i != 0 && str[i - 1].equals("零") &&
						(moneys1.length - i == 4 || moneys1.length - i == 8))
				{
					// 解决类似23040456的问题
					if (moneys1.length - i == 4 && returnString.endsWith("亿"))
					{
						// 处理亿千千万这种情况
						returnString += num[0] + str[i] + unit[moneys1.length - i - 1];
					} else
					{
						returnString += str[i] + unit[moneys1.length - i - 1];
					}
				} else if (i == 0)
				{
					returnString += str[i] + unit[moneys1.length - i - 1];
				}
			}
			// 判断是否需要加上万或亿
			if (moneys1.length > 4)
			{
				// 10000
				if ((moneys1.length - i) == 5)
				{
					// 如果是千万这种情况
					if (returnString.endsWith("亿"))
					{
						continue;
					} else if (returnString.endsWith("万"))
					{
						continue;
					} else
					{
						returnString += "万";
					}
				} else if ((moneys1.length - i) == 9)
				{
					// 如果是千亿这种情况
					if (returnString.endsWith("亿"))
					{
						continue;
					} else
					{
						returnString += "亿";
					}
				}
			}
		}
		Long dou = 0L;
		if (moneys.length > 1)
		{
			if (moneys[1] != null && !"".equals(moneys[1]))
			{
				// The appended 0 pads a single decimal digit, so .5 gives 50 and .05 gives 05.
				// Digits past the second are dropped.
				dou = Long.valueOf((moneys[1] + "0").substring(0, 2));
			}
		}
		if (!(dou == 0))
		{
			returnString += "元";
			Long j = dou / (long) 10;
			Long f = dou % (long) 10;
			returnString += num[j.intValue()] + "角";
			returnString += num[f.intValue()] + "分";
		} else
		{
			returnString += "元整";
		}
		return returnString;
	}

	public static String floatToStringA(float value)
	{
		String[] num = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
		String returnstr = "";
		// String.valueOf uses exponent form for very small or large floats, such as 1.0E-4.
		// toPlainString turns that into 0.00010, so the split sees ordinary digits.
		String plain = String.valueOf(value);
		if (plain.contains("E"))
		{
			plain = new BigDecimal(plain).toPlainString();
		}
		String[] vls = plain.split("\\.");
		String outstr;
		if (vls.length > 1)
		{
			char[] values = vls[1].toCharArray();

			for (int i = 0; i < values.length; i++)
			{
				returnstr = returnstr + num[Integer.parseInt(String.valueOf(values[i]))];
			}
			// The integer part stays in Arabic digits and only the decimals are spelled out, so
			// 3.25f gives 3点二五.
			outstr = vls[0] + "点" + returnstr;
		} else
		{
			outstr = vls[0];
		}
		return outstr;
	}

	public static float valueToPer(float value, float capacity)
	{
		if (value >= 0)
		{
			// Computes hundredths of a percent, truncates them, then scales back: 1 of 3 gives
			// 3333.33, cut to 3333, returned as 33.33. A negative value returns 0.
			return (float) (int) (value / capacity * 10000) / (float) 100.0;
		} else
		{
			return 0;
		}
	}
}
