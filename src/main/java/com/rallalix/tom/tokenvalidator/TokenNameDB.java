/*
 * Loads token names and codes from the app asset TokenListCodes.csv into static lists, and answers
 * lookups by position or by code. init reads each line through readfile, splits it at the first
 * "@" into a name and a code, and appends them to two parallel lists, so the same index pairs a
 * name with its code. The lists are static, so one init call serves every instance. The getters
 * use the lists without a null check, so init must run before any of them.
 */
package com.rallalix.tom.tokenvalidator;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TokenNameDB {
	public static String[]	tokennamecodesets;
	public static ArrayList<String>	tokennames;
	public static ArrayList<String>	tokencodes;
	public static ArrayList<String> tokenrawdata;
	
	/**
	 * Any read error is printed and swallowed, so the caller gets the lines read before the error.
	 */
	public ArrayList<String>	readfile(InputStream is){
		ArrayList<String> lines = new ArrayList<String>();
	    try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
	        String line;
	        while ((line = br.readLine()) != null) {
	        	lines.add(line);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return lines;
	}
	
	public void		init(AssetManager	assets)
	{
		try{
			int	idx;
			
			tokenrawdata = readfile(assets.open("TokenListCodes.csv"));		
			tokennames = new ArrayList<String>();
			tokencodes = new ArrayList<String>();
			for (int ii=0;ii<tokenrawdata.size();++ii)
			{
				String	tname,tcode,line;
				line = tokenrawdata.get(ii);
				// each line is "name@code"
				idx = line.indexOf("@");
				// A line with no "@" gives idx -1, so substring throws. The catch below then ends
				// the loop and keeps only the pairs parsed before that line.
				tname = line.substring(0, idx);
				tcode = line.substring(idx+1);
				tokennames.add(tname);
				tokencodes.add(tcode);
			}
		}catch(Exception e){
	    	e.printStackTrace();
	    }		
	}
	
	public	String	GetTokenNamebyIndex(int	index){
		String rstr = "";
		if ((index>=0) && (index<tokennames.size()))
			rstr = tokennames.get(index);
		return rstr;
	}
	
	public	String	GetTokenCodebyIndex(int	index){
		String rstr = "";
		if ((index>=0) && (index<tokencodes.size()))
			rstr = tokencodes.get(index);
		return rstr;
	}
	
	/**
	 * Returns the index of the first code equal to the argument, or -1 when none matches.
	 */
	public	int GetTokenCodeIndex(String code){
		int index=-1;
		for (int ii=0; ii<tokencodes.size(); ++ii)
		{
			String tok = tokencodes.get(ii);
			if (code.equals(tok))
				return ii;
		}
		return index;
	}
}
