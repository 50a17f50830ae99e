package as.asac.lportal.tools.search;

import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.journal.util.comparator.ArticleDisplayDateComparator;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.search.BaseModelSearchResult;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.Date;
import java.util.List;

import org.osgi.service.component.annotations.Component;

/**
 * Searches the web content articles of a group.
 *
 */
@Component(immediate = true, service = JournalArticleSearch.class)
public class JournalArticleSearch {

	/**
	 * Gets the group's articles of the company, class name id and status, with the structure and
	 * template keys when given, a display date between both dates (included) and the keywords in
	 * the title, oldest first.
	 *
	 * @return the start..end window of the articles (QueryUtil.ALL_POS for all) and their count
	 */
	public BaseModelSearchResult<JournalArticle> searchJournalArticles(String keywords, long companyId, long groupId,
			String ddmStructureKey, long classNameId, Date displayDateGT, Date displayDateLT, int status, int start,
			int end, String ddmTemplateKey) {

		List<JournalArticle> articles = ListUtil.filter(JournalArticleLocalServiceUtil.getArticles(groupId),
				article -> (article.getCompanyId() == companyId) && (article.getClassNameId() == classNameId)
						&& (article.getStatus() == status)
						&& (Validator.isNull(ddmStructureKey) || ddmStructureKey.equals(article.getDDMStructureKey()))
						&& (Validator.isNull(ddmTemplateKey) || ddmTemplateKey.equals(article.getDDMTemplateKey()))
						&& !article.getDisplayDate().before(displayDateGT)
						&& !article.getDisplayDate().after(displayDateLT)
						&& (Validator.isNull(keywords) || StringUtil.toLowerCase(article.getTitle()).contains(StringUtil.toLowerCase(keywords))));

		ListUtil.sort(articles, new ArticleDisplayDateComparator(true));

		if (_log.isDebugEnabled()) {
			_log.debug("articles: " + articles.size());
		}

		return new BaseModelSearchResult<JournalArticle>(ListUtil.subList(articles, start, end), articles.size());
	}

	private static final Log _log = LogFactoryUtil.getLog(JournalArticleSearch.class);

}
