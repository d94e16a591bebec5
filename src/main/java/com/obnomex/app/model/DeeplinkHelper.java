/*
 * Matches the path elements of a deeplink against a slash-separated pattern. In the pattern,
 * ":name" marks a placeholder and "(/...)" wraps optional components. buildPatternComponents
 * flattens the pattern recursively into a list of components, marking those inside parentheses as
 * optional. parseDeeplink then walks that list against the elements and collects placeholder
 * values by name.
 */
package com.obnomex.app.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeeplinkHelper {
	
	
	//returns a map with the placeholder name as key and path element as value
	public static Map<String,String> parseDeeplink(List<String> deeplinkComps, String pattern){
		
		if (deeplinkComps == null || pattern == null)
			return null;
		
		List<PatternComponent> patternComps = buildPatternComponents(pattern, false);
		if (patternComps == null)
			return null;
		int requiredLength = 0;
		for (PatternComponent pc : patternComps)
			if (!pc.isOptional())
				requiredLength++;
		// requiredLength counts only non-optional components, e.g. 2 for the pattern above, so one
		// element is rejected up front.
		if (patternComps.size() == 0 || requiredLength > deeplinkComps.size())
			return null;
				
		int i = 0;
		int p = 0;
		Map<String,String> result = new HashMap<String, String>();
		
		while (i < patternComps.size() && p< deeplinkComps.size()) {
			
			PatternComponent pc = patternComps.get(i);
			if (pc == null)
				return null;

			String currDeepLinkString = deeplinkComps.get(p);

			boolean matched = pc.matches(currDeepLinkString);

			if (!matched)
				return null;
		
			if (pc.isPlaceholder())
				result.put(pc.getName(), currDeepLinkString);
					
			// Optional components do not advance p, so the component after an optional one is
			// checked against the same element.
			if (!pc.isOptional())
				p++;
			
			i++;		
			
		}

		return result;
	}
	
	
	private static List<PatternComponent> buildPatternComponents( String pattern, boolean forceOptional){
		
		//base case
		if (pattern == null || pattern.length() == 0)
			return null;
		
		List<PatternComponent> resultList = new ArrayList<DeeplinkHelper.PatternComponent>();
		
		//first resolve all the optional components first
		while (pattern.contains("(/") && pattern.contains(")")) {
			
			// For "a(/b)c" the part before the parenthesis ("a") is parsed as mandatory, unless
			// forceOptional is set, the inner part ("b") is parsed as optional, and the loop
			// continues on the text after ")" ("c").
			int openBorder = pattern.indexOf("(/");
			int closeBorder = pattern.indexOf(")", openBorder);
			
			String optionalPart = pattern.substring(openBorder + 2, closeBorder);
			
			//handle mandatory part
			List<PatternComponent> comps = buildPatternComponents(pattern.substring(0, openBorder), forceOptional);
			if (comps != null)
				resultList.addAll(comps);
			
			//handle optional part
			comps = buildPatternComponents(optionalPart, true);
			if (comps != null)
				resultList.addAll(comps);
			
			//handle rest of the string
			pattern = pattern.substring(closeBorder+1);
			
		}
		
		if (pattern.length() > 0){
			
			String[] comps = TextUtils.split(pattern, "/");
			if (comps == null || comps.length == 0)
				return null;
			
			for (String comp : comps){
				resultList.add(new PatternComponent(comp, forceOptional));
			}
			
		}
			
		return resultList;		
		
	}
	
	
	private static class PatternComponent{

		private String name;
		private boolean placeholder = false;
		private boolean optional;

		public PatternComponent(String name, boolean optional){
			this.optional = optional;
			if (name != null && name.length() > 0){
				// A leading colon is stripped from the stored name, so ":id" is stored under the
				// key "id".
				if (name.startsWith(":")){
					this.placeholder = true;
					name = name.substring(1);
				}
			}
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public boolean isOptional() {
			return optional;
		}
		
		public boolean matches(String target){
			
			if (target == null)
				return false;
			
			// Optional and placeholder components accept any non-null element; literal components
			// need a case-insensitive equal match.
			if (isOptional() || isPlaceholder())
				return true;
			else return target.equalsIgnoreCase(this.name);
		}

		public boolean isPlaceholder() {
			return placeholder;
		}
	}
	
	
	
}
