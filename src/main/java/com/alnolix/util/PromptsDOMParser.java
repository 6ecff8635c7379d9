/*
 * Parses a prompts XML document into three levels of insertion-ordered maps: language element,
 * group element, prompt element, with each prompt's attributes kept as name-value pairs. The
 * caller's outer map is filled in place, so parsing a second source adds languages and replaces
 * any that have the same lower-cased name. Text, comment and other non-element nodes are skipped
 * at every level by children().
 */
package com.alnolix.util;

import java.io.IOException;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the terminal's prompts file: under the root, one element per language (lang1, lang2 ...),
 * in it one element per group (pin ...), in that one element per prompt with its attributes
 * (id, message ...). Element names are lower-cased as keys; a prompt is keyed by its id.
 */
public class PromptsDOMParser
{
	public void parseXml(InputSource p_oSource, LinkedHashMap<String, LangWrapper> p_oPromptsMap) throws SAXException, IOException
	{
		Element oRoot;
		try
		{
			oRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(p_oSource).getDocumentElement();
		}
		catch (ParserConfigurationException e)
		{
			// A parser configuration error is wrapped so that callers deal only with SAXException
			// and IOException.
			throw new SAXException(e);
		}
		for (Element oLang : children(oRoot))
		{
			LangWrapper oLangWrapper = new LangWrapper();
			for (Element oItem : children(oLang))
			{
				LangItemWrapper oItemWrapper = new LangItemWrapper();
				for (Element oModule : children(oItem))
				{
					LangItemModuleWrapper oModuleWrapper = new LangItemModuleWrapper();
					NamedNodeMap attributes = oModule.getAttributes();
					for (int i = 0; i < attributes.getLength(); i++)
						oModuleWrapper.m_Attributes.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
					String sId = oModule.getAttribute("id");
					// getAttribute gives an empty string when id is absent, so such a prompt is
					// keyed by the map's size at that moment: a prompt without an id after two
					// keyed prompts gets "2". A later prompt with the same key replaces the
					// earlier one.
					oItemWrapper.m_Modules.put(sId.length() > 0 ? sId : String.valueOf(oItemWrapper.m_Modules.size()), oModuleWrapper);
				}
				// Group names are lower-cased, so <PIN> and <pin> in one language share a key and
				// the later one replaces the earlier.
				oLangWrapper.m_Items.put(oItem.getNodeName().toLowerCase(), oItemWrapper);
			}
			p_oPromptsMap.put(oLang.getNodeName().toLowerCase(), oLangWrapper);
		}
	}

	private static java.util.List<Element> children(Element p_oParent)
	{
		java.util.List<Element> elements = new java.util.ArrayList<Element>();
		NodeList nodes = p_oParent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
				elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	public static class LangWrapper
	{
		private LinkedHashMap<String, LangItemWrapper> m_Items = new LinkedHashMap<String, LangItemWrapper>();

		public LinkedHashMap<String, LangItemWrapper> getLangItemWrapperMap()
		{
			return m_Items;
		}
	}

	public static class LangItemWrapper
	{
		private LinkedHashMap<String, LangItemModuleWrapper> m_Modules = new LinkedHashMap<String, LangItemModuleWrapper>();

		public LinkedHashMap<String, LangItemModuleWrapper> getLangItemModuleWrapperMap()
		{
			return m_Modules;
		}
	}

	public static class LangItemModuleWrapper
	{
		private LinkedHashMap<String, String> m_Attributes = new LinkedHashMap<String, String>();

		public String getAttributeValue(String p_sName)
		{
			// Attribute names match exactly as written, unlike element names; an absent attribute
			// gives null.
			return m_Attributes.get(p_sName);
		}
	}
}
