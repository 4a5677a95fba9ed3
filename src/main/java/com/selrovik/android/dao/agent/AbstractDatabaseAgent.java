package com.selrovik.android.dao.agent;

/**
 * Base of this layer's database agents: the older layer's SqlTask, getSql and generateId.
 */
public abstract class AbstractDatabaseAgent extends com.selrovik.wd2go.core.impl.AbstractDatabaseAgent {
}
