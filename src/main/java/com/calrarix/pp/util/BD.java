/*
 * Each method converts both doubles with BigDecimal.valueOf, computes exactly, and converts the
 * result back to double.
 */
package com.calrarix.pp.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 用 BigDecimal 计算，免去浮点误差（如 10.0 - 3.3 = 6.7）
 */
public class BD {
	/**
	 * 除法，结果四舍五入到 2 位小数（金额：分 / 100 = 元）
	 */
	public static double divide(double v1, double v2) {
		// Example: 1/3 gives 0.33 and 1/200 = 0.005 rounds up to 0.01; a v2 of zero throws
		// ArithmeticException.
		return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), 2, RoundingMode.HALF_UP).doubleValue();
	}

	public static double multiply(double v1, double v2) {
		return BigDecimal.valueOf(v1).multiply(BigDecimal.valueOf(v2)).doubleValue();
	}

	public static double subtract(double v1, double v2) {
		return BigDecimal.valueOf(v1).subtract(BigDecimal.valueOf(v2)).doubleValue();
	}
}
