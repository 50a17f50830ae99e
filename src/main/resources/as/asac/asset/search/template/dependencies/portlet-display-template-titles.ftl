<#if entries?has_content>
	<ul>
		<#list entries as entry>
			<li>${htmlUtil.escape(entry.getTitle(locale))}</li>
		</#list>
	</ul>
</#if>
