// Stand-in for com.calbedor.ckm.soap.TrsCkmSoapClient, the SOAP client of the maker's text-knowledge (CKM) server; own code.
// It does the work locally, in this process, instead of calling a server: abstracts and keywords by word frequency,
// similarity search over an in-memory index (cosine of term vectors), a simple text check, pinyin and prefix word
// suggestions over the indexed words, and keyword rule classification. Models and indexes live as long as the process.
package com.calbedor.ckm.soap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class TrsCkmSoapClient
{
	/** similarity models: model name -> (document id -> term counts); shared by all clients */
	private static final Map<String, Map<String, Map<String, Integer>>> s_mapSimModels = new HashMap<String, Map<String, Map<String, Integer>>>();

	/** classification rules: model name -> (category -> words); a word "field:word" only matches that field */
	private static final Map<String, Map<String, List<String>>> s_mapRuleModels = new LinkedHashMap<String, Map<String, List<String>>>();

	private String m_sServerUrl = null;

	private String m_sUserName = null;

	private boolean m_bKeepAlive = false;

	public void SetKeepAlive(boolean _bKeepAlive)
	{
		m_bKeepAlive = _bKeepAlive;
	}

	public void SetServer(String _sServerUrl, String _sUserName, String _sPassword)
	{
		m_sServerUrl = _sServerUrl;
		m_sUserName = _sUserName;
	}

	private void checkServer() throws CkmSoapException
	{
		if (m_sServerUrl == null || m_sServerUrl.length() == 0)
			throw new CkmSoapException("CKM server not set");
		if (m_sUserName == null || m_sUserName.length() == 0)
			throw new CkmSoapException("CKM user not set");
	}

	// ---------------------------------------------------------------- abstract and keywords

	/**
	 * Abstract: the sentences with the highest keyword weight, up to the given percentage of the
	 * text length, in their original order. Keywords: the most frequent words, separated by ';'.
	 */
	public ABSResult ABSext(String _sText, ABSHold _hold) throws CkmSoapException
	{
		checkServer();
		if (_sText == null)
			throw new CkmSoapException("text is null");
		Map<String, Integer> mapTerms = countTerms(_sText);
		List<String> listWords = topTerms(mapTerms, _hold == null ? 10 : _hold.getkeywordnum());
		StringBuilder sbWords = new StringBuilder();
		for (String sWord : listWords)
		{
			if (sbWords.length() > 0)
				sbWords.append(';');
			sbWords.append(sWord);
		}

		List<String> listSentences = splitSentences(_sText);
		int nPercent = _hold == null ? 50 : _hold.getabslenpercent();
		if (nPercent <= 0 || nPercent > 100)
			nPercent = 50;
		int nMaxLen = Math.max(1, _sText.trim().length() * nPercent / 100);
		final double[] pScores = new double[listSentences.size()];
		Integer[] pOrder = new Integer[listSentences.size()];
		for (int i = 0; i < pScores.length; i++)
		{
			pOrder[i] = i;
			Map<String, Integer> mapSentence = countTerms(listSentences.get(i));
			double dScore = 0;
			for (Map.Entry<String, Integer> entry : mapSentence.entrySet())
			{
				Integer nAll = mapTerms.get(entry.getKey());
				if (nAll != null && nAll > 1)
					dScore += nAll;
			}
			pScores[i] = dScore / Math.max(1, listSentences.get(i).length());
		}
		Arrays.sort(pOrder, new Comparator<Integer>()
		{
			public int compare(Integer _a, Integer _b)
			{
				int nCmp = Double.compare(pScores[_b], pScores[_a]);
				return nCmp != 0 ? nCmp : _a - _b;
			}
		});
		boolean[] pChosen = new boolean[pScores.length];
		int nLen = 0;
		for (int i = 0; i < pOrder.length; i++)
		{
			int nSentenceLen = listSentences.get(pOrder[i]).length();
			if (nLen > 0 && nLen + nSentenceLen > nMaxLen)
				continue;
			pChosen[pOrder[i]] = true;
			nLen += nSentenceLen;
		}
		StringBuilder sbAbs = new StringBuilder();
		for (int i = 0; i < pChosen.length; i++)
		{
			if (pChosen[i])
				sbAbs.append(listSentences.get(i));
		}
		return new ABSResult(sbAbs.toString(), sbWords.toString());
	}

	// ---------------------------------------------------------------- similarity search

	public void SimCreateModel(String _sModel) throws CkmSoapException
	{
		checkServer();
		synchronized (s_mapSimModels)
		{
			if (s_mapSimModels.containsKey(_sModel))
				throw new CkmSoapException("model exists: " + _sModel);
			s_mapSimModels.put(_sModel, new HashMap<String, Map<String, Integer>>());
		}
	}

	public void SimDropModel(String _sModel) throws CkmSoapException
	{
		checkServer();
		synchronized (s_mapSimModels)
		{
			if (s_mapSimModels.remove(_sModel) == null)
				throw new CkmSoapException("no such model: " + _sModel);
		}
	}

	/**
	 * Adds the text under the id, or replaces the text indexed under it.
	 */
	public void SimUpdateIndex(String _sModel, String _sId, String _sText) throws CkmSoapException
	{
		checkServer();
		Map<String, Integer> mapTerms = countTerms(_sText == null ? "" : _sText);
		synchronized (s_mapSimModels)
		{
			getSimModel(_sModel).put(_sId, mapTerms);
		}
	}

	public void SimDeleteIndexByID(String _sModel, String _sId) throws CkmSoapException
	{
		checkServer();
		synchronized (s_mapSimModels)
		{
			getSimModel(_sModel).remove(_sId);
		}
	}

	/**
	 * The indexed texts whose cosine similarity with the given text reaches the threshold, most
	 * similar first. An empty model name searches all models.
	 */
	public RevDetail[] SimRetrieveByText(String _sModel, RevHold _hold, String _sText)
			throws CkmSoapException
	{
		checkServer();
		Map<String, Integer> mapQuery = countTerms(_sText == null ? "" : _sText);
		float fThreshold = _hold == null ? 0 : _hold.getthreshold();
		List<RevDetail> listHits = new ArrayList<RevDetail>();
		synchronized (s_mapSimModels)
		{
			List<Map<String, Map<String, Integer>>> listModels = new ArrayList<Map<String, Map<String, Integer>>>();
			if (_sModel == null || _sModel.length() == 0)
				listModels.addAll(s_mapSimModels.values());
			else
				listModels.add(getSimModel(_sModel));
			for (Map<String, Map<String, Integer>> mapModel : listModels)
			{
				for (Map.Entry<String, Map<String, Integer>> entry : mapModel.entrySet())
				{
					float fSim = (float) cosine(mapQuery, entry.getValue());
					if (fSim > 0 && fSim >= fThreshold)
						listHits.add(new RevDetail(entry.getKey(), fSim));
				}
			}
		}
		Collections.sort(listHits, new Comparator<RevDetail>()
		{
			public int compare(RevDetail _a, RevDetail _b)
			{
				return Float.compare(_b.getsimv(), _a.getsimv());
			}
		});
		int nMax = _hold == null ? 0 : _hold.getmaxnum();
		if (nMax > 0 && listHits.size() > nMax)
			listHits = listHits.subList(0, nMax);
		return listHits.toArray(new RevDetail[listHits.size()]);
	}

	private Map<String, Map<String, Integer>> getSimModel(String _sModel) throws CkmSoapException
	{
		Map<String, Map<String, Integer>> mapModel = s_mapSimModels.get(_sModel);
		if (mapModel == null)
			throw new CkmSoapException("no such model: " + _sModel);
		return mapModel;
	}

	private static double cosine(Map<String, Integer> _a, Map<String, Integer> _b)
	{
		if (_a.isEmpty() || _b.isEmpty())
			return 0;
		double dDot = 0, dA = 0, dB = 0;
		for (Map.Entry<String, Integer> entry : _a.entrySet())
		{
			int n = entry.getValue();
			dA += n * n;
			Integer nOther = _b.get(entry.getKey());
			if (nOther != null)
				dDot += n * nOther;
		}
		for (Integer n : _b.values())
			dB += n * n;
		return dDot / (Math.sqrt(dA) * Math.sqrt(dB));
	}

	// ---------------------------------------------------------------- text check

	/**
	 * Finds doubled punctuation, a word or character written twice in a row (latin words, or
	 * CJK characters other than those commonly doubled), and brackets or quotes left open or
	 * closed without a partner.
	 */
	public CollErrorInfoDetail[] CollationText(String _sText) throws CkmSoapException
	{
		checkServer();
		List<CollErrorInfoDetail> listErrors = new ArrayList<CollErrorInfoDetail>();
		if (_sText == null)
			return new CollErrorInfoDetail[0];
		String sPunct = "，。！？；：、,.!?;:";
		for (int i = 1; i < _sText.length(); i++)
		{
			char c = _sText.charAt(i);
			char cPrev = _sText.charAt(i - 1);
			if (c == cPrev && sPunct.indexOf(c) >= 0 && !(c == '.' && i + 1 < _sText.length() && _sText.charAt(i + 1) == '.'))
			{
				if (c == '.' && i >= 2 && _sText.charAt(i - 2) == '.')
					continue;
				listErrors.add(new CollErrorInfoDetail(i - 1, "" + cPrev + c, String.valueOf(c), "重复的标点"));
			}
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\b([a-z]+)\\s+\\1\\b").matcher(_sText);
		while (m.find())
			listErrors.add(new CollErrorInfoDetail(m.start(), m.group(), m.group(1), "重复的词"));
		String sDoubledOk = "常天人年月日个家处刚渐往偏谢看想试说谈走等妈爸哥姐弟妹奶爷星宝娃冉默悄轻慢快早好多少";
		for (int i = 1; i < _sText.length(); i++)
		{
			char c = _sText.charAt(i);
			if (c == _sText.charAt(i - 1) && isCJK(c) && sDoubledOk.indexOf(c) < 0)
				listErrors.add(new CollErrorInfoDetail(i - 1, "" + c + c, String.valueOf(c), "重复的字"));
		}
		String sOpen = "（(【[《“‘「{";
		String sClose = "）)】]》”’」}";
		List<Integer> listStack = new ArrayList<Integer>();
		for (int i = 0; i < _sText.length(); i++)
		{
			char c = _sText.charAt(i);
			if (sOpen.indexOf(c) >= 0)
			{
				listStack.add(i);
			}
			else if (sClose.indexOf(c) >= 0)
			{
				int nOpen = sOpen.charAt(sClose.indexOf(c));
				if (!listStack.isEmpty() && _sText.charAt(listStack.get(listStack.size() - 1)) == nOpen)
					listStack.remove(listStack.size() - 1);
				else
					listErrors.add(new CollErrorInfoDetail(i, String.valueOf(c), "" + (char) nOpen + c, "缺少配对的前括号或引号"));
			}
		}
		for (Integer nPos : listStack)
		{
			char c = _sText.charAt(nPos);
			listErrors.add(new CollErrorInfoDetail(nPos, String.valueOf(c), "" + c + sClose.charAt(sOpen.indexOf(c)), "缺少配对的后括号或引号"));
		}
		Collections.sort(listErrors, new Comparator<CollErrorInfoDetail>()
		{
			public int compare(CollErrorInfoDetail _a, CollErrorInfoDetail _b)
			{
				return _a.getpos() - _b.getpos();
			}
		});
		return listErrors.toArray(new CollErrorInfoDetail[listErrors.size()]);
	}

	// ---------------------------------------------------------------- word suggestions

	/**
	 * Indexed words whose pinyin (without tones) starts with the given letters, most frequent
	 * first; the model name picks the similarity model whose words are used (all models when it
	 * does not exist). _nMax limits the answer when above 0.
	 */
	public String[] PySearch(String _sPinyin, String _sModel, int _nMax) throws CkmSoapException
	{
		checkServer();
		if (_sPinyin == null || _sPinyin.trim().length() == 0)
			return new String[0];
		String sQuery = _sPinyin.trim().toLowerCase().replaceAll("\\s+", "");
		List<String> listResult = new ArrayList<String>();
		for (String sWord : vocabulary(_sModel))
		{
			if (toPinyin(sWord).startsWith(sQuery) || toInitials(sWord).startsWith(sQuery))
				listResult.add(sWord);
		}
		return limit(listResult, _nMax);
	}

	/**
	 * Indexed words that start with the given text (longer than it), most frequent first.
	 */
	public String[] DySearch(String _sText, String _sModel, int _nMax) throws CkmSoapException
	{
		checkServer();
		if (_sText == null || _sText.trim().length() == 0)
			return new String[0];
		String sQuery = _sText.trim().toLowerCase();
		List<String> listResult = new ArrayList<String>();
		for (String sWord : vocabulary(_sModel))
		{
			if (sWord.startsWith(sQuery) && sWord.length() > sQuery.length())
				listResult.add(sWord);
		}
		return limit(listResult, _nMax);
	}

	private List<String> vocabulary(String _sModel)
	{
		Map<String, Integer> mapAll = new HashMap<String, Integer>();
		synchronized (s_mapSimModels)
		{
			List<Map<String, Map<String, Integer>>> listModels = new ArrayList<Map<String, Map<String, Integer>>>();
			if (_sModel != null && s_mapSimModels.containsKey(_sModel))
				listModels.add(s_mapSimModels.get(_sModel));
			else
				listModels.addAll(s_mapSimModels.values());
			for (Map<String, Map<String, Integer>> mapModel : listModels)
			{
				for (Map<String, Integer> mapDoc : mapModel.values())
				{
					for (Map.Entry<String, Integer> entry : mapDoc.entrySet())
					{
						Integer n = mapAll.get(entry.getKey());
						mapAll.put(entry.getKey(), (n == null ? 0 : n) + entry.getValue());
					}
				}
			}
		}
		return topTerms(mapAll, 0);
	}

	private static String[] limit(List<String> _list, int _nMax)
	{
		if (_nMax > 0 && _list.size() > _nMax)
			_list = _list.subList(0, _nMax);
		return _list.toArray(new String[_list.size()]);
	}

	private static String toPinyin(String _sWord)
	{
		return toPinyin(_sWord, false);
	}

	private static String toInitials(String _sWord)
	{
		return toPinyin(_sWord, true);
	}

	private static String toPinyin(String _sWord, boolean _bInitials)
	{
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < _sWord.length(); i++)
		{
			char c = _sWord.charAt(i);
			String[] pPinyin = null;
			try
			{
				pPinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
			}
			catch (Exception e)
			{
				pPinyin = null;
			}
			if (pPinyin != null && pPinyin.length > 0)
				sb.append(_bInitials ? pPinyin[0].substring(0, 1) : pPinyin[0]);
			else
				sb.append(Character.toLowerCase(c));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- rule classification

	/**
	 * Stores a rule model. The content has one rule a line: "category=word1,word2,...". A word
	 * written "field:word" only matches in the field of that name. Blank lines and lines starting
	 * with '#' are skipped. The type is not used. Returns the number of categories stored.
	 */
	public int RuleCATUploadModel(String _sModel, int _nType, String _sContent) throws CkmSoapException
	{
		checkServer();
		if (_sModel == null || _sModel.length() == 0)
			throw new CkmSoapException("model name is empty");
		Map<String, List<String>> mapRules = new LinkedHashMap<String, List<String>>();
		String[] pLines = (_sContent == null ? "" : _sContent).split("\r?\n");
		for (int i = 0; i < pLines.length; i++)
		{
			String sLine = pLines[i].trim();
			if (sLine.length() == 0 || sLine.startsWith("#"))
				continue;
			int nPos = sLine.indexOf('=');
			if (nPos <= 0)
				throw new CkmSoapException("bad rule at line " + (i + 1) + ": " + sLine);
			List<String> listWords = new ArrayList<String>();
			for (String sWord : sLine.substring(nPos + 1).split("[,，;；]"))
			{
				if (sWord.trim().length() > 0)
					listWords.add(sWord.trim().toLowerCase());
			}
			mapRules.put(sLine.substring(0, nPos).trim(), listWords);
		}
		synchronized (s_mapRuleModels)
		{
			s_mapRuleModels.put(_sModel, mapRules);
		}
		return mapRules.size();
	}

	/**
	 * The categories (of all stored rule models) with a word found in the text or in the named
	 * fields, separated by ';'; null when none matches.
	 */
	public String RuleCATClassifyText(String _sText, RuleCATField[] _pFields) throws CkmSoapException
	{
		checkServer();
		String sText = _sText == null ? "" : _sText.toLowerCase();
		Map<String, String> mapFields = new HashMap<String, String>();
		if (_pFields != null)
		{
			for (RuleCATField field : _pFields)
			{
				if (field != null && field.getname() != null)
					mapFields.put(field.getname().toLowerCase(), field.getvalue() == null ? "" : field.getvalue().toLowerCase());
			}
		}
		StringBuilder sbResult = new StringBuilder();
		synchronized (s_mapRuleModels)
		{
			for (Map<String, List<String>> mapRules : s_mapRuleModels.values())
			{
				for (Map.Entry<String, List<String>> rule : mapRules.entrySet())
				{
					if (matches(rule.getValue(), sText, mapFields) && (";" + sbResult + ";").indexOf(";" + rule.getKey() + ";") < 0)
					{
						if (sbResult.length() > 0)
							sbResult.append(';');
						sbResult.append(rule.getKey());
					}
				}
			}
		}
		return sbResult.length() == 0 ? null : sbResult.toString();
	}

	private static boolean matches(List<String> _listWords, String _sText, Map<String, String> _mapFields)
	{
		for (String sWord : _listWords)
		{
			int nPos = sWord.indexOf(':');
			if (nPos > 0)
			{
				String sValue = _mapFields.get(sWord.substring(0, nPos));
				if (sValue != null && sValue.indexOf(sWord.substring(nPos + 1)) >= 0)
					return true;
			}
			else if (_sText.indexOf(sWord) >= 0)
			{
				return true;
			}
			else
			{
				for (String sValue : _mapFields.values())
				{
					if (sValue.indexOf(sWord) >= 0)
						return true;
				}
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- text helpers

	private static boolean isCJK(char _c)
	{
		return Character.UnicodeScript.of(_c) == Character.UnicodeScript.HAN;
	}

	/**
	 * Terms of a text: latin words and numbers of two or more characters (lower-cased), and the
	 * two-character pieces of each run of CJK characters (a run of one character counts as is).
	 */
	private static Map<String, Integer> countTerms(String _sText)
	{
		Map<String, Integer> mapTerms = new HashMap<String, Integer>();
		int i = 0, nLen = _sText.length();
		while (i < nLen)
		{
			char c = _sText.charAt(i);
			if (isCJK(c))
			{
				int nStart = i;
				while (i < nLen && isCJK(_sText.charAt(i)))
					i++;
				if (i - nStart == 1)
					addTerm(mapTerms, _sText.substring(nStart, i));
				for (int j = nStart; j + 2 <= i; j++)
					addTerm(mapTerms, _sText.substring(j, j + 2));
			}
			else if (Character.isLetterOrDigit(c))
			{
				int nStart = i;
				while (i < nLen && Character.isLetterOrDigit(_sText.charAt(i)) && !isCJK(_sText.charAt(i)))
					i++;
				if (i - nStart >= 2)
					addTerm(mapTerms, _sText.substring(nStart, i).toLowerCase());
			}
			else
			{
				i++;
			}
		}
		return mapTerms;
	}

	private static void addTerm(Map<String, Integer> _mapTerms, String _sTerm)
	{
		Integer n = _mapTerms.get(_sTerm);
		_mapTerms.put(_sTerm, n == null ? 1 : n + 1);
	}

	/**
	 * Terms by count (highest first, then by text); _nMax limits the list when above 0.
	 */
	private static List<String> topTerms(final Map<String, Integer> _mapTerms, int _nMax)
	{
		List<String> listTerms = new ArrayList<String>(_mapTerms.keySet());
		Collections.sort(listTerms, new Comparator<String>()
		{
			public int compare(String _a, String _b)
			{
				int nCmp = _mapTerms.get(_b) - _mapTerms.get(_a);
				return nCmp != 0 ? nCmp : _a.compareTo(_b);
			}
		});
		if (_nMax > 0 && listTerms.size() > _nMax)
			listTerms = listTerms.subList(0, _nMax);
		return listTerms;
	}

	private static List<String> splitSentences(String _sText)
	{
		List<String> listSentences = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < _sText.length(); i++)
		{
			char c = _sText.charAt(i);
			if (c == '\r' || c == '\n')
			{
				if (sb.toString().trim().length() > 0)
					listSentences.add(sb.toString().trim());
				sb.setLength(0);
				continue;
			}
			sb.append(c);
			if ("。！？!?；;".indexOf(c) >= 0 || (c == '.' && (i + 1 == _sText.length() || Character.isWhitespace(_sText.charAt(i + 1)))))
			{
				if (sb.toString().trim().length() > 0)
					listSentences.add(sb.toString().trim());
				sb.setLength(0);
			}
		}
		if (sb.toString().trim().length() > 0)
			listSentences.add(sb.toString().trim());
		return listSentences;
	}
}
