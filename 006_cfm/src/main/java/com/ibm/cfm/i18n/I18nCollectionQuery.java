package com.ibm.cfm.i18n;

import com.ibm.cfm.rest.IData;

import java.util.ArrayList;
import java.util.List;

/**
 * An I18nCollection passed to I18nDataService.create/update as one query: all its resources are
 * created or updated together.
 */
public class I18nCollectionQuery extends I18nCollection
{
	private static final long serialVersionUID = 1L;

	public I18nCollectionQuery()
	{
		super();
	}

	public I18nCollectionQuery(I18nCollection collection)
	{
		super(collection.group, collection.key, collection.getResources());
		this.i18nLabel = collection.i18nLabel;
	}

	/**
	 * Replaces the resources (I18nCollection.setResources appends).
	 */
	@Override
	public void setResources(List<Resource> list)
	{
		this.resources = null;
		super.setResources(list);
	}

	/**
	 * Replaces the resources with the Resource entries of the list; other entries are dropped.
	 */
	public void setResourcesFromIData(List<IData> list)
	{
		List<Resource> resources = new ArrayList<Resource>();
		if (list != null)
		{
			for (IData idata : list)
			{
				if (idata instanceof Resource) resources.add((Resource) idata);
			}
		}
		setResources(resources);
	}
}
