/*
 * Maps the numeric sex value to a display name, a tag background and a colour; getName, getTagBg
 * and getColor treat any value other than 1 or 2 like 0.
 */
package com.calrarix.pp.util;

import com.calrarix.pp.R;

/**
 * 性别：0 保密，1 男，2 女
 */
public class Sex {
	private static final String[] names = { "保密", "男", "女" };

	/**
	 * 按值排列的名称，下标即值
	 */
	public static String[] getNames() {
		return names;
	}

	public static String getName(int sex) {
		return sex == 1 || sex == 2 ? names[sex] : names[0];
	}

	/**
	 * An unknown or null name gives 0.
	 */
	public static int getValue(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return 0;
	}

	public static int getTagBg(int sex) {
		switch (sex) {
		case 1:
			return R.drawable.tag_male;
		case 2:
			return R.drawable.tag_female;
		default:
			return R.drawable.tag;
		}
	}

	public static int getColor(int sex) {
		switch (sex) {
		case 1:
			return Color.get(R.color.male);
		case 2:
			return Color.get(R.color.female);
		default:
			return Color.get(R.color.sex);
		}
	}
}
