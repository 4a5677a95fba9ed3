/*
 * Generic data access base: each instance builds its own database agent from the context and
 * forwards bean updates to it.
 */
package com.selrovik.android.dao;

import android.content.Context;

import com.selrovik.android.dao.agent.DatabaseAgentImpl;
import com.selrovik.android.domain.model.DatabaseBean;

/**
 * Base Data Access Object
 */
public class BaseDAO<D extends DatabaseBean> {

	protected Context mContext;

	protected DatabaseAgentImpl mDatabaseAgent;

	public BaseDAO(Context context) {
		this.mContext = context;
		mDatabaseAgent = new DatabaseAgentImpl(context);
	}

	/**
	 * the update method
	 */
	public boolean update(D bean) {
		// True only if the bean's id matched a row that was changed.
		return mDatabaseAgent.update(bean);
	}

}
