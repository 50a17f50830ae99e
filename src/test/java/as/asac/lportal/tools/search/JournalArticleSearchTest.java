/*
 * Checks the filter, the order and the window of JournalArticleSearch against six articles that a
 * stubbed JournalArticleLocalService returns for any group.
 */
package as.asac.lportal.tools.search;

import static org.junit.Assert.assertEquals;

import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.search.BaseModelSearchResult;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import stubs.portal.Stub;

public class JournalArticleSearchTest {

	@Test
	public void searchJournalArticlesKeepsTheStructureAndDatesOrdersThemAndCutsTheWindow() {
		// Only first, middle and late are EVENT articles inside the range: news has another
		// structure, before is one second short of the start and after is past the end, while late
		// falls exactly on the end and stays because both bounds are included.
		List<JournalArticle> articles = Arrays.asList(
			_article("late", "EVENT", "2026-11-30T23:59:00Z"), _article("first", "EVENT", "2026-11-01T00:00:00Z"),
			_article("news", "NEWS", "2026-11-10T00:00:00Z"), _article("middle", "EVENT", "2026-11-15T00:00:00Z"),
			_article("before", "EVENT", "2026-10-31T23:59:59Z"), _article("after", "EVENT", "2026-12-01T00:00:00Z"));

		JournalArticleLocalServiceUtil.setService(Stub.of(JournalArticleLocalService.class, new Object() {

			public List<JournalArticle> getArticles(long groupId) {
				return articles;
			}

		}));

		// Empty keywords and template key let every article through those two filters, and the
		// window 1..3 over first, middle, late gives middle and late.
		BaseModelSearchResult<JournalArticle> result = new JournalArticleSearch().searchJournalArticles(
			"", 1, 2, "EVENT", 0, _date("2026-11-01T00:00:00Z"), _date("2026-11-30T23:59:00Z"), 0, 1, 3, "");

		// The length counts all three matches, not just the two in the window.
		assertEquals(3, result.getLength());
		assertEquals("middle", result.getBaseModels().get(0).getTitle());
		assertEquals("late", result.getBaseModels().get(1).getTitle());
		assertEquals(2, result.getBaseModels().size());
	}

	private static JournalArticle _article(String title, String ddmStructureKey, String displayDate) {
		Map<String, Object> article = new HashMap<>(Map.of("title", title, "DDMStructureKey", ddmStructureKey, "displayDate", _date(displayDate)));

		// Company 1, class name id 0 and status 0 match the search's arguments, so only the
		// structure and the date decide.
		article.putAll(Map.of("companyId", 1, "classNameId", 0, "status", 0, "DDMTemplateKey", ""));

		return Stub.of(JournalArticle.class, article);
	}

	private static Date _date(String instant) {
		return Date.from(Instant.parse(instant));
	}

}
