package com.alnolix.form;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A form file for the terminal, read for the image files it names (src="..." or img="...").
 */
public class ICGForm
{
	private static final Pattern s_ImagePattern = Pattern.compile("(?i)\\b(?:src|img)\\s*=\\s*\"([^\"]+)\"");

	private Set<String> m_ImgFileSet = new LinkedHashSet<String>();

	public void vReadData(File p_oFile) throws IOException
	{
		Matcher oMatcher = s_ImagePattern.matcher(new String(Files.readAllBytes(p_oFile.toPath()), "ISO-8859-1"));
		while (oMatcher.find())
			m_ImgFileSet.add(oMatcher.group(1));
	}

	public Set<String> getImgFileSet()
	{
		return m_ImgFileSet;
	}
}
