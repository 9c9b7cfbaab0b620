package yem.base.common.utils;

import java.math.BigDecimal;
import java.text.NumberFormat;

public class BigDecimalUtils {	
	/**
	 * Shared mutable static fields. Reassigning any of them changes every caller's results.
	 */
	public static BigDecimal zero = new BigDecimal("0.00");
	public static BigDecimal zero_point_six = new BigDecimal("0.6");
	public static BigDecimal one = new BigDecimal("1.00");
	public static BigDecimal one_handred = new BigDecimal("100");
	public static BigDecimal one_thousand=new BigDecimal("1000");
	public static BigDecimal one_million=new BigDecimal("1000000");
	public static BigDecimal one_handred_ten = new BigDecimal("110");
	public static BigDecimal ten_thousand = new BigDecimal("10000");

	/**
	 * 将数据类型转换成BigDecimal类型，如果领域对象中字段已经是BigDecimal类型，就不存在类型不安全的问题
	 * 
	 * @param obj
	 * @return
	 */
	public static BigDecimal toBigDecimal(Object obj) {
		// 当传入参数为空时，返回0
		if (obj == null) {
			// Null becomes 0.00, with scale 2.
			return zero;
		}
		// 当参数为bigdecimal类型时，直接返回
		else if (obj instanceof BigDecimal) {
			return (BigDecimal) obj;
		}
		// 间接转换成
		else if (obj instanceof Integer) {
			return new BigDecimal(((Integer) obj).toString());
		} else if (obj instanceof Long) {
			return new BigDecimal(((Long) obj).toString());
		} else if (obj instanceof Double) {
			// BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1.
			return BigDecimal.valueOf(((Double) obj).doubleValue());
		}
		// 如果是toString() 或者trim()为空， 也返回0
		else if (obj.toString() == null || obj.toString().trim() == null) {
			return zero;
		} else if (obj.toString().trim().toLowerCase().indexOf("e") > -1) {
			try {
				return new BigDecimal(obj.toString().trim());
			} catch (NumberFormatException e) {
				return zero;
			}
		} else if (obj.toString().trim().matches("^[+-]?\\d+[\\.\\d]?\\d*+$")) {
			return new BigDecimal(obj.toString().trim());
		} else {
			return zero;
		}
	}

	/**
	 * 将obj a 转换成BigDecimal，除以 obj b,保留scale 位小数
	 * 
	 * @param a
	 * @param b
	 * @param scale
	 * @return
	 */
	public static BigDecimal div(Object a, Object b, int scale) {
		if (a == null) {
			a = zero;
		}
		if (b == null) {
			return zero;
		}
		// Both are converted first (Integer, Long, String ...), then divided as the typed overload
		// does, so a zero divisor also gives zero.
		return div(toBigDecimal(a), toBigDecimal(b), scale);
	}

	/**
	 * a bigdeciaml类型，除以 b bigdecimal类型 ， 四舍五入保留 scale位小数
	 * 
	 * @param aVal
	 * @param bVal
	 * @param scale
	 * @return
	 */
	public static BigDecimal div(BigDecimal aVal, BigDecimal bVal, int scale) {
		if (aVal == null) {
			aVal = zero;
		}
		if (bVal == null) {
			return zero;
		}
		// A zero divisor yields zero instead of throwing.
		if (bVal.compareTo(zero) == 0) {
			return zero;
		}
		return aVal.divide(bVal, scale, BigDecimal.ROUND_HALF_UP);

	}
	
	/**
	 * a bigdeciaml类型，除以 b bigdecimal类型 ， 结果取整数(进一)
	 * 
	 * @param aVal
	 * @param bVal
	 * @return
	 */
	public static BigDecimal getIntDiv(BigDecimal aVal, BigDecimal bVal) {
		if (aVal == null) {
			aVal = zero;
		}
		if (bVal == null) {
			return zero;
		}
		if (bVal.compareTo(zero) == 0) {
			return zero;
		}
		// ROUND_UP rounds away from zero. Example: 7/2 gives 4, and −7/2 gives −4.
		return aVal.divide(bVal, 0, BigDecimal.ROUND_UP);

	}

	/**
	 * 将obj a obj b 转成多bigdecimal，进行乘积计算 ，保留scale位小数，并在运算过程中进行四舍五入
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	public static BigDecimal multiply(Object a, Object b, int scale) {
		if (a == null) {
			a = zero;
		}
		if (b == null) {
			b = zero;
		}
		// Both are converted first (Integer, Long, String ...), then multiplied.
		return multiply(toBigDecimal(a), toBigDecimal(b), scale);
	}

	/**
	 * aVal bVal 相乘，并保留scale位小数，并在计算过程中进行四舍五入
	 * 
	 * @param aVal
	 * @param bVal
	 * @param scale
	 * @return
	 */
	public static BigDecimal multiply(BigDecimal aVal, BigDecimal bVal, int scale) {
		if (aVal == null) {
			aVal = zero;
		}
		if (bVal == null) {
			bVal = zero;
		}
		return aVal.multiply(bVal).setScale(scale, BigDecimal.ROUND_HALF_UP);

	}

	/**
	 * 将a b 转换成BigDecimal之后，基于scale小数点位，进行加法运算
	 * 
	 * @param a
	 * @param b
	 * @param scale
	 * @return
	 */
	public static BigDecimal add(Object a, Object b, int scale) {
		if (a == null) {
			a = zero;
		}
		if (b == null) {
			b = zero;
		}
		// Non-BigDecimal arguments are converted first (Integer, Long, String ...).
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			BigDecimal aVal = (BigDecimal) a;
			BigDecimal bVal = (BigDecimal) b;
			return aVal.add(bVal).setScale(scale, BigDecimal.ROUND_HALF_UP);
		}
		return add(toBigDecimal(a), toBigDecimal(b), scale);
	}

	/**
	 * ｘ＋ｙ 保留scale位小数，并在运算过程中进行四舍五入
	 * 
	 * @param aVal
	 * @param bVal
	 * @param scale
	 * @return
	 */
	public static BigDecimal add(BigDecimal aVal, BigDecimal bVal, int scale) {
		if (aVal == null) {
			aVal = zero;
		}
		if (bVal == null) {
			bVal = zero;
		}
		BigDecimal ret = aVal.add(bVal);
		ret = ret.setScale(scale, BigDecimal.ROUND_HALF_UP);
		return ret;

	}

	/**
	 * 将a b 转换成BigDecimal之后，基于scale小数点位，进行减法运算
	 * 
	 * @param a
	 * @param b
	 * @param scale
	 * @return
	 */
	public static BigDecimal sub(Object a, Object b, int scale) {
		if (a == null) {
			a = zero;
		}
		if (b == null) {
			b = zero;
		}
		// Non-BigDecimal arguments are converted first (Integer, Long, String ...).
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			BigDecimal aVal = (BigDecimal) a;
			BigDecimal bVal = (BigDecimal) b;
			return aVal.subtract(bVal).setScale(scale, BigDecimal.ROUND_HALF_UP);
		}
		return sub(toBigDecimal(a), toBigDecimal(b), scale);
	}

	/**
	 * ｘ－y基于Scale位进行计算
	 * 
	 * @param aVal
	 * @param bVal
	 * @param scale
	 * @return
	 */

	public static BigDecimal sub(BigDecimal aVal, BigDecimal bVal, int scale) {
		if (aVal == null) {
			aVal = zero;
		}
		if (bVal == null) {
			bVal = zero;
		}
		BigDecimal ret = aVal.subtract(bVal);
		ret = ret.setScale(scale, BigDecimal.ROUND_HALF_UP);
		return ret;
	}

	/**
	 * 在数字对象的基础下加1，并保留scale位小数
	 * 
	 * @param a
	 * @param scale
	 * @return
	 */
	public static BigDecimal addOne(Object a, int scale) {
		return add(a, one, scale);
	}

	/**
	 * 在数字对象的基础下减1 ，并保留scale位小数
	 * 
	 * @param a
	 * @param scale
	 * @return
	 */
	public static BigDecimal subOne(Object a, int scale) {
		return sub(a, one, scale);
	}

	/**
	 * 转大写人民币
	 * 
	 * @param n
	 * @return
	 */
	public static String digitCapital(double n) {
		String[] fraction = { "角", "分" };
		String[] digit = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
		String[][] unit = { { "元", "万", "亿" }, { "", "拾", "佰", "仟" } };
		String head = n < 0 ? "负" : "";
		n = Math.abs(n);
		String s = "";
		// Going through Double.toString avoids binary noise in the digits. Very large or tiny
		// values reach this in plain form via toPlainString.
		BigDecimal bigDecimal = new BigDecimal(Double.valueOf(n).toString());
		String nStr = bigDecimal.toPlainString();
		String[] split = nStr.split("\\.");
		if (split.length > 1) {
			String d = split[1];
			// Digits past the second decimal are cut off, not rounded. Example: 1.239 reads as
			// 1元贰角叁分.
			if(d.length()>2){
				d = d.substring(0,2);
			}
			// The fraction is parsed as a number. "05" becomes 5, and with length 2 it renders as
			// 零角伍分 before zero units are stripped.
			Integer d1 = Integer.valueOf(d);
			String s2 = "";
			for (int i = 0; i < d.length(); i++) {
				if (i >= fraction.length) {
					break;
				}
				s2 = digit[d1 % 10] + fraction[d.length() - i - 1] + s2;
				d1 = d1 / 10;
			}
			s = s2.replaceAll("(零.)+", "") + s;
		}

		if (s.length() < 1) {
			s = "整";
		}
		// The cast to int limits the integer part to about 2.1 billion. Larger amounts overflow.
		int integerPart = (int) Math.floor(n);
		for (int i = 0; i < unit[0].length && integerPart > 0; i++) {
			String p = "";
			// Each outer pass consumes four digits, giving units 元, 万 and 亿 in turn.
			for (int j = 0; j < unit[1].length && n > 0; j++) {
				p = digit[integerPart % 10] + unit[1][j] + p;
				integerPart = integerPart / 10;
			}
			s = p.replaceAll("(零.)*零$", "").replaceAll("^$", "零") + unit[0][i] + s;
		}
		// These replacements collapse runs of zero digits into a single 零 and drop leading zeros.
		// Zero itself becomes 零元整.
		return head
				+ s.replaceAll("(零.)*零元", "元").replaceFirst("(零.)+", "").replaceAll("(零.)+", "零")
						.replaceAll("^整$", "零元整");

	}

	/**
	 * Rounds up to a whole number first, so scale only adds trailing zeros. Example: 2.1 with
	 * scale 2 gives 3.00.
	 */
	public static BigDecimal ceil(double aVal, int scale) {
		aVal = Math.ceil(aVal);
		BigDecimal aVal1 = BigDecimal.valueOf(aVal);
		aVal1 = aVal1.setScale(scale, BigDecimal.ROUND_HALF_UP);
		return aVal1;
	}

	/**
	 * Rounds down to a whole number first. Example: −2.1 with scale 2 gives −3.00.
	 */
	public static BigDecimal floor(double aVal, int scale) {
		aVal = Math.floor(aVal);
		BigDecimal aVal1 = BigDecimal.valueOf(aVal);
		aVal1 = aVal1.setScale(scale, BigDecimal.ROUND_HALF_UP);
		return aVal1;
	}

	/**
	 * Converts with the rules above, then rounds half-up to scale.
	 */
	public static BigDecimal toBigDecimal(Object obj, int scale) {
		BigDecimal aVal1 = toBigDecimal(obj);
		aVal1 = aVal1.setScale(scale, BigDecimal.ROUND_HALF_UP);
		return aVal1;
	}

	public static String formatDouble(Object d) {
		// Shows up to 20 decimals with no thousands separators, using the default locale's decimal
		// mark.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(20);
		nf.setGroupingUsed(false);
		return nf.format(d);
	}

}
