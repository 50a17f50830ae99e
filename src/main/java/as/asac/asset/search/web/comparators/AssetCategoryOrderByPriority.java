/*
 * Sorts asset categories in ascending order of the integer stored in each category's "priority"
 * property. The property is looked up through the asset category property service on every
 * comparison, and the comparator keeps no state besides its logger.
 */
package as.asac.asset.search.web.comparators;

import com.liferay.asset.category.property.model.AssetCategoryProperty;
import com.liferay.asset.category.property.service.AssetCategoryPropertyLocalServiceUtil;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;

import java.util.Comparator;

public class AssetCategoryOrderByPriority implements Comparator<AssetCategory> {

	private Log _log = LogFactoryUtil.getLog(AssetCategoryOrderByPriority.class);

	public AssetCategoryOrderByPriority() {
	}

	@Override
	public int compare(AssetCategory assetCategory1, AssetCategory assetCategory2) {
		// Categories without a readable "priority" property count as priority 0
		int priority1 =0;
		int priority2 =0;
		
		// A failed lookup is swallowed without logging, so priority1 keeps its default. The second
		// lookup below works the same way.
		try {
			AssetCategoryProperty assetCategoryProperty1 = AssetCategoryPropertyLocalServiceUtil.getCategoryProperty(assetCategory1.getCategoryId(),"priority");
			priority1= GetterUtil.getInteger(assetCategoryProperty1.getValue());
		}catch (Exception e) {
			
		}
		
		try {
			AssetCategoryProperty assetCategoryProperty2 = AssetCategoryPropertyLocalServiceUtil.getCategoryProperty(assetCategory2.getCategoryId(),"priority");
			priority2= GetterUtil.getInteger(assetCategoryProperty2.getValue());
		}catch (Exception e) {
			
		}
		
		// The result is negative when the first category has the lower priority: for example,
		// priorities 2 and 5 give -3. Sorting with this comparator therefore puts lower numbers
		// first.
		return priority1-priority2;
	}

	

}
