package as.asac.asset.search.web.portlet.util;

import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Journal article data transforms.
 * 
 *
 */
public class JournalArticleUtil {

	private static Log _log = LogFactoryUtil.getLog(JournalArticleUtil.class);

	/**
	 * 
	 * Gets agenda as a Map of key: Integer (Day) values:Set<JournalArticle>.
	 * @param articles the list of articles to be parsed.
	 * @param cal the Calendar.
	 * @return agenda as Map with key: Integer (Day) and values:
	 *         Set<JournalArticle>.
	 */
	public static Map<Integer, Set<JournalArticle>> getArticlesCalendar(List<JournalArticle> articles, Calendar cal) {

		// Keys are the day of the month only, so articles from different months with the same day
		// share a key. cal's time zone decides the day, and cal is left set to the last article's
		// date. An empty list gives an empty map.
		Map<Integer, Set<JournalArticle>> data = new HashMap<Integer, Set<JournalArticle>>();

		for (JournalArticle article : articles) {
			Date displayDate = article.getDisplayDate();

			cal.setTime(displayDate);

			int day = cal.get(Calendar.DATE);

			if (data.containsKey(day)) {
				data.get(day).add(article);
			} else {
				Set<JournalArticle> articlesDay = new HashSet<>();
				articlesDay.add(article);
				data.put(day, articlesDay);
			}
		}

		return data;
	}

}
