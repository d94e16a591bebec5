/*
 * Picks a language code from a caller-supplied list by matching it case-insensitively against the
 * language of the JVM default locale, falling back to "en", the first listed code, or a caller
 * default.
 */
package com.obnomex.p4p.policies.localization;

import java.util.Iterator;
import java.util.Locale;

public class LocalizationPolicy {
	
	/**
	 * The first code equal to the device language wins; failing that, "en" if it was listed
	 * anywhere, else the first code, or null for an empty list. E.g. device "de" with [fr, EN, it]
	 * gives "en", the default string rather than the listed spelling.
	 */
	public String chooseLanguageFrom( Iterator<String> iLangCodes ){
		final String currentLang = getCurrentDeviceLangCode();
		final String defLang = getDefaultLangCode();
		
		String firstLang = null;
		boolean foundDefLang = false;
		while( iLangCodes.hasNext() ){
			String lc = iLangCodes.next();
			if( firstLang == null ){ firstLang = lc; }
			if( lc.equalsIgnoreCase(defLang) ){ foundDefLang = true; }
			if( currentLang.equalsIgnoreCase(lc) ){
				return lc;
			}
		}
		
		if( foundDefLang ){
			return defLang;
		} else {
			return firstLang;
		}
		
	}
	
	/**
	 * Same device match, but falls back straight to dflt, also when the list is empty.
	 */
	public String chooseLanguageFrom( Iterator<String> iLangCodes,String dflt ){
		final String currentLang = getCurrentDeviceLangCode();
		
		while( iLangCodes.hasNext() ){
			String lc = iLangCodes.next();
			if( currentLang.equalsIgnoreCase(lc) ){
				return lc;
			}
		}
		
		return dflt;
	}
	
	
	
	
	public String getDefaultLangCode(){
		return "en";
	}
	
	public String getCurrentDeviceLangCode(){
		return getTextsLocale().getLanguage();
	}
	
	public String getCurrentDeviceCountryCode(){
		return getTextsLocale().getCountry();
	}

	
	public Locale getTextsLocale(){
		return Locale.getDefault();
	}

}
