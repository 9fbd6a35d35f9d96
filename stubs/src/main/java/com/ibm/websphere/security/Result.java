// Stand-in for the application server's user registry API: a search result.
package com.ibm.websphere.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({ "rawtypes", "serial" })
public class Result implements Serializable {

	private List list = new ArrayList();
	private boolean more;

	public List getList() {
		return list;
	}

	public void setList(List list) {
		this.list = list;
	}

	public boolean hasMore() {
		return more;
	}

	public void setHasMore() {
		this.more = true;
	}
}
