package com.quarera.common;

import com.quarera.common.tool.ToolString;

import java.io.Serializable;
import java.util.List;

/**
 * A query result.
 * 
 * @param <E>
 *            the type of the items
 */
public class Result<E> implements Serializable {
	
	private static final long serialVersionUID = -5260610711531655246L;
	/**
	 * Temporary list of objects retrieved.
	 */
	public List<E> contentList;
	/** The cursor. */
	public String cursor;
	
	
	/**
	 * If there are more objects to retrieve.
	 */
	public boolean more = false;
	/**
	 * Total number of objects.
	 */
	public int total;
	/**
	 * The current page.
	 */
	public int page;
	/**
	 * How many objects to retrieve per page.
	 */
	public int perPage;
	/**
	 * Last update (for example, when querying notifications)
	 */
	public long lastModified = 0;
		
	/** Query Type */
	public String queryType;

	/** Criteria */
	public Criteria queryCriteria;
	
	/**
	 * contentList stays null here, and toString then returns "Result null".
	 */
	Result() {
	}
	
	/**
	 * Constructor.
	 * 
	 * @param contentList
	 *            the list of items retrieved after the query
	 * @param total number of objects
	 * @param page current page
	 * @param perPage objects
	 */
	public Result(List<E> contentList, int total, int page, int perPage) {
		this.contentList = contentList;
		this.total = total;
		this.page = page;
		this.perPage = perPage;
	}

	public Result(List<E> contentList) {
		// The list is treated as one full page: total and perPage equal its size and page is 0. A
		// null list throws NullPointerException.
		this(contentList, contentList.size(), 0, contentList.size());
	}

	public Result(Criteria criteria, List<E> contentList) {
		this(contentList);
		this.queryCriteria = criteria;
	}
	
	@Override
	public String toString(){
		// The type name comes only from the first element. An empty list with no criteria prints
		// "Result<>:0:null".
		return contentList != null ? "Result<"+(contentList.size() > 0 ? ToolString.toSimpleName(contentList.get(0).getClass()):"") + ">:"+contentList.size()+":"+queryCriteria:
			"Result null";
	}
	
	
}
