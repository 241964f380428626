/*
 * Replaces ${name} macros in a string with map values, scanning one character at a time and
 * leaving quoted sections untouched. hasNext copies the text it passes into the output buffer and
 * stops at each macro. The caller must call setValue before the next hasNext, because the buffer
 * only grows in order. The buffer is created at the first macro, so a string without macros is
 * returned as is.
 */
package cn.com.selmenex.util;

import java.util.Map;

/**
 * <b>声明不可更改的类</b>
 * <p>
 * 表达式替换为宏赋值，为String取代正则的实现
 */
public final class MacroCalc {
	/**
	 * 字符串的末尾
	 */
	private int end = 0;

	/**
	 * 当前位置
	 */
	private int pos = 0;

	/**
	 * 原字符串
	 */
	private String source;

	/**
	 * 当前取得的宏定义
	 */
	private String current;

	/**
	 * 替换后的字符串
	 */
	private StringBuffer resolved;

	/**
	 * 构造函数
	 * 
	 * @param source
	 *            需扫描的字符串
	 */
	public MacroCalc(String source) {
		this.source = source;
		// A null source gets end -1, so hasNext finds nothing and getResolvedStr returns null.
		this.end = source == null ? -1 : source.length();
	}

	public String getResolvedStr() {
		return (resolved == null) ? source : resolved.toString();
	}

	/**
	 * 扫描下一个宏定义
	 * 
	 * @return 找到宏定义时返回true
	 */
	public boolean hasNext() {
		// 逐个字符扫描
		while (this.pos < this.end) {
			// 取当前扫描的字符
			char c = this.source.charAt(this.pos);
			if ((c == '\'') || (c == '"')) {
				// 如果是表达式的开头，则将表达式整个跳过
				int pos = ExpString.scanQuotation(this.source, this.pos);
				// A negative result ends the scan: the rest of the source is copied unchanged and
				// no macro is returned.
				if (pos < 0) {
					// 表达式可能已经完成
					if (resolved != null) {
						resolved.append(source.substring(this.pos));
					}
					this.pos = this.end;
					return (this.current = null) != null;
				}

				if (resolved != null) {
					resolved.append(source.substring(this.pos, pos + 1));
				}

				this.pos = pos + 1;

				continue;
			} else if (c == '$') {
				// 如果是$开头，则可能是一个宏定义
				if ((this.pos + 1 < this.end)
						&& (this.source.charAt(this.pos + 1) == '{')) {
					int pos = ExpString.scanBrace(this.source, this.pos + 1);
					if (pos < 0) {
						// 宏可能已经定义到最后
						if (resolved != null) {
							resolved.append(source.substring(this.pos));
						}
						this.pos = this.end;
						return (this.current = null) != null;
					}

					if (resolved == null) {
						resolved = new StringBuffer(this.end + 80);
						resolved.append(this.source.substring(0, this.pos));
					}

					// For "a${ x }b" the name is " x ", pos moves past the closing brace, and
					// replaceMacros trims the name to "x".
					this.current = this.source.substring(this.pos + 2, pos);

					this.pos = pos + 1;

					return true;
				}

				this.pos += 1;
				if (resolved != null) {
					resolved.append(c);
				}
				continue;
			} else {
				this.pos += 1;
				if (resolved != null) {
					resolved.append(c);
				}
				continue;
			}
		}

		return (this.current = null) != null;
	}

	/**
	 * 返回找到的宏定义
	 * 
	 * @return 找到的宏定义
	 */
	public String next() {
		return this.current;
	}

	public static String replaceMacros(String source, Map rs) {
		MacroCalc mcRes = new MacroCalc(source);
		while (mcRes.hasNext()) {
			String key = mcRes.next().trim();
			// A key missing from the map gives null, which setValue skips, so the macro is dropped
			// from the result.
			String value = (String) rs.get(key);
			mcRes.setValue(value);
		}
		return mcRes.getResolvedStr();
	}

	public void setValue(String value) {
		if (value != null) {
			this.resolved.append(value);
		}
	}
}
