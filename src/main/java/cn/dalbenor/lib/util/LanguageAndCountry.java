/*
 * Returns the default locale's lower-case language code, adding an upper-case region only for
 * pt-BR, pt-PT, zh-CN and zh-TW. For example, zh_HK gives just "zh".
 */
package cn.dalbenor.lib.util;

import java.util.Locale;

public class LanguageAndCountry {
	/**
	 * These strings equal the values getLanguageEnv returns for Simplified and Traditional Chinese
	 * locales.
	 */
	public static String zh_CN="zh-CN";
	public static String zh_TW="zh-TW";
	public static String getLanguageEnv() {
		Locale l=Locale.getDefault();
		String language = l.getLanguage().toLowerCase();
		String country=l.getCountry().toLowerCase();
		
		if("pt".equals(language)){
			if("br".equals(country)){
				language="pt-BR";
			}else if("pt".equals(country)){
				language="pt-PT";
			}
		}else if("zh".equals(language)){
			if("cn".equals(country)){
				language="zh-CN";
			}else if("tw".equals(country)){
				language="zh-TW";
			}
		}
		
		return language;
	}

}
